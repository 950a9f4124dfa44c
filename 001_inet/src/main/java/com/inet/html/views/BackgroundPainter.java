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
import com.inet.html.parser.converter.ColorValue;
import com.inet.html.parser.converter.UriValue;

import java.awt.Container;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.image.ImageObserver;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.text.Element;

/**
 * a background image or color painter
 */
public class BackgroundPainter implements IBackgroundPainter
{
    /**
     * Per-painter image state. It is created only when a background image is declared.
     */
    private static class ImageData
    {
        private AnimationObserver imageObserver;
        private Image image;
        private UriValue backgroundImage;
        private int repeat;
        private BackgroundPosition bgPosition;
    }

    private BoxView view;
    private final Element elem;
    private ColorValue backgroundValue;
    private boolean initDone = false;

    private int refX = Integer.MIN_VALUE;
    private int refY = Integer.MIN_VALUE;

    private ImageData imageData = null;
    private Rectangle lastPaint = new Rectangle();
    private RemoteImage fetcher;
    private RenderContext renderContext;

    /**
     * create a new BackgroundPainter
     *
     * @param elem the element
     * @param renderContext the render context
     */
    public BackgroundPainter( Element elem, RenderContext renderContext )
    {
        this.elem = elem;
        this.renderContext = renderContext;
        init( true );
    }

    /**
     * create a new BackgroundPainter
     *
     * @param elem the element
     * @param view the reference view
     */
    public BackgroundPainter( Element elem, BoxView view )
    {
        this.view = view;
        this.elem = elem;
        this.renderContext = view != null ? view.getRenderContext() : null;
        init( false );
    }

    /**
     * internal initialisation
     */
    private void init( boolean loadImg )
    {
        UriValue value = StyleResolver.getAttributeValue( elem, AttributeFinder.BACKGROUND_IMAGE );
        if( value != null && !value.isNone() )
        {
            imageData = new ImageData();
            imageData.backgroundImage = value;
            BackgroundRepeat bgRepeat = StyleResolver.getAttributeValue( elem, AttributeFinder.BACKGROUND_REPEAT );
            if( bgRepeat != null )
            {
                imageData.repeat = bgRepeat.getRepeatType();
            }
            imageData.bgPosition = StyleResolver.getAttributeValue( elem, AttributeFinder.BACKGROUND_POSITION );
            // The repeat type, position and URL must be set before loading, because loadImage
            // reads backgroundImage. A repeat left unset stays 0, which tiles in both directions.
            this.loadImage();
        }
        // The color is read whether or not an image exists. Both can be painted, with the color
        // first and underneath.
        backgroundValue = StyleResolver.getAttributeValue( this.elem, AttributeFinder.BACKGROUND_COLOR );
    }

