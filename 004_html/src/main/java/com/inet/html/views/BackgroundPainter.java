/*
 * Paints an element's CSS background color and background image onto box views. The constructors
 * resolve background size, color, image, repeat and position through StyleResolver in init, which
 * starts loading the image through ImageCache unless the parent root view's painter already has
 * the same image. paintBackground fills the color, then draws the image inside the intersection of
 * the paint rectangle and the clip, aligned to an origin (refX, refY) that is taken from the
 * fragment painted for the reference view. ImageHandler receives load and animation updates,
 * reports finished loads to the RenderContext and repaints the area stored in lastPaint.
 */
package com.inet.html.views;

import com.inet.html.InetHtmlDocument;
import com.inet.html.css.HTML;
import com.inet.html.css.StyleResolver;
import com.inet.html.finder.AttributeFinder;
import com.inet.html.image.AnimationObserver;
import com.inet.html.image.ImageCache;
import com.inet.html.image.RemoteImage;
import com.inet.html.parser.converter.BackgroundPosition;
import com.inet.html.parser.converter.BackgroundRepeat;
import com.inet.html.parser.converter.BackgroundSize;
import com.inet.html.parser.converter.ColorValue;
import com.inet.html.parser.converter.LengthUnit;
import com.inet.html.parser.converter.UriValue;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Shape;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.text.Element;
import javax.swing.text.View;

/**
 * 
 * This class contains the logic for painting a Background on Views
 * 
 */
public class BackgroundPainter implements IBackgroundPainter {

    /**
     * Groups the image state; init creates it only when a background image other than none is
     * resolved.
     */
    private class ImageData {

        private AnimationObserver imageObserver;

        private RemoteImage image;

        private UriValue backgroundImage;

        /**
         * Repeat type from BackgroundRepeat; it stays 0 when none is resolved, and paintBackground
         * then tiles in both directions.
         */
        private int repeat;

        private BackgroundPosition bgPosition;

    }

    /**
     * Reference view used for length calculation, repaint and render context; it may be null until
     * paintBackground or setReferenceView sets it.
     */
    private BoxView view;

    private final Element elem;

    private ColorValue backgroundValue;

    private BackgroundSize backgroundSize;

    private boolean initDone = false;

    /**
     * Origin of the image grid; Integer.MIN_VALUE in both refX and refY means no reference
     * fragment has been painted yet.
     */
    private int refX = Integer.MIN_VALUE;

    private int refY = Integer.MIN_VALUE;

    private ImageData imageData = null;

    /**
     * Area of the last paint that had an image, so repaint can refresh just that region.
     */
    private Rectangle lastPaint = new Rectangle();

    /**
     * The image returned by the cache; it is the handle passed to notifyImageLoad and
     * notifyImageLoadDone.
     */
    private RemoteImage fetcher;

    private RenderContext renderContext;

    /**
     * Create a new BackgroundPainter.
     * 
     * @param elem Element to read attributes.
     * @param renderContext context to store images.
     */
    public BackgroundPainter( Element elem, RenderContext renderContext ) {
        this.elem = elem;
        this.renderContext = renderContext;
        init( true );
    }

    /**
     * Create a new BackgroundPainter.
     * 
     * @param elem Element to read attributes.
     * @param startReference View for RenderContext and startReference to parent View.
     */
    public BackgroundPainter( Element elem, BoxView startReference ) {
        this.view = startReference;
        this.elem = elem;
        // The render context comes from the start view when one is given, otherwise it stays null
        // and loadImage falls back to the view.
        this.renderContext = startReference != null ? startReference.getRenderContext() : null;
        init( false );
    }

    /**
     * Initialize Values.
     * 
     * @param useMargins set to true if view is null.
     */
    private void init( boolean useMargins ) {
        // Each resolved value may be null when the element defines none.
        backgroundSize = StyleResolver.getAttributeValue( elem, AttributeFinder.BACKGROUND_SIZE );
        backgroundValue = StyleResolver.getAttributeValue( elem, AttributeFinder.BACKGROUND_COLOR );
        UriValue backgroundImage = StyleResolver.getAttributeValue( elem, AttributeFinder.BACKGROUND_IMAGE );
        if( backgroundImage != null && !backgroundImage.isNone() ) {
            imageData = new ImageData();
            imageData.backgroundImage = backgroundImage;
            BackgroundRepeat rep = StyleResolver.getAttributeValue( elem, AttributeFinder.BACKGROUND_REPEAT );
            if( rep != null ) {
                imageData.repeat = rep.getRepeatType();
            }
            imageData.bgPosition =
                StyleResolver.getAttributeValue( elem, AttributeFinder.BACKGROUND_POSITION );
            // When the parent is the root view and its painter already paints the same image, no
            // image is loaded, so imageData.image stays null and no image is drawn, but
            // isBackgroundOpaque still reports true.
            View parent = view != null ? view.getParent() : null;
            if( parent instanceof HtmlRootView ) {
                IBoxPainter box = ((HtmlRootView)parent).getBox();
                if( box instanceof BackgroundPainter ) {
                    BackgroundPainter parentPainter = (BackgroundPainter)box;
                    if( parentPainter.imageData != null
                        && backgroundImage.equals( parentPainter.imageData.backgroundImage ) ) {
                        // ignore back-groundpainting from html tags that is duplicate
                        return;
                    }
                }
            }
            loadImage();
        }
    }

