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
import java.awt.image.ImageObserver;

import javax.swing.text.Element;
import javax.swing.text.View;

/**
 * This class provides the paint method for a background color and a background image
 */
public class BackgroundPainter implements IBackgroundPainter {

    /**
     * The reference view of the background
     */
    private BoxView view;

    /**
     * defines a flag if the backgroundpainter instance has already been initialized
     */
    private boolean initDone = false;

    /**
     * defines a reference X position for the start position of any of the background images.
     */
    private int refX = Integer.MIN_VALUE;

    /**
     * defines a reference Y position for the start position of any of the background images.
     */
    private int refY = Integer.MIN_VALUE;

    /**
     * Backreference to the element
     */
    private final Element elem;

    /**
     * The Color of the background
     */
    private ColorValue backgroundColor;

    /**
     * The image data
     */
    private ImageData imageData = null;

    private Rectangle lastPaint = new Rectangle();

    /**
     * Image state is only created when a non-none background-image is set. The image field may
     * stay null when the image is shared with the root view or when loading failed.
     */
    private class ImageData {
        private AnimationObserver imageObserver;

        private RemoteImage image;

        private UriValue backgroundImage;

        private int repeat;

        private BackgroundPosition bgPosition;
    }

    /**
     * The background-size of the element
     */
    private BackgroundSize backgroundSize;

    private RemoteImage fetcher;

    private RenderContext renderContext;

    /**
     * Creates a new background painter instance for the element and a render context.
     * 
     * @param elem {@link Element} with a background.
     * @param renderContext {@link RenderContext} to render the background
     */
    public BackgroundPainter( Element elem, RenderContext renderContext ) {
        this.elem = elem;
        this.renderContext = renderContext;
        init( true );
    }

    /**
     * Creates a new background painter instance for the element and an initial view.
     * 
     * @param elem {@link Element} with a background.
     * @param startReference Reference view
     */
    public BackgroundPainter( Element elem, BoxView startReference ) {
        this.view = startReference;
        this.elem = elem;
        this.renderContext = startReference == null ? null : startReference.getRenderContext();
        init( false );
    }

    /**
     * Initialization of the background painter. For this purpose the parameter for a background image and/or for a
     * background color are searched.
     */
    private void init( boolean useMargins ) {

        backgroundSize = StyleResolver.getAttributeValue( elem, AttributeFinder.BACKGROUND_SIZE );

        // For background color
        backgroundColor = StyleResolver.getAttributeValue( elem, AttributeFinder.BACKGROUND_COLOR );
        UriValue backgroundImage = StyleResolver.getAttributeValue( elem, AttributeFinder.BACKGROUND_IMAGE );

        // For background images
        if( backgroundImage != null && !backgroundImage.isNone() ) {
            imageData = new ImageData();
            imageData.backgroundImage = backgroundImage;
            // Read the repeat style
            BackgroundRepeat rep = StyleResolver.getAttributeValue( elem, AttributeFinder.BACKGROUND_REPEAT );
            if( rep != null ) {
                imageData.repeat = rep.getRepeatType();
            }
            // Read the positioning
            imageData.bgPosition = StyleResolver.getAttributeValue( elem, AttributeFinder.BACKGROUND_POSITION );
            View parent = view == null ? null : view.getParent();
            if( parent instanceof HtmlRootView ) {
                IBoxPainter box = ((HtmlRootView)parent).getBox();
                if( box instanceof BackgroundPainter ) {
                    BackgroundPainter parentPainter = (BackgroundPainter)box;
                    // When the root view's painter already shows the same image URI, loading is
                    // skipped and imageData.image stays null, so this painter fills only its
                    // colour.
                    if( parentPainter.imageData != null && backgroundImage.equals( parentPainter.imageData.backgroundImage ) ) {
                        return; // use parent layout
                    }
                }
            }
            loadImage();
        }
    }