    /**
     * paint the background image
     *
     * @param g the graphic
     * @param x left of background
     * @param y top of background
     * @param w width of background
     * @param h height of background
     * @param refView the parent view
     */
    @Override
    public void paintBackground( Graphics g, int x, int y, int w, int h, BoxView refView )
    {

        if( this.view == null )
        {
            this.view = refView;
        }

        // While no reference point has been recorded yet, the view passed to this paint call
        // becomes the reference view.
        if( refX == Integer.MIN_VALUE && refY == Integer.MIN_VALUE )
        {
            this.view = refView;
        }

        if( view != null )
        {
            // Only a paint call for the reference view itself (same element and start offset)
            // moves the reference point. Other views sharing this painter keep tiling from that
            // origin, so the pattern runs on across boxes.
            if( view.getElement() == refView.getElement() && view.getStartOffset() == refView.getStartOffset() )
            {
                this.refX = x;
                this.refY = y;
            }
        }

        if( this.backgroundValue != null && !this.backgroundValue.isTransparent() )
        {
            g.setColor( this.backgroundValue.getValue() );
            g.fillRect( x, y, w, h );
        }

        // Saved before any image drawing so the clip narrowed below can be restored on the normal
        // path.
        Shape oldClip = g.getClip();
        if( this.imageData != null && this.imageData.image != null )
        {

            // Remembered so that image update callbacks can repaint just this area once more of
            // the image has arrived.
            this.lastPaint.setBounds( new Rectangle( x, y, w, h ) );
            // The size stays negative or zero until the image has loaded far enough. Tiling by a
            // zero size would never advance the loops and would make the modulo divide by zero.
            if( this.imageData.image != null && imageData.image.getWidth( this.imageData.imageObserver ) > 0 && imageData.image.getHeight( this.imageData.imageObserver ) > 0 )
            {
                Rectangle preciseBounds = new Rectangle( x, y, w, h );
                Rectangle clipBounds = g.getClipBounds();
                if( clipBounds != null )
                {
                    preciseBounds = preciseBounds.intersection( clipBounds );
                }
                // The visible part is empty, so nothing is drawn. This early return skips the clip
                // restore, but only setClip changes the clip, and that call comes after this
                // check.
                if( preciseBounds.height <= 0 || preciseBounds.getHeight() <= 0 )
                {
                    return;
                }
                // Drawing is limited to the intersection of the box and the current clip, so tiles
                // placed before x or y do not spill outside the box.
                g.setClip( preciseBounds );
                double widthImg = imageData.image.getWidth( imageData.imageObserver );
                double heightImg = imageData.image.getHeight( imageData.imageObserver );

                int refXTmp = this.refX;
                int refYTmp = this.refY;

                if( imageData.bgPosition != null )
                {
                    // The offset is resolved against the free space (box size minus image size),
                    // so a percentage of 0 puts the image at the left or top edge and 100% puts it
                    // at the right or bottom edge. For example, w=300 and an image 100 wide at 50%
                    // gives an offset of 100.
                    refXTmp += imageData.bgPosition.getPercentX().calculateValue( (int)(w - widthImg), getReferenceView() );
                    refYTmp += imageData.bgPosition.getPercentY().calculateValue( (int)(h - heightImg), getReferenceView() );
                }

                switch( imageData.repeat )
                {
                    case 0: // repeat in both directions
                        // Offsets the first tile so the tiling stays anchored at the reference
                        // point (refXTmp, refYTmp) whatever part of the box is being painted. For
                        // example, with x=130, refXTmp=100 and an image 50 wide, (130-100)%50 =
                        // 30, so tiling starts at 100 and a tile edge stays on the reference grid.
                        int startX = x - Math.floorMod( x - refXTmp, (int)widthImg );
                        int startY = y - Math.floorMod( y - refYTmp, (int)heightImg );

                        for( int xx = startX; xx < x + w; xx += widthImg )
                        {
                            for( int yy = startY; yy < y + h; yy += heightImg )
                            {
                                g.drawImage( imageData.image, xx, yy, (int)widthImg, (int)heightImg, imageData.imageObserver );
                            }
                        }

                        break;
                    case 1: // repeat horizontally
                        startX = x - Math.floorMod( x - refXTmp, (int)widthImg );
                        for( int xx = startX; xx < x + w; xx += widthImg )
                        {
                            g.drawImage( imageData.image, xx, refYTmp, (int)widthImg, (int)heightImg, imageData.imageObserver );
                        }

                        break;
                    case 2: // repeat vertically
                        startY = y - Math.floorMod( y - refYTmp, (int)heightImg );
                        for( int yy = startY; yy < y + h; yy += heightImg )
                        {
                            g.drawImage( imageData.image, refXTmp, yy, (int)widthImg, (int)heightImg, imageData.imageObserver );
                        }
                        break;
                    case 3: // no repeat
                        g.drawImage( imageData.image, refXTmp, refYTmp, (int)widthImg, (int)heightImg, imageData.imageObserver );
                        break;
                    default:
                        break;
                }
            }
        }
        g.setClip( oldClip );
    }

    /**
     * Load the image from its source
     */
    private void loadImage()
    {
        if( this.imageData == null )
        {
            this.imageData = new ImageData();
        }

        if( this.imageData.backgroundImage != null )
        {
            InetHtmlDocument doc = ((InetHtmlDocument)elem.getDocument());
            URL url = doc.getBase();
            try
            {
                // If there is no document base, relative URLs resolve against a local directory. A
                // base URL carried on the value itself takes precedence over both.
                if( url == null )
                {
                    url = new File( "./bin/" ).toURI().toURL();
                }
                if( imageData.backgroundImage.getBaseURL() != null )
                {
                    url = imageData.backgroundImage.getBaseURL();
                }
                URL srcURL = new URL( url, imageData.backgroundImage.getUrl() );

                // animations are disabled for print media
                imageData.imageObserver = new ImageHandler( !"print".equals( doc.getProperty( InetHtmlDocument.PROPERTY_MEDIA ) ) );

                fetcher = ImageCache.getStaticInstance().getImage( srcURL.toString(), url, imageData.imageObserver );
                // When created through the element-and-view constructor with a null view and no
                // render context, there is no render context to notify.
                RenderContext rContext = renderContext != null ? renderContext : view != null ? view.getRenderContext() : null;
                // The render context is notified only while the fetcher's status is at most 1. The
                // shown code ends in notifyImageLoadDone from imageUpdate, once the image
                // completes or fails.
                if( fetcher != null && fetcher.getStatus() <= 1 && rContext != null )
                {
                    rContext.notifyImageLoad( fetcher );
                }
                if( imageData.image != null )
                {
                    imageData.image.getHeight( imageData.imageObserver );
                }
            }
            catch( MalformedURLException e )
            {
            }
        }
    }

    /**
     * get the image source
     *
     * @return the source
     */
    protected String getImageSrc()
    {
        if( elem.getAttributes().isDefined( HTML.Attribute.BACKGROUND ) )
        {
            return elem.getAttributes().getAttribute( HTML.Attribute.BACKGROUND ).toString();
        }
        if( elem.getAttributes().isDefined( HTML.Attribute.BACKGROUND ) )
        {
            return elem.getAttributes().getAttribute( HTML.Attribute.BACKGROUND ).toString();
        }
        return null;
    }