    /**
     * Get the size of image to paint.
     * 
     * @param viewWidth relative size.
     * @param viewHeight relative size.
     * @return the size of image to paint.
     */
    private Dimension getImageSize( int viewWidth, int viewHeight ) {
        // Precondition: imageData.image is non-null; paintBackground checks this before calling.
        int w = imageData.image.getWidth();
        int h = imageData.image.getHeight();
        if( backgroundSize != null && !backgroundSize.isAuto() ) {
            if( backgroundSize.isContain() ) { // use maximum image with, that fits in the view.
                // Contain takes the smaller ratio: a 200x100 image in a 100x100 view gives
                // min(0.5, 1.0) = 0.5, so 100x50.
                double scale = Math.min( (double)viewWidth / w, (double)viewHeight / h );
                return new Dimension( (int)Math.round( w * scale ), (int)Math.round( h * scale ) );
            }
            if( backgroundSize.isCover() ) { // scale the image so that it covers the whole view.
                // Cover takes the larger ratio: the same 200x100 image in a 100x100 view gives
                // max(0.5, 1.0) = 1.0, so it stays 200x100 and overflows horizontally.
                double scale = Math.max( (double)viewWidth / w, (double)viewHeight / h );
                return new Dimension( (int)Math.round( w * scale ), (int)Math.round( h * scale ) );
            }
            LengthUnit pX = backgroundSize.getPercentX();
            LengthUnit pY = backgroundSize.getPercentY();
            float drawWidth;
            float drawHeight;
            // When one axis is auto, that axis follows the image's aspect ratio: a height of 50
            // for a 200x100 image gives width 50 / 100 * 200 = 100.
            if( backgroundSize.getPercentX().isAuto() ) {
                drawHeight = pY.calculateValue( viewHeight, getReferenceView() );
                drawWidth = (drawHeight) / h * w;
            } else if( backgroundSize.getPercentY().isAuto() ) {
                drawWidth = pX.calculateValue( viewWidth, getReferenceView() );
                drawHeight = (drawWidth) / w * h;
            } else {
                drawWidth = pX.calculateValue( viewWidth, getReferenceView() );
                drawHeight = pY.calculateValue( viewHeight, getReferenceView() );
            }
            return new Dimension( Math.round( drawWidth ), Math.round( drawHeight ) );
        } else {
            // auto -> draw without scaling
            return new Dimension( w, h );
        }
    }