    private Dimension getImageSize( int viewWidth, int viewHeight ) {
        int w = imageData.image.getWidth();
        int h = imageData.image.getHeight();
        if( backgroundSize == null || backgroundSize.isAuto() ) {
            return new Dimension( w, h );
        }
        if( backgroundSize.isContain() ) {
            // Contain scales by the smaller ratio so the whole image fits: a 200x100 image in a
            // 100x100 box gets scale 0.5 and becomes 100x50.
            double scale = Math.min( viewWidth / (double)w, viewHeight / (double)h );
            return new Dimension( (int)Math.round( w * scale ), (int)Math.round( h * scale ) );
        }
        if( backgroundSize.isCover() ) {
            // Cover scales by the larger ratio so the box is fully covered: the same 200x100 image
            // in 100x100 gets scale 1.0 and stays 200x100.
            double scale = Math.max( viewWidth / (double)w, viewHeight / (double)h );
            return new Dimension( (int)Math.round( w * scale ), (int)Math.round( h * scale ) );
        }
        LengthUnit pX = backgroundSize.getPercentX();
        LengthUnit pY = backgroundSize.getPercentY();
        float drawWidth;
        float drawHeight;
        // With an auto width, the width follows the computed height so the image keeps its aspect
        // ratio.
        if( backgroundSize.getPercentX().isAuto() ) {
            drawHeight = pY.calculateValue( viewHeight, getReferenceView() );
            drawWidth = drawHeight / (float)h * w;
        } else if( backgroundSize.getPercentY().isAuto() ) {
            drawWidth = pX.calculateValue( viewWidth, getReferenceView() );
            drawHeight = drawWidth / (float)w * h;
        } else {
            drawWidth = pX.calculateValue( viewWidth, getReferenceView() );
            drawHeight = pY.calculateValue( viewHeight, getReferenceView() );
        }

        return new Dimension( Math.round( drawWidth ), Math.round( drawHeight ) );
    }