    private class ImageHandler implements AnimationObserver
    {
        private final boolean doAnimate;

        /**
         * Creates a new image handler
         *
         * @param doAnimate if the images should be animated
         */
        public ImageHandler( boolean doAnimate )
        {
            this.doAnimate = doAnimate;
        }

        /**
         * update the current image
         *
         * @param image the new image
         * @param infoflags the update info
         * @param x left of image
         * @param y top of image
         * @param width width of image
         * @param height height of image
         * @return true if continue to update
         */
        @Override
        public boolean imageUpdate( Image image, int infoflags, int x, int y, int width, int height )
        {
            // The image reaches this painter only through this callback. paintBackground draws
            // nothing until it has been set.
            if( image != null )
            {
                imageData.image = image; // apply at the latest now
            }
            // Updates for a view that is not attached to a parent return false, which stops
            // further notifications.
            if( view != null && view.getParent() != null )
            {
                if( (infoflags & (ImageObserver.ABORT | ImageObserver.ERROR)) != 0 )
                {
                    // On abort or error the image is dropped, so no image is painted for this
                    // element from then on.
                    getReferenceView().getRenderContext().notifyImageLoadDone( fetcher );
                    imageData.image = null;
                    return false;
                }
                if( (infoflags & (ImageObserver.FRAMEBITS | ImageObserver.ALLBITS)) != 0 )
                {
                    getReferenceView().getRenderContext().notifyImageLoadDone( fetcher );
                    repaint( 10 );
                }
                else if( (infoflags & ImageObserver.SOMEBITS) != 0 )
                {

                    // Partial data gets a longer delay so that many small updates fold into fewer
                    // repaints.
                    repaint( 100 ); // we will update some content so add some delay
                }
                // Returning true asks for more updates until the full image has arrived. Animated
                // frames keep the callback running.
                return (infoflags & ImageObserver.ALLBITS) == 0;
            }
            if( renderContext != null && (infoflags & (ImageObserver.ALLBITS | ImageObserver.ABORT | ImageObserver.ERROR)) != 0 )
            {
                renderContext.notifyImageLoadDone( fetcher );
            }
            return false;
        }

        /**
         * check if the image animation should be displayed
         *
         * @return true if animation should be displayed
         */
        @Override
        public boolean doAnimate()
        {
            return this.doAnimate;
        }
    }

    /**
     * Repaint the area covered by this painter.
     *
     * @param delay the maximum time in milliseconds before the repaint
     */
    private void repaint( long delay )
    {
        if( view != null )
        {
            Container c = view.getContainer();
            // Nothing is repainted before the first paint has recorded an area.
            if( c != null && !lastPaint.isEmpty() ){
                c.repaint( delay, lastPaint.x, lastPaint.y, lastPaint.width, lastPaint.height );
            }
        }
    }

    /**
     * get the reference view
     *
     * @return the reference view
     */
    @Override
    public BoxView getReferenceView()
    {
        return view;
    }

    /**
     * check if the init is done
     *
     * @return true if done
     */
    @Override
    public boolean isInitDone()
    {
        return initDone;
    }

    /**
     * set the init is done
     */
    @Override
    public void setInitDone()
    {
        this.initDone = true;
    }

    /**
     * get the background color
     *
     * @return the color
     */
    @Override
    public ColorValue getBackgroundValue()
    {
        return backgroundValue;
    }

    /**
     * set the background color
     *
     * @param value the color
     */
    @Override
    public void setBackgroundValue( ColorValue value )
    {
        this.backgroundValue = value;
    }

    /**
     * set the reference view
     *
     * @param view the reference view
     */
    @Override
    public void setReferenceView( BoxView view )
    {
        this.view = view;
    }

    /**
     * get the element
     *
     * @return the element
     */
    @Override
    public Element getElement()
    {
        return this.elem;
    }

    /**
     * get the last paint area
     *
     * @return the rectangle
     */
    @Override
    public Rectangle getLastPaint()
    {
        return this.lastPaint;
    }

    /**
     * set the last paint area
     *
     * @param lastPaint the rectangle
     */
    @Override
    public void setLastPaint( Rectangle lastPaint )
    {
        this.lastPaint = lastPaint;
    }

    /**
     * check if a painter is relevant to select
     *
     * @return true if relevant
     */
    @Override
    public boolean isRelevant()
    {
        // A painter counts as relevant when it draws something, meaning an opaque color or a
        // declared image.
        return isBackgroundOpaque();
    }

    /**
     * check if the background is opaque
     *
     * @return true if opaque
     */
    @Override
    public boolean isBackgroundOpaque()
    {
        if( backgroundValue != null && !backgroundValue.isTransparent() )
        {
            return true;
        }
        // A declared image counts as opaque even if it has not loaded or failed to load.
        if( imageData != null && imageData.backgroundImage != null && !imageData.backgroundImage.isNone() )
        {
            return true;
        }
        return false;
    }
}