    @Override
    public void paintBackground( Graphics g, int x, int y, int width, int height, BoxView currentView ) {
        // The first paint, or any paint before an origin exists, adopts the current view as the
        // reference.
        if( view == null ) {
            view = currentView;
        }
        if( refX == Integer.MIN_VALUE && refY == Integer.MIN_VALUE ) {
            view = currentView;
        }
        // The origin is updated only for the fragment that shares element and start offset with
        // the reference view, so later fragments of a split box continue the same image grid
        // instead of restarting it.
        if( view != null && view.getElement() == currentView.getElement()
            && view.getStartOffset() == currentView.getStartOffset() ) {
            refX = x;
            refY = y;
        }
        ColorValue backgroundValue = this.backgroundValue;
        if( backgroundValue != null && !backgroundValue.isTransparent() ) {
            Color background = backgroundValue.getValue();
            g.setColor( background );
            g.fillRect( x, y, width, height );
        }

        // The original clip is saved so it can be restored after the image is drawn with a
        // narrower clip.
        Shape clip = g.getClip();
        if( imageData != null && imageData.image != null ) {
            // Recorded before the size checks, so an image that finishes loading later can trigger
            // a repaint of this area.
            lastPaint.setBounds( new Rectangle( x, y, width, height ) );
            if( imageData.image == null || imageData.image.getWidth() <= 0 || imageData.image.getHeight() <= 0 ) {
                return;
            }
            // Drawing is limited to the part of the box that is also inside the current clip; an
            // empty intersection means nothing is drawn.
            Rectangle bgClip = new Rectangle( x, y, width, height );
            Rectangle clipBounds = g.getClipBounds();
            if( clipBounds != null ) {
                bgClip = bgClip.intersection( clipBounds );
            }
            if( bgClip.height <= 0 || bgClip.getHeight() <= 0.0 || bgClip.width <= 0 ) {
                return;
            }
            g.setClip( bgClip );

            Dimension size = getImageSize( width, height );
            int w = size.width;
            int h = size.height;
            if( w <= 0 || h <= 0 ) {
                g.setClip( clip );
                return;
            }
            int positionX = refX;
            int positionY = refY;

            // The position is resolved against the space left beside the image (width - w, height
            // - h), then shifted by the origin.
            if( imageData.bgPosition != null ) {
                positionX +=
                    (imageData.bgPosition.getPercentX().calculateValue( width - w, getReferenceView() ));
                positionY +=
                    (imageData.bgPosition.getPercentY().calculateValue( height - h, getReferenceView() ));
            }

            // Loops stop at the smaller of the box edge and the clip edge.
            int rightBound = Math.min( x + width, bgClip.x + bgClip.width );
            int lowerBound = Math.min( y + height, bgClip.y + bgClip.height );

            // ensure standard start position near current painting
            int positionX0 = x - Math.floorMod( x - positionX, w );
            positionX0 = positionX0 + (((bgClip.x - positionX0) / w) * w);
            int positionY0 = y - Math.floorMod( y - positionY, h );
            positionY0 = positionY0 + (((bgClip.y - positionY0) / h) * h);

            // Case 0 tiles both axes, 1 draws one row at the positioned Y, 2 one column at the
            // positioned X, and 3 a single image at the position; any other value draws nothing.
            switch( imageData.repeat ) {
                case 0:
                    for( positionX = positionX0; positionX < rightBound; positionX += w ) {
                        for( positionY = positionY0; positionY < lowerBound; positionY += h ) {
                            g.drawImage( imageData.image.getContent(), positionX, positionY, w, h,
                                imageData.imageObserver );
                        }
                    }
                    break;
                case 1:
                    positionX = positionX0;
                    while( positionX < rightBound ) {
                        g.drawImage( imageData.image.getContent(), positionX, positionY, w, h,
                            imageData.imageObserver );
                        positionX += w;
                    }
                    break;
                case 2:
                    positionY = positionY0;
                    while( positionY < lowerBound ) {
                        g.drawImage( imageData.image.getContent(), positionX, positionY, w, h,
                            imageData.imageObserver );
                        positionY += h;
                    }
                    break;
                case 3:
                    g.drawImage( imageData.image.getContent(), positionX, positionY, w, h,
                        imageData.imageObserver );
                    break;
                default:
                    break;
            }
        }
        // Restores the clip saved above on the paths that reach this line.
        g.setClip( clip );
    }

    /**
     * Handles the loading and animation updates of the background image.
     */
    private class ImageHandler implements AnimationObserver {

        /**
         * Reported through doAnimate; loadImage sets it from the document's media property.
         */
        private final boolean doAnimate;

        /**
         * Create an ImageHandler.
         * 
         * @param doAnimate enable or disable Animation support.
         */
        public ImageHandler( boolean doAnimate ) {
            this.doAnimate = doAnimate;
        }

        @Override
        public boolean imageUpdate( Image img, int flags, int x, int y, int newWidth, int newHeight ) {
            // When the view is gone or detached, only a final state is reported to the render
            // context, and returning false stops further updates.
            if( view == null || view.getParent() == null ) {
                if( renderContext != null && (flags & (AnimationObserver.ALLBITS | AnimationObserver.ABORT | AnimationObserver.ERROR)) != 0 ) {
                    renderContext.notifyImageLoadDone( fetcher );
                }
                return false;
            }
            // On abort or error the load counts as done and the image is dropped, so
            // paintBackground skips it from then on.
            if( (flags & (AnimationObserver.ABORT | AnimationObserver.ERROR)) != 0 ) {
                getReferenceView().getRenderContext().notifyImageLoadDone( fetcher );
                imageData.image = null;
                return false;
            }
            // A full frame or full image repaints soon; partial data repaints after a longer delay
            // to batch updates.
            if( (flags & (AnimationObserver.FRAMEBITS | AnimationObserver.ALLBITS)) != 0 ) {
                getReferenceView().getRenderContext().notifyImageLoadDone( fetcher );
                repaint( 10 );
            } else if( (flags & AnimationObserver.SOMEBITS) != 0 ) {
                repaint( 100 );
            }
            // Returning true keeps updates coming until the image reports ALLBITS.
            return (flags & AnimationObserver.ALLBITS) == 0;
        }