    @Override
    public void paintBackground( Graphics g, int x, int y, int width, int height, BoxView currentView ) {
        // try to set Background View, if it do not exist
        if( view == null ) {
            view = currentView;
        } // if
        // If initialization has happend without a view parameter, try to fix it here
        if( refX == Integer.MIN_VALUE && refY == Integer.MIN_VALUE ) {
            view = currentView;
        } // if
        // Only the first fragment of the reference view, matched by element and start offset, sets
        // the reference origin. Later fragments of a split view keep that origin, so the tiling
        // continues across fragments rather than restarting in each one.
        if( view != null && view.getElement() == currentView.getElement()
            && view.getStartOffset() == currentView.getStartOffset() ) {

            refX = x;
            refY = y;
        }

        if( backgroundColor != null && !backgroundColor.isTransparent() ) {
            Color background = backgroundColor.getValue();
            g.setColor( background );
            g.fillRect( x, y, width, height );
        }

        // define the clipping area
        Shape clip = g.getClip();
        boolean resetClip = false; // need to reset clip ...

        // Paint the image (if existing)
        if( imageData != null && imageData.image != null ) {
            // Records the painted box so ImageHandler repaints exactly this area once more image
            // data arrives.
            lastPaint.setBounds( new Rectangle( x, y, width, height ) );
            if( imageData.image != null && imageData.image.getWidth() > 0 && imageData.image.getHeight() > 0 ) {

                Rectangle bgClip = new Rectangle( x, y, width, height );

                // Clipping
                Rectangle clipBounds = g.getClipBounds();
                if( clipBounds != null ) {
                    bgClip = bgClip.intersection( clipBounds );
                }

                // Nothing to do, a rendered view might be too large, so we can ignore it
                if( bgClip.height <= 0 || bgClip.getHeight() <= 0 || bgClip.width <= 0 ) {
                    return;
                }
                g.setClip( bgClip );
                resetClip = true; // also reset the clipping in the end ...
                Dimension size = getImageSize( width, height );
                int w = size.width;
                int h = size.height;
                if( w <= 0 || h <= 0 ) {
                    g.setClip( clip );
                    return;
                }
                // refX and refY come from the reference fragment, which may differ from x and y
                // when this is a continuation fragment.
                int positionX = refX;
                int positionY = refY;
                if( imageData.bgPosition != null ) {
                    // The percentage is resolved against the free space (box size minus image
                    // size), so 50% centres the image and 100% places it flush with the far edge.
                    positionX += imageData.bgPosition.getPercentX().calculateValue( width - w, getReferenceView() );
                    positionY += imageData.bgPosition.getPercentY().calculateValue( height - h, getReferenceView() );
                }
                int rightBound = Math.min( x + width, bgClip.x + bgClip.width );
                int lowerBound = Math.min( y + height, bgClip.y + bgClip.height );
                // Start of the first tile column at or left of x that lines up with positionX on
                // the image width grid. With x=10, positionX=25, w=20: floorMod(10-25, 20) is 5, so
                // this gives 5; the next line moves it to the first column touching the clip.
                int positionX0 = x - Math.floorMod( x - positionX, w );
                // Skips whole tiles left of the clip so the loop does not draw columns that would
                // be clipped away.
                positionX0 += ( bgClip.x - positionX0 ) / w * w;
                // Same alignment as for X, using the image height as the grid step.
                int positionY0 = y - Math.floorMod( y - positionY, h );
                positionY0 += ( bgClip.y - positionY0 ) / h * h;

                // Any repeat type other than these four draws nothing.
                switch( imageData.repeat ) {
                    case BackgroundRepeat.REPEAT_BOTH: {
                        // repeat in x and y direction
                        for( positionX = positionX0; positionX < rightBound; positionX += w ) {
                            for( positionY = positionY0; positionY < lowerBound; positionY += h ) {
                                g.drawImage( imageData.image.getContent(), positionX, positionY, w, h,
                                             imageData.imageObserver );
                            }
                        }
                        break;
                    }
                    case BackgroundRepeat.REPEAT_X: {
                        // show image n times in x direction
                        for( positionX = positionX0; positionX < rightBound; positionX += w ) {
                            g.drawImage( imageData.image.getContent(), positionX, positionY, w, h,
                                         imageData.imageObserver );
                        }
                        break;
                    }
                    case BackgroundRepeat.REPEAT_Y: {
                        // show image n times in y direction
                        for( positionY = positionY0; positionY < lowerBound; positionY += h ) {
                            g.drawImage( imageData.image.getContent(), positionX, positionY, w, h,
                                         imageData.imageObserver );
                        }
                        break;
                    }
                    case BackgroundRepeat.REPEAT_NONE: {
                        // show only one image
                        g.drawImage( imageData.image.getContent(), positionX, positionY, w, h,
                                     imageData.imageObserver );
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }

        // Reset the current graphics object to the original clipping
        if( resetClip ) {
            g.setClip( clip );
        }
    }

    /**
     * Loads the image and fills up the imageData struct.
     */
    private void loadImage() {

        if( imageData == null ) {
            imageData = new ImageData();
        }

        if( imageData.backgroundImage != null ) {

            InetHtmlDocument document = (InetHtmlDocument)elem.getDocument();

            imageData.imageObserver =
                new ImageHandler( document.getProperty( InetHtmlDocument.PROPERTY_MEDIA ) != "print" );
            fetcher = ImageCache.getStaticInstance().getImage( imageData.backgroundImage.getResolver(),
                                                                       document.getTimeoutProvider(), false,
                                                                       imageData.imageObserver );

            // Notify the render context about the image load depending on its status
            RenderContext renderContext = this.renderContext != null ? this.renderContext : view != null ? view.getRenderContext() : null;
            imageData.image = fetcher;
            // A new or loading image is treated as still loading, so the render context is told to
            // wait for the image. ImageHandler later reports when the load is done.
            if( fetcher != null && fetcher.getStatus() <= RemoteImage.STATUS_LOADING && renderContext != null ) {
                renderContext.notifyImageLoad( fetcher );
            }
            // request the image height early
            if( imageData.image != null ) {
                // Querying the height starts image loading early, before the first paint needs the
                // size.
                imageData.image.getHeight();
            }
        }
    }

    /**
     * Returns the value of the background attribute of the element.
     * 
     * @return String source or null
     */
    protected String getImageSrc() {
        // Both branches check the same attribute, so the second one never returns anything the
        // first did not.
        if( elem.getAttributes().isDefined( HTML.Attribute.BACKGROUND ) ) {
            return elem.getAttributes().getAttribute( HTML.Attribute.BACKGROUND ).toString();
        }
        if( elem.getAttributes().isDefined( HTML.Attribute.BACKGROUND ) ) {
            return elem.getAttributes().getAttribute( HTML.Attribute.BACKGROUND ).toString();
        }
        return null;
    }

    private class ImageHandler implements AnimationObserver {

        private final boolean doAnimate;

        public ImageHandler( boolean doAnimate ) {
            this.doAnimate = doAnimate;
        }

        @Override
        public boolean imageUpdate( Image img, int flags, int x, int y, int newWidth, int newHeight ) {
            // Once the view is detached, returning false stops any further image updates to this
            // observer.
            if( view == null || view.getParent() == null ) {
                if( renderContext != null && ( flags & ( ImageObserver.ALLBITS | ImageObserver.ABORT | ImageObserver.ERROR ) ) != 0 ) {
                    renderContext.notifyImageLoadDone( fetcher );
                }
                return false;
            }

            // On error or abort the render context is released and the image is dropped, so later
            // paints draw only the colour.
            if( ( flags & ( ImageObserver.ERROR | ImageObserver.ABORT ) ) != 0 ) {
                getReferenceView().getRenderContext().notifyImageLoadDone( fetcher );
                imageData.image = null;
                return false;

            } else if( ( flags & ( ImageObserver.FRAMEBITS | ImageObserver.ALLBITS ) ) != 0 ) {
                // a frame or the complete image is available
                getReferenceView().getRenderContext().notifyImageLoadDone( fetcher );
                // A short delay when a frame or the full image arrives. Partial pixel data is
                // repainted at a slower rate to bundle updates.
                repaint( 10 );
            } else if( ( flags & ( ImageObserver.SOMEBITS ) ) != 0 ) {
                // some more pixels are available
                repaint( 100 );
            }

            // Notify if the requested was done or not
            return ( ( flags & ( ImageObserver.ALLBITS ) ) == 0 );
        }

        @Override
        public boolean doAnimate() {
            return doAnimate;
        }
    }

    private void repaint( long delay ) {
        if( view != null ) {
            Container container = view.getContainer();
            if( container != null && !lastPaint.isEmpty() ) {
                container.repaint( delay, lastPaint.x, lastPaint.y, lastPaint.width, lastPaint.height );
            }
        } // if
    }

    @Override
    public void reset() {
        // nothing to do
    }

    /**
     * The reference view is used to allow relative backgrounds.
     *
     * @return the view The BackgroundReferenceView
     */
    @Override
    public BoxView getReferenceView() {
        return view;
    }

    /**
     * @return true, if the initialization has already been done
     */
    @Override
    public boolean isInitDone() {
        return initDone;
    }

    /**
     * Set that the initialization was already done. This is true even, if nothing was really initialized ...
     */
    @Override
    public void setInitDone() {
        this.initDone = true;
    }

    /**
     * @return the background color
     */
    @Override
    public ColorValue getBackgroundValue() {
        return backgroundColor;
    }

    @Override
    public void setBackgroundValue( ColorValue backgroundColor ) {
        this.backgroundColor = backgroundColor;
    }

    @Override
    public void setReferenceView( BoxView view ) {
        this.view = view;
    }

    @Override
    public Element getElement() {
        return elem;
    }

    /**
     * @return the lastPaint Rectangle
     */
    @Override
    public Rectangle getLastPaint() {
        return lastPaint;
    }

    /**
     * @param lastPaint the Rectangle of the last paint
     */
    @Override
    public void setLastPaint( Rectangle lastPaint ) {
        this.lastPaint = lastPaint;
    }

    @Override
    public boolean isRelevant() {
        return isBackgroundOpaque();
    }

    @Override
    public boolean isBackgroundOpaque() {
        // Treated as opaque when any colour or image is set, even if the image has not loaded yet
        // or has transparent pixels.
        if( backgroundColor != null && !backgroundColor.isTransparent() ) {
            return true;
        }
        if( imageData != null && imageData.backgroundImage != null && !imageData.backgroundImage.isNone() ) {
            return true;
        }
        return false;
    }

}