        @Override
        public boolean doAnimate() {
            return doAnimate;
        }
    }

    /**
     * Starts loading the background image relative to the document base.
     */
    private void loadImage() {
        // Ensures imageData exists even when called without init having created it.
        if( imageData == null ) {
            imageData = new ImageData();
        }
        if( imageData.backgroundImage != null ) {
            InetHtmlDocument document = (InetHtmlDocument)elem.getDocument();
            URL baseUrl = document.getBase();
            try {
                // Without a document base, a local directory URL is used; a base URL carried by
                // the image value overrides either.
                if( baseUrl == null ) {
                    baseUrl = new File( "./bin/" ).toURI().toURL();
                }
                if( imageData.backgroundImage.getBaseURL() != null ) {
                    baseUrl = imageData.backgroundImage.getBaseURL();
                }
                // Resolves the image reference relative to the chosen base URL.
                URL url = new URL( baseUrl, imageData.backgroundImage.getUrl() );
                imageData.imageObserver =
                    new ImageHandler(
                        document.getProperty( InetHtmlDocument.PROPERTY_MEDIA ) != "print" );
                // The handler is passed to the cache so load and animation updates reach this
                // painter.
                fetcher =
                    ImageCache.getStaticInstance().getImage( url.toString(), baseUrl,
                        document.getTimeoutProvider(), false, imageData.imageObserver );

                // Prefers the context given at construction, then the reference view's context.
                RenderContext renderContext = this.renderContext != null ? this.renderContext : view != null ? view.getRenderContext() : null;
                imageData.image = fetcher;
                // The start of loading is reported only when the fetcher status is at most 1,
                // which the existing comment ties to the image not yet being available.
                if( fetcher != null && fetcher.getStatus() <= 1 && renderContext != null ) {
                    // notify that we start load image (if it is not already available)
                    renderContext.notifyImageLoad( fetcher );
                }
                if( imageData.image != null ) {
                    imageData.image.getHeight();
                }
            } catch( MalformedURLException e ) {
                // ignore
            }
        }
    }

    /**
     * returns the image source. It is stored as attribute with HTML.Attribute.BACKGROUND
     * 
     * @return the image source or null
     */
    protected String getImageSrc() {
        // Returns the element's HTML background attribute as a string, or null when it is not
        // defined.
        if( elem.getAttributes().isDefined( HTML.Attribute.BACKGROUND ) ) {
            return elem.getAttributes().getAttribute( HTML.Attribute.BACKGROUND ).toString();
        }
        if( elem.getAttributes().isDefined( HTML.Attribute.BACKGROUND ) ) {
            return elem.getAttributes().getAttribute( HTML.Attribute.BACKGROUND ).toString();
        }
        return null;
    }

    /**
     * repaints after the loading of the image is ready
     * 
     * @param delay the delay
     */
    private void repaint( long delay ) {
        // Does nothing until an image has been painted, since lastPaint is still empty.
        if( view != null ) {
            Container container = view.getContainer();
            if( container != null && !lastPaint.isEmpty() ) {
                container.repaint( delay, lastPaint.x, lastPaint.y, lastPaint.width, lastPaint.height );
            }
        }
    }

    @Override
    public BoxView getReferenceView() {
        return view;
    }

    @Override
    public boolean isInitDone() {
        // Flag only stored and returned here; setInitDone sets it and nothing in this class clears
        // it.
        return initDone;
    }

    @Override
    public void setInitDone() {
        initDone = true;
    }

    /**
     * Intentionally empty here: this painter keeps no state that needs resetting.
     */
    @Override
    public void reset() {
    }

    @Override
    public ColorValue getBackgroundValue() {
        return backgroundValue;
    }

    @Override
    public void setBackgroundValue( ColorValue backgroundValue ) {
        this.backgroundValue = backgroundValue;
    }

    @Override
    public void setReferenceView( BoxView view ) {
        this.view = view;
    }

    @Override
    public Element getElement() {
        return elem;
    }

    @Override
    public Rectangle getLastPaint() {
        return lastPaint;
    }

    @Override
    public void setLastPaint( Rectangle lastPaint ) {
        this.lastPaint = lastPaint;
    }

    @Override
    public boolean isRelevant() {
        // Relevance is the same test as opacity.
        return isBackgroundOpaque();
    }

    @Override
    public boolean isBackgroundOpaque() {
        // Opaque when a non-transparent color is set, or when an image other than none is
        // declared, even if that image failed to load or was skipped as a duplicate.
        if( backgroundValue != null && !backgroundValue.isTransparent() ) {
            return true;
        }
        if( imageData != null && imageData.backgroundImage != null && !imageData.backgroundImage.isNone() ) {
            return true;
        }
        return false;
    }
}
