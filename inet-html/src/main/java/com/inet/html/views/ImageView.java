package com.inet.html.views;

import com.inet.html.InetHtmlDocument;
import com.inet.html.ViewPainter;
import com.inet.html.css.CSS;
import com.inet.html.css.HTML;
import com.inet.html.css.StyleResolver;
import com.inet.html.event.AttributeUndoableEdit;
import com.inet.html.finder.AttributeFinder;
import com.inet.html.image.AnimationObserver;
import com.inet.html.image.ImageCache;
import com.inet.html.image.RemoteImage;
import com.inet.html.parser.URLResolver;
import com.inet.html.parser.converter.FloatValue;
import com.inet.html.parser.converter.IntegerValue;
import com.inet.html.parser.converter.LengthUnit;
import com.inet.html.parser.converter.UriValue;
import com.inet.html.parser.converter.UrlValue;
import com.inet.html.parser.converter.VerticalAlign;
import com.inet.html.parser.converter.VisibilityValue;
import com.inet.html.utils.ColorUtils;
import com.inet.html.utils.DOMUtils;
import com.inet.html.utils.DocumentImage;
import com.inet.html.utils.Logger;
import com.inet.html.views.layouts.ILayouted;
import com.inet.html.views.layouts.Layout;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.Icon;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.Highlighter;
import javax.swing.text.JTextComponent;
import javax.swing.text.LayeredHighlighter;
import javax.swing.text.Position;
import javax.swing.text.StyleConstants;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;
import javax.swing.undo.UndoableEdit;

/**
 * IMG view with automatic loading and caching mechanism for images. <br>
 */
public class ImageView extends BoxView {

    /**
     * Default size in text units for an img.
     */
    private static final int DEFAULT_SIZE = 32;

    private Image image;
    private SoftReference<Image> scaledImage;
    private Dimension scaledImageSize = null;

    private RemoteImage fetcher;

    private Rectangle lastPaint = new Rectangle();

    private boolean loadComplete = false;

    /**
     * Attached image loader.
     */
    private final AnimationObserver imageObserver;

    private UriValue predictSource;

    private Dimension imageSize = new Dimension(DEFAULT_SIZE, DEFAULT_SIZE);

    /** image size after CSS style */
    private Dimension calculatedSize = null;
    private Dimension displaySize = null;

    private static Icon pendingImage, missingImage;

    /**
     * View to display if the image for a list item is not defined or not available.
     */
    private BoxView listItemFallback;

    /** If TRUE a parent for the listItemFallback has been called. */
    private boolean listItemFallBackActive;

    private URL url;

    private static Font ALT_TEXT_FONT = new Font("Sans Serif", Font.PLAIN, 10);

    /**
     * Creates a new image view. <br>
     *
     * @param elem ElementExtend
     */
    public ImageView( Element elem ) {
        super( elem );
        // Animation is switched off for print media; the media property is compared by reference
        // to the literal "print".
        imageObserver =
            new ImageHandler( elem.getDocument().getProperty( InetHtmlDocument.PROPERTY_MEDIA ) != "print" );
    }

    /**
     * Creates a new image view. <br>
     *
     * @param elem ElementExtend
     * @param painter ViewPainter
     */
    public ImageView( Element elem, ViewPainter painter ) {
        super( elem, painter );
        imageObserver =
            new ImageHandler( elem.getDocument().getProperty( InetHtmlDocument.PROPERTY_MEDIA ) != "print" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getContentWidth() {
        if( listItemFallback != null && listItemFallBackActive ) {
            return listItemFallback.getContentWidth();
        }
        int contentWidth = super.getContentWidth();
        // An empty content size falls back to DEFAULT_SIZE so an unloaded image still takes space.
        if( contentWidth <= 0 ) {
            return DEFAULT_SIZE;
        }

        return contentWidth;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getContentHeight() {
        if( listItemFallback != null && listItemFallBackActive ) {
            return listItemFallback.getContentHeight();
        }
        int contentHeight = super.getContentHeight();
        if( contentHeight <= 0 ) {
            return DEFAULT_SIZE;
        }

        return contentHeight;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getOuterHeight() {
        if( listItemFallback != null && listItemFallBackActive ) {
            return listItemFallback.getOuterHeight();
        }
        int contentHeight = super.getOuterHeight();
        if( contentHeight <= 0 ) {
            // The fallback outer size adds the vertical insets to DEFAULT_SIZE, matching the
            // content fallback.
            return DEFAULT_SIZE + getTopInset() + getBottomInset();
        }

        return contentHeight;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getOuterWidth() {
        if( listItemFallback != null && listItemFallBackActive ) {
            return listItemFallback.getOuterWidth();
        }
        int contentWidth = super.getOuterWidth();
        if( contentWidth <= 0 ) {
            return DEFAULT_SIZE + getLeftInset() + getRightInset();
        }

        return contentWidth;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public float getPreferredSpan( int axis ) {
        if( listItemFallback != null && listItemFallBackActive ) {
            return listItemFallback.getPreferredSpan( axis );
        }
        // Axis 2 is a value other than X_AXIS and Y_AXIS; for it the span depends on vertical
        // alignment: half the outer height for MIDDLE, zero for TEXT_TOP and TOP, otherwise the
        // full outer height.
        if( axis == X_AXIS ) {
            return getContentWidth() + getLeftInset() + getRightInset();
        } else if( axis == 2 ) {
            if( listItemFallback != null && listItemFallBackActive ) {
                return listItemFallback.getPreferredSpan( 2 ) + getTopInset();
            }
            switch( (int)getAlignment( Y_AXIS ) ) {
                case VerticalAlign.MIDDLE:
                    return getOuterHeight() / 2;
                case VerticalAlign.TEXT_TOP:
                case VerticalAlign.TOP:
                    return 0;
                default:
                    return getOuterHeight();
            }

        }

        return getContentHeight() + getTopInset() + getBottomInset();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getResizeWeight( int axis ) {
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected IBoxPainter createBoxPainter() {
        return BoxPainter.createRootPainter( this );
    }

    /**
     * modelToView. <br>
     *
     * @param pos int
     * @param a Shape
     * @param b Bias
     * @see javax.swing.text.View#modelToView(int, java.awt.Shape, javax.swing.text.Position$Bias)
     * @return Shape
     * @throws BadLocationException if any.
     */
    @Override
    public Shape modelToView( int pos, Shape a, Position.Bias b ) throws BadLocationException {
        int startOffset = getStartOffset();
        int endOffset = getEndOffset();
        if( pos >= startOffset && pos <= endOffset ) {
            Rectangle r = a.getBounds();
            // At the end offset the caret is placed on the right edge of the image; any other
            // offset in range puts it on the left edge.
            if( pos == endOffset ) {
                r.x += r.width;
            }
            r.width = 0;
            return r;
        }
        return null;
    }

    /**
     * viewToModel. <br>
     *
     * @param x float
     * @param y float
     * @param a Shape
     * @param biasReturn Bias[]
     * @see javax.swing.text.View#viewToModel(float, float, java.awt.Shape, javax.swing.text.Position$Bias[])
     * @return int
     */
    @Override
    public int viewToModel( float x, float y, Shape a, Position.Bias[] biasReturn ) {
        Rectangle alloc = (Rectangle)a;
        // Clicks anywhere left of the right edge map to the start offset; anything else maps to
        // the end offset.
        if( x < alloc.x + alloc.width ) {
            biasReturn[0] = Position.Bias.Forward;
            return getStartOffset();
        }
        biasReturn[0] = Position.Bias.Backward;
        return getEndOffset();
    }

    /**
     * paint. <br>
     *
     * @param g Graphics
     * @param allocation Shape
     */
    @Override
    public void paint( Graphics g, Shape allocation ) {
        if( getVisibility() != VisibilityValue.VISIBLE ) {
            return;
        }

        Rectangle clip = g.getClipBounds();
        Rectangle r = (Rectangle)allocation;
        if( clip != null && !clip.intersects( r ) ) {
            return;
        }
        if( isCanceledByPainter( g, allocation ) ) {
            return;
        }
        Rectangle restoreClip = null;
        // A partial animation frame that does not cover the whole content area gets a clip limited
        // to the changed rectangle, so only that region is repainted; the old clip is restored at
        // the end of paint.
        if( !(gifDeltaBounds != null
            && (gifDeltaBounds.x != 0 || gifDeltaBounds.y != 0 || gifDeltaBounds.width != getContentWidth()
                || gifDeltaBounds.height != getContentHeight())) ) {
            // is drawn by other cases
        } else {
            restoreClip = ((Graphics2D)g).getClipBounds();
            ((Graphics2D)g).setClip( r.x + getLeftInset() + gifDeltaBounds.x, r.y + getTopInset() + gifDeltaBounds.y,
                gifDeltaBounds.width, gifDeltaBounds.height );
        }

        getBox().paint( g, r, IBoxPainter.PAINT_MODE_NORMAL, this );
        lastPaint.setBounds( r );
        Container container = getContainer();

        boolean isHighlight = false;
        if( container instanceof JTextComponent && !isMarker() ) {
            JTextComponent textComp = (JTextComponent)container;
            Highlighter highlighter = textComp.getHighlighter();
            if( highlighter instanceof LayeredHighlighter ) {
                int start = getStartOffset();
                int end = getEndOffset();
                ((LayeredHighlighter)highlighter).paintLayeredHighlights( g, start, end, allocation, textComp, this );

                // The view counts as highlighted if any highlight overlaps its offset range, even
                // partly; this selects the selection overlay and the alt text colour below.
                for( Highlighter.Highlight h : highlighter.getHighlights() ) {
                    if( h.getEndOffset() > start && h.getStartOffset() < end ) {
                        isHighlight = true;
                    }
                }
            }
        }

        // show image
        boolean drawImage = false;
        Image currentImage = getImage();
        try {
            // An image is drawn only when both dimensions are known (positive) and loading has
            // completed; otherwise the missing or pending placeholder is shown.
            drawImage = currentImage != null && currentImage.getWidth( imageObserver ) > 0
                && currentImage.getHeight( imageObserver ) > 0 && isLoadComplete();
        } catch( SecurityException ignore ) {
            // rare thread security exception: take no image
        }
        if( drawImage ) {
            if( gifDeltaBounds == null ) {
                drawImage( currentImage, g, r.x + getLeftInset(), r.y + getTopInset(), getContentWidth(),
                    getContentHeight(), imageObserver );
            } else {
                g.drawImage( currentImage, r.x + getLeftInset() + gifDeltaBounds.x,
                    r.y + getTopInset() + gifDeltaBounds.y, gifDeltaBounds.width, gifDeltaBounds.height,
                    imageObserver );
            }
            if( showZoomIcon ) {
                g.setColor( sizeLimitControl != null ? Color.RED : Color.GREEN );
                g.fillRect( r.x + getLeftInset(), r.y + getTopInset(), 20, 20 );
            }
        } else {
            // show image pending icon
            if( listItemFallback != null && listItemFallBackActive ) {
                listItemFallback.paint( g, allocation );
                return;
            }

            // No image at all means missing; an image that exists but is not ready yet means
            // pending.
            Icon missing = currentImage == null ? getMissingImage() : getPendingImage();

            int y1 = r.y + getTopInset();
            int x1 = r.x + getLeftInset();
            int x2 = x1 + getContentWidth();
            int y2 = y1 + getContentHeight();
            String altText = getAltText();
            if( missing != null || (altText != null && !altText.isEmpty()) ) {
                Shape origClip = g.getClip();
                if( origClip != null ) {
                    // The icon and alt text are clipped to the content box so long alt text cannot
                    // spill over neighbouring content.
                    g.setClip( (new Rectangle( x1, y1, x2 - x1, y2 - y1 )).intersection( origClip.getBounds() ) );
                }
                int imageOffset = 0;
                if( missing != null ) {
                    imageOffset += missing.getIconWidth();
                    missing.paintIcon( getContainer(), g, r.x + getLeftInset(), r.y + getTopInset() );
                }
                if( altText != null && !altText.isEmpty() ) {
                    g.setFont( ALT_TEXT_FONT );
                    FontMetrics metrics = g.getFontMetrics();
                    if( isHighlight && getRenderContext().getTextContainer() != null ) {
                        // support highlight
                        g.setColor( getRenderContext().getTextContainer().getSelectedTextColor() );
                    } else {
                        g.setColor( AttributeFinder.COLOR.getAttributeValue( this ).getValue() );
                    }
                    g.drawString( altText, x1 + imageOffset, y1 + metrics.getHeight() );
                }
                g.setClip( origClip );
            }

            // Sunken 3D frame: dark top and left edges, light bottom and right edges.
            g.setColor( ColorUtils.get3DDark() );
            g.drawLine( x1, y1, x2, y1 );
            g.drawLine( x1, y1, x1, y2 );

            g.setColor( ColorUtils.get3DLight() );

            g.drawLine( x1, y2, x2, y2 );
            g.drawLine( x2, y1, x2, y2 );
        }

        if( isHighlight ) {
            JTextComponent textComp = (JTextComponent)container;
            Color c = textComp.getSelectionColor();
            // Selection colour at alpha 128 (about half transparent) so the image stays visible
            // under the selection.
            Color cTransparent = new Color( c.getRed(), c.getGreen(), c.getBlue(), 128 );
            g.setColor( cTransparent );
            g.fillRect( r.x + getLeftInset(), r.y + getTopInset(), getContentWidth(), getContentHeight() );
        }
        if( restoreClip != null ) {
            ((Graphics2D)g).setClip( restoreClip );
        }
    }

    /**
     * drawImage. <br>
     *
     * @param image Image
     * @param g Graphics
     * @param x int
     * @param y int
     * @param width int
     * @param height int
     * @param obs ImageObserver
     */
    private void drawImage( Image image, Graphics g, int x, int y, int width, int height, ImageObserver obs ) {
        int endW2 = image.getWidth( obs );
        int endH2 = image.getHeight( obs );
        // in case of small images and small output provide more details by more interpolation then using large interpolation size
        if( isLoadComplete() && (width < image.getWidth( obs ) / 2 || height < image.getHeight( obs ) / 2)
            && !getRenderContext().isBlockOnImageLoad() ) {
            // The last scaled result is reused only for the exact same target size; the soft
            // reference may already be cleared, in which case it is rebuilt.
            if( scaledImageSize != null && scaledImageSize.width == width && scaledImageSize.height == height ) {
                Image scaledInstance = scaledImage.get();
                if( scaledInstance != null ) {
                    g.drawImage( scaledInstance, x, y, obs );
                    return;
                }
            }
            List<Dimension> steps = new ArrayList<>();
            int w = width, h = height;
            // Builds a chain of sizes from the target upward, each step doubling width and height
            // until both reach the source size. Example: source 400x300, target 50x40 gives 50x40,
            // 100x80, 200x160, 400x300 (each capped at the source).
            while( w < endW2 || h < endH2 ) {
                steps.add( new Dimension( w, h ) );
                w = Math.min( w * 2, endW2 );
                h = Math.min( h * 2, endH2 );
            }
            // Reversed so scaling runs from largest to smallest; each pass halves the previous
            // result, which keeps more detail than one large bilinear reduction.
            Collections.reverse( steps );
            for( Dimension d : steps ) {
                BufferedImage newImage = new BufferedImage( d.width, d.height, BufferedImage.TYPE_4BYTE_ABGR );
                Graphics2D g2 = (Graphics2D)newImage.getGraphics();
                g2.setRenderingHint( RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR );
                g2.drawImage( image, 0, 0, d.width, d.height, null );
                image = newImage;
            }
            // The final image of the chain has the target size, so it is cached and drawn
            // unscaled.
            scaledImage = new SoftReference<>( image );
            scaledImageSize = new Dimension( width, height );
            g.drawImage( image, x, y, obs );
        } else {
            Graphics2D sourceGraphics = (Graphics2D)g;
            Object prevHint = sourceGraphics.getRenderingHint( RenderingHints.KEY_INTERPOLATION );
            boolean hintSet = false;
            // Bilinear is forced only when the image is actually scaled and the graphics does not
            // already use bilinear or bicubic; the previous hint is restored afterwards.
            if( (width != endW2 || height != endH2) && prevHint != RenderingHints.VALUE_INTERPOLATION_BICUBIC
                && prevHint != RenderingHints.VALUE_INTERPOLATION_BILINEAR ) {
                // performance ... bicubic is just to good compared to bicilinear
                sourceGraphics.setRenderingHint( RenderingHints.KEY_INTERPOLATION,
                    RenderingHints.VALUE_INTERPOLATION_BILINEAR );
                hintSet = true;
            }
            g.drawImage( image, x, y, width, height, obs );
            // A null previous hint cannot be set back, so the bilinear hint then stays on the
            // graphics.
            if( prevHint != null && hintSet ) {
                sourceGraphics.setRenderingHint( RenderingHints.KEY_INTERPOLATION, prevHint );
            }
        }
    }

    /**
     * Return the status of the image loader thread.
     *
     * @return Returns true if the asynchron loading is done.
     */
    public boolean isLoadComplete() {
        return loadComplete;
    }

    /**
     * setPropertiesFromAttributes. <br>
     * <br>
     * Additionally to the main implementation the image is loaded and the vspace/hspace margins are set. <br>
     *
     * @param inline boolean
     */
    @Override
    protected void setPropertiesFromAttributes( boolean inline ) {
        // Attribute updates can arrive after the view was removed from the document; they are
        // ignored then.
        if( this.getParent() == null ) {
            // after remove from document
            return;
        }
        // Always evaluated as non-inline, whatever is passed in.
        super.setPropertiesFromAttributes( false );

        loadImage();

        IntegerValue vspace =
            StyleResolver.getAttributeValue( getElement(), AttributeFinder.VSPACE );
        IntegerValue hspace =
            StyleResolver.getAttributeValue( getElement(), AttributeFinder.HSPACE );
        // vspace and hspace only fill margins that CSS leaves unset or zero; an explicit CSS
        // margin wins.
        if( vspace != null ) {
            LengthUnit mTop =
                StyleResolver.getAttributeValue( getElement(), AttributeFinder.MARGIN_TOP );
            if( mTop == null || mTop.getValue() == 0 ) {
                getBox().setMargins().top = vspace.getInt();
            }
            LengthUnit mBottom =
                StyleResolver.getAttributeValue( getElement(), AttributeFinder.MARGIN_BOTTOM );
            if( mBottom == null || mBottom.getValue() == 0 ) {
                getBox().setMargins().bottom = vspace.getInt();
            }
        }
        if( hspace != null ) {
            LengthUnit mLeft =
                StyleResolver.getAttributeValue( getElement(), AttributeFinder.MARGIN_LEFT );
            if( mLeft == null || mLeft.getValue() == 0 ) {
                getBox().setMargins().left = hspace.getInt();
            }
            LengthUnit mRight =
                StyleResolver.getAttributeValue( getElement(), AttributeFinder.MARGIN_RIGHT );
            if( mRight == null || mRight.getValue() == 0 ) {
                getBox().setMargins().right = hspace.getInt();
            }
        }
        performLayoutWidth();

        FloatValue floatValue =
            StyleResolver.getAttributeValue( getElement(), AttributeFinder.FLOAT_ALIGN );
        if( floatValue != null && floatValue.getFloat() == FloatValue.CENTER ) {
            setJustification( (byte)StyleConstants.ALIGN_CENTER );
        }
        // The min/max control is kept only if the element has width or height constraints, so
        // layout skips it otherwise.
        minMaxControl = new MinMaxControl( this );
        if( !minMaxControl.hasWHConstraint() ) {
            minMaxControl = null;
        }
    }

    /**
     * Internal routine for loading the image.
     */
    private void loadImage() {
        // Loading happens once; later attribute updates keep the already set image.
        if( getImage() != null ) {
            // only first time
            return;
        }
        URLResolver imageSrc = getImageSrc();
        if( getAttributes().isDefined( StyleConstants.IconAttribute ) ) {
            DocumentImage documentImage =
                (DocumentImage)getAttributes().getAttribute( StyleConstants.IconAttribute );
            if( documentImage != null && documentImage.getImageData() != null ) {
                Image cachedImg = documentImage.getImageData().getImage();
                // An image that is not a cache reference was not prepared in advance; with a URL
                // it is moved to the static cache, and without one it is registered there under a
                // generated id.
                if( !ImageCache.isCacheReference( documentImage.getUrl() ) ) {
                    // no worker predition
                    if( documentImage.getUrl() != null ) {
                        if( cachedImg != null ) {
                            // worker did not load this image, but needs this image: move it to static cache
                            documentImage.removeChachedImage();
                            ImageCache.getStaticInstance().addImage( documentImage.getUrl(), imageSrc.getBaseURL(),
                                cachedImg );

                            setImage( cachedImg );
                            return;
                        }
                    } else if( cachedImg != null ) {
                        // or anonymous
                        String id = ImageCache.getStaticInstance().registerImage( cachedImg );
                        documentImage.setURL( id );
                        setImage( cachedImg );
                        return;
                    } else {
                        if( Logger.doesLog( 2 ) ) {
                            Logger.warning( "Image load failed: empty document image." );
                        }
                    }
                } else if( cachedImg != null ) {
                    // predicted image is loaded
                    setImage( cachedImg );
                    return;
                } else {
                    // was not loaded or not loadable
                    imageSrc = new URLResolver( documentImage.getUrl() );
                }
            }
        }
        if( imageSrc != null ) {
            InetHtmlDocument.TimeoutProvider timeout = null;
            if( getDocument() instanceof InetHtmlDocument ) {
                timeout = ((InetHtmlDocument)getDocument()).getTimeoutProvider();
            }
            fetcher = ImageCache.getStaticInstance()
                .getImage( imageSrc, timeout, !getRenderContext().isBlockOnImageLoad(), imageObserver );

            // STATUS_NEW and STATUS_LOADING are reported to the render context as a pending load,
            // which is later closed by notifyImageLoadDone.
            if( fetcher != null && fetcher.getStatus() <= RemoteImage.STATUS_LOADING ) {
                getRenderContext().notifyImageLoad( fetcher );
            }
        } else {
            // With no source the view goes into the missing-image state, which may widen it to fit
            // the alt text.
            setImage( null );
        }
    }

    /**
     * Returns the URL to be used to get the image. <br>
     * This currently remains static for the lifetime of the view, should this change subclasses will need to override this to reconstruct the
     * url.
     *
     * @return URL to be fetched for image content source.
     */
    protected URLResolver getImageSrc() {
        // A source set through predictSource takes precedence over the SRC attribute.
        if( predictSource != null ) {
            return predictSource.getResolver();
        }
        UrlValue link = StyleResolver.getAttributeValue( getElement(), AttributeFinder.SRC );
        if( link != null ) {
            return link.getResolver();
        }
        return null;
    }

    /**
     * Returns the "alt" text attribute of the image if defined defined or a text from the source location.
     *
     * @return the "alt" text attribute of the image
     */
    private String getAltText() {
        if( getAttributes().isDefined( HTML.Attribute.ALT ) ) {
            return getAttributes().getAttribute( HTML.Attribute.ALT ).toString();
        }
        URLResolver source = getImageSrc();
        // Without an ALT attribute the original source URI is shown as the alt text.
        return source != null ? source.getOriginalURI() : null;
    }

    /**
     * repaint. <br>
     *
     * @param sizeChange boolean
     */
    void repaint( boolean sizeChange ) {
        if( sizeChange ) {
            // A size change marks the layout dirty, recomputes the width and forces a new layout;
            // otherwise only the last painted area is repainted.
            setStatus( STATUS_REQ_PRELAYOUT );
            performLayoutWidth();
            forceLayout( 500 );
        } else {
            // repaint
            if( lastPaint == null ) {
                return;
            }

            Container container = getContainer();
            if( container != null ) {
                container.repaint( lastPaint.x, lastPaint.y, lastPaint.width, lastPaint.height );
            }
        }
    }

    /**
     * {@link AnimationObserver} to repaint image after loading.
     */
    private class ImageHandler implements AnimationObserver {

        private final boolean doAnimate;

        public ImageHandler( boolean doAnimate ) {
            this.doAnimate = doAnimate;
        }

        /**
        * imageUpdate. <br>
        *
        * @param img Image
        * @param flags int
        * @param x int
        * @param y int
        * @param newWidth int
        * @param newHeight int
        * @see java.awt.image.ImageObserver#imageUpdate(java.awt.Image, int, int, int, int, int)
        * @return boolean
        */
        @Override
        public boolean imageUpdate( Image img, int flags, int x, int y, int newWidth, int newHeight ) {
            final Image currentImg = getImage();
            final boolean hasWidth = (flags & WIDTH) != 0;
            final boolean hasHeight = (flags & HEIGHT) != 0;
            // Any new, error-free image delivered to the observer replaces the current one; a
            // relayout follows only if its size differs.
            if( img != null && currentImg != img && (flags & (ERROR | ABORT)) == 0 ) {
                // set image for all cases
                Dimension before = imageSize;
                setImage( img );
                if( !before.equals( imageSize ) ) {
                    repaint( true );
                }
            }

            // Updates can keep arriving after the view has been removed; returning false stops
            // them.
            if( getParent() == null ) {
                // some events are calles after view had been removed.
                return false;
            }
            boolean sizeChange = (hasWidth && newWidth != imageSize.width)
                || (hasHeight && newHeight != imageSize.height);
            if( (hasWidth || hasHeight) && sizeChange ) {
                // The width/height was not known earlyer.
                imageSize = new Dimension( hasWidth ? newWidth : imageSize.width,
                    hasHeight ? newHeight : imageSize.height );
                // If image size has changed there is some new data:
                repaint( true );
            }

            // An error or abort drops the image and ends the pending load so the render context
            // does not wait for it.
            if( (flags & (ERROR | ABORT)) != 0 ) {
                // image is broken
                loadComplete = false;
                setImage( null );
                getRenderContext().notifyImageLoadDone( fetcher );
                return false;
            } else if( (flags & (FRAMEBITS | ALLBITS)) != 0 ) {
                // image correctly transfered
                if( x == 0 && y == 0 ) {
                    // full image update
                    gifDeltaBounds = null;
                    if( sizeChange ) {
                        imageSize = new Dimension( hasWidth ? newWidth : imageSize.width,
                            hasHeight ? newHeight : imageSize.height );
                    }
                    // If image size has changed there is some new data:
                    repaint( sizeChange );
                } else {
                    // partial gif update
                    gifDeltaBounds = new Rectangle( x, y, newWidth, newHeight );
                    if( lastPaint != null ) {
                        Container container = getContainer();
                        if( container != null ) {
                            container.repaint( lastPaint.x + x, lastPaint.y + y, newWidth, newHeight );
                        }
                    }
                }
                getRenderContext().notifyImageLoadDone( fetcher );
                loadComplete = true;
            } else if( (flags & SOMEBITS) != 0 ) {
                loadComplete = false;
            }
            // still loading
            return (flags & ALLBITS) == 0; // stop receiving updates once all bits are transferred
        }

        /* (non Javadoc)
         * @see com.inet.html.image.AnimationObserver#doAnimate()
         */
        @Override
        public boolean doAnimate() {
            return doAnimate;
        }
    }

    /**
     * getImage. <br>
     *
     * @return Image, may be null if the image is not yet fetched
     */
    public Image getImage() {
        return image;
    }

    /**
     * setImage. <br>
     *
     * @param img Image
     */
    private synchronized void setImage( Image img ) {
        // Also sets loadComplete, so a non-null image counts as complete until the observer
        // reports otherwise.
        this.image = img;
        loadComplete = img != null;
        if( img == null ) {
            if( listItemFallback == null ) {
                // An explicit CSS width is kept; only an auto width is widened for the alt text.
                if( getWidthUnit() != null && !getWidthUnit().isAuto() ) {
                    return;
                }
                String altText = getAltText();
                if( altText != null && !altText.isEmpty() ) {
                    FontMetrics metrics = getFontMetrics();
                    int newWidth = metrics.stringWidth( altText );
                    int additional = getMissingImage() != null ? getMissingImage().getIconWidth() : 0;
                    // Width is the alt text plus the missing icon plus 1 pixel, never below
                    // DEFAULT_SIZE. Example: text 90 px and icon 16 px give 107.
                    int newContentWidth = Math.max( DEFAULT_SIZE, newWidth + additional + 1 );
                    setContentWidth( newContentWidth );
                    imageSize.width = newContentWidth;// the initial height is still valid
                    if( newContentWidth != DEFAULT_SIZE ) {
                        repaint( true );
                    }
                }
            }
        } else {
            // A real image always replaces the list item fallback.
            listItemFallBackActive = false;
            listItemFallback = null;
            // reset size
            try {
                imageSize = new Dimension( img.getWidth( imageObserver ), img.getHeight( imageObserver ) );
            } catch( SecurityException e ) {
                if( Logger.doesLog( 1 ) ) {
                    Logger.error( "Unable to display image '" + getImageSrc() + "' due to security restrictions" );
                }
                // When the size cannot be read, the view switches to the missing-image state.
                setImage( null );
            }
        }
    }

    /**
     * @return the FontMetris to draw the ALT text
     */
    private FontMetrics getFontMetrics() {
        Container c = getRenderContext().getTextContainer();
        return c != null ? c.getFontMetrics( ALT_TEXT_FONT ) : Toolkit.getDefaultToolkit().getFontMetrics( ALT_TEXT_FONT );
    }

    /**
     * performPreLayout. <br>
     */
    @Override
    public void performPreLayout() {
        setStatusLocal( STATUS_REQ_LAYOUT );
        setStatus( STATUS_REQ_LAYOUT );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Rectangle performLayout( boolean hard ) {
        setStatusLocal( STATUS_UPTODATE );
        // The CSS-derived size wins over the natural size; min/max and size limits are applied
        // only once the parent is pre-layouted.
        displaySize = new Dimension( calculatedSize != null ? calculatedSize : imageSize );
        if( minMaxControl != null && ((ILayouted)getParent()).getLayout().isPreLayouted() ) {
            displaySize = minMaxControl.getMinMaxValues( false, displaySize.width, displaySize.height );
        }
        if( sizeLimitControl != null && ((ILayouted)getParent()).getLayout().isPreLayouted() ) {
            displaySize = sizeLimitControl.getMinMaxValues( false, displaySize.width, displaySize.height );
        }

        // The baseline sits at the image bottom.
        setFirstLineBaseLine( (short)displaySize.height );
        setSizeContent( displaySize.width, displaySize.height );
        return new Rectangle( displaySize );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void performLayoutWidth() {

        if( getParent() == null ) {
            return;
        }
        if( listItemFallback != null && listItemFallBackActive ) {
            setSizeContent( (int)listItemFallback.getPreferredSpan( X_AXIS ),
                (int)listItemFallback.getPreferredSpan( Y_AXIS ) );
            return;
        }

        calculatedSize = new Dimension( imageSize );
        ILayouted parent = (ILayouted)getParent();
        if( parent == null ) {
            return;
        }
        Layout layout = parent.getLayout();
        boolean widthSet = false, heightSet = false;
        if( getWidthUnit() != null && !getWidthUnit().isAuto() && layout != null ) {
            calculatedSize.width = (int)getWidthUnit().calculateValue( layout.getCurrentWidth(), this );
            widthSet = true;
        }
        if( getHeightUnit() != null && !getHeightUnit().isAuto() && layout != null ) {
            calculatedSize.height =
                (int)getHeightUnit().calculateValue( layout.getCurrentHeight(), this );
            heightSet = true;
        }
        // With only one dimension set, the other keeps the aspect ratio. Example: natural 200x100
        // with width 50 gives height 50*100/200 = 25.
        if( widthSet && !heightSet ) {
            if( imageSize.width > 0 && calculatedSize.width > 0 ) {
                calculatedSize.height = (calculatedSize.width * calculatedSize.height) / imageSize.width;
            }
        } else if( heightSet && !widthSet ) {
            if( imageSize.height > 0 && calculatedSize.height > 0 ) {
                calculatedSize.width = (calculatedSize.width * calculatedSize.height) / imageSize.height;
            }
        }

        // A negative computed dimension falls back to DEFAULT_SIZE.
        displaySize = new Dimension( calculatedSize.width < 0 ? DEFAULT_SIZE : calculatedSize.width,
            calculatedSize.height < 0 ? DEFAULT_SIZE : calculatedSize.height );
        // In this width pass only the width is taken from the limits; the height is limited in
        // performLayout.
        if( minMaxControl != null && ((ILayouted)getParent()).getLayout().isPreLayouted() ) {
            Dimension size = minMaxControl.getMinMaxValues( true, displaySize.width, displaySize.height );
            displaySize.width = size.width;
        }
        if( sizeLimitControl != null && ((ILayouted)getParent()).getLayout().isPreLayouted() ) {
            Dimension size = sizeLimitControl.getMinMaxValues( true, displaySize.width, displaySize.height );
            displaySize.width = size.width;
        }

        setFirstLineBaseLine( (short)displaySize.height );
        setSizeContent( displaySize.width, displaySize.height );
    }

    /**
     * toString(). <br>
     *
     * @return String
     */
    @Override
    public String toString() {
        return "IMG: " + getImageSrc();
    }

    /**
     * getMissingImage. <br>
     *
     * @return Icon
     */
    private static Icon getMissingImage() {
        // The look-and-feel icon is looked up lazily and stays null where it is not available.
        if( missingImage == null ) {
            try {
                missingImage = (Icon)UIManager.getLookAndFeelDefaults().get( "html.missingImage" );
            } catch( Throwable ignored ) {
                // may not supported in some platforms
            }
        }
        return missingImage;
    }

    /**
     * getPendingImage. <br>
     *
     * @return Icon
     */
    private static Icon getPendingImage() {
        if( pendingImage == null ) {
            try {
                pendingImage = (Icon)UIManager.getLookAndFeelDefaults().get( "html.pendingImage" );
            } catch( Throwable ignored ) {
                // may not supported in some platforms
            }
        }
        return pendingImage;
    }

    /**
     * performLayoutVAlign. <br>
     *
     * @param baseline int
     */
    @Override
    public void performLayoutVAlign( int baseline ) {
        if( listItemFallback != null && listItemFallBackActive ) {
            return;
        }

        int availableHight = getContentHeight();
        Image currentImage = getImage();
        int imgHeight = DEFAULT_SIZE;
        if( currentImage != null ) {
            try {
                imgHeight = currentImage.getHeight( imageObserver );
            } catch( SecurityException e ) {
                if( Logger.doesLog( 1 ) ) {
                    Logger.error( "Unable to display image '" + getImageSrc() + "' due to security restrictions" );
                }
                setImage( null );
            }
        }
        // The image is shifted down only when the box is taller than the image: centred for
        // MIDDLE, at the top for TOP, at the bottom for BOTTOM.
        int diff = availableHight - imgHeight;
        if( diff > 0 ) {
            switch( (int)getAlignment( Y_AXIS ) ) {
                case VerticalAlign.MIDDLE:
                    setContentVerticalOffset( diff / 2 );
                    break;
                case VerticalAlign.TOP:
                    setContentVerticalOffset( 0 );
                    break;
                case VerticalAlign.BOTTOM:
                    setContentVerticalOffset( diff );
                    break;
                default:
                    break;
            }
        } else {
            setContentVerticalOffset( 0 );
        }
    }

    /**
     * @param newSource the source to use instead of the SRC attribute
     */
    public void predictSource( UriValue newSource ) {
        this.predictSource = newSource;
    }

    /**
     * @param view The listItemFallback to set.
     */
    public void setListItemFallback( BoxView view ) {
        this.listItemFallback = view;
    }

    /**
     * @return Returns the url.
     */
    public URL getUrl() {
        return url;
    }

    /* (non Javadoc)
     * @see javax.swing.text.View#setParent(javax.swing.text.View)
     */
    @Override
    public void setParent( View parent ) {
        super.setParent( parent );
        if( parent == null ) {
            // A removed view stops observing its fetcher.
            if( fetcher != null ) {
                fetcher.removeObserver( imageObserver );
            }
        }
        // Without an image the list item fallback is given this view as parent and is used for
        // size and paint.
        if( parent != null && listItemFallback != null && image == null ) {
            listItemFallback.setParent( this ); // make this view the parent of the fallback to enable its painting
            listItemFallBackActive = true;
        }
    }

    private Rectangle gifDeltaBounds = null;
    private MinMaxControl minMaxControl;
    private MinMaxControl sizeLimitControl;

    private boolean showZoomIcon = false;

    /**
     * Activate the setting to limit the image size to the paper width.
     *
     * @param active true to limit the image width to 100% of the available width
     */
    public void setAutoScaleMode( boolean active ) {
        if( active ) {
            // Auto-scale limits the width to 100% of the available width.
            sizeLimitControl = new MinMaxControl( this, new LengthUnit( "100%" ), null );
        } else {
            sizeLimitControl = null;
        }
        if( getParent() != null ) {
            repaint( true );
        }
    }

    /**
     * Check the scaling mode. <br>
     * <br>
     * This mode resized the images according to the paper size available. <br>
     *
     * @return TRUE if the mode is activated.
     */
    public boolean isAutoScaleMode() {
        return sizeLimitControl != null;
    }

    public void setZoomIconVisible( boolean show ) {
        this.showZoomIcon = show;
        repaint( false );
    }

    /* (non Javadoc)
     * @see javax.swing.text.View#changedUpdate(javax.swing.event.DocumentEvent, java.awt.Shape, javax.swing.text.ViewFactory)
     */
    @Override
    public void changedUpdate( DocumentEvent e, Shape a, ViewFactory f ) {
        if( e instanceof InetHtmlDocument.ExtendedDocuementEvent ) {
            InetHtmlDocument.ExtendedDocuementEvent ee = (InetHtmlDocument.ExtendedDocuementEvent)e;
            // check if the change is relevant
            if( ee.getStructureChangeStart() > getEndOffset()
                || ee.getStructureChangeStart() + ee.getStructureChangeLen() < getStartOffset() ) {
                // no intersection
                return;
            }
            ArrayList<UndoableEdit> changes = ee.getAllChanges();
            for( UndoableEdit change : changes ) {
                if( change instanceof AttributeUndoableEdit ) {
                    if( ((AttributeUndoableEdit)change).getElement() == getElement() ) {
                        int prevDisplay = getDisplay();
                        boolean floating = getFloat() != FloatValue.NONE;
                        setPropertiesFromAttributes( false );
                        setStatus( STATUS_REQ_PRELAYOUT ); // ensure reevaluation of parents changes
                        // if the display type has changed the parentView must be recrated
                        if( getDisplay() != prevDisplay || floating != (getFloat() != FloatValue.NONE) ) {
                            View parent = getParent();
                            View parentParent = parent.getParent();
                            parent.setParent( null );
                            parent.setParent( parentParent );
                        }
                    }
                }
            }
        }
    }

    /* (non Javadoc)
     * @see com.inet.html.views.BoxView#getVisibleDOM(java.awt.geom.Rectangle2D, com.inet.html.utils.DOMUtils.ResultMap)
     */
    @Override
    public boolean getVisibleDOM( Rectangle2D clip, DOMUtils.ResultMap result ) {
        if( getPainter() != null && getPainter().wasPainted() ) {
            // image is displayed in in background
            return false;
        }
        int h = getOuterHeight();
        final boolean partial;
        // A clip that is inverted or does not contain the image bottom means the image is cut by
        // the page.
        if( clip.getHeight() < 0 || clip.getMinY() > h || clip.getMaxY() < h ) {
            // The first line of a page is still emitted even if it is clipped, so a page never
            // stays empty.
            if( !Boolean.TRUE.equals( result.getProperty( DOMUtils.ClippingProperty.FirstLineRendered ) ) ) {
                // this is the first line: allow 0 to 1 pixel to show broken images
                partial = true; // 0 px visible
                final double pos = -clip.getY() + clip.getHeight();
                result.setLastVisibleContentLocation( pos );
                result.setFirstClippedContentLocation( pos );
            } else if( result.isSet( DOMUtils.ClippingProperty.WholeContentOnly ) ) {
                // we are in a paged environment: do not split images, except it is the first element
                result.setFirstClippedContentLocation( -clip.getY() );
                // In whole-content mode an image is not split; it moves to the next page.
                return false;
            } else {
                partial = true;
                final double pos = -clip.getY() + clip.getHeight();
                result.setLastVisibleContentLocation( pos );
                result.setFirstClippedContentLocation( -clip.getY() );
            }
        } else {
            result.setLastVisibleContentLocation( -clip.getY() + h );
            partial = false;
        }
        DOMUtils.DOMVisibilityResult visResult =
            new DOMUtils.DOMVisibilityResult( this, partial ? DOMUtils.Visibility.visible_paged : DOMUtils.Visibility.visible );
        result.put( getElement(), visResult );
        // Only in auto-scale mode, and only when the limit actually shrank the image, the display
        // size is exported as CSS width/height and the HTML width/height attributes are cleared so
        // the output shows the limited size.
        if( sizeLimitControl != null && (displaySize.width != calculatedSize.width || displaySize.height != calculatedSize.height) ) {
            visResult.setAttribute( CSS.Attribute.WIDTH, new LengthUnit( displaySize.width ) );
            visResult.setAttribute( CSS.Attribute.HEIGHT, new LengthUnit( displaySize.height ) );
            visResult.setAttribute( HTML.Attribute.HEIGHT, null );
            visResult.setAttribute( HTML.Attribute.WIDTH, null );
        }
        // add the ALT value of the image
        if( listItemFallback == null || !listItemFallBackActive ) {
            // not on images in list
            visResult.setAttribute( HTML.Attribute.ALT, getAltText() );
        }
        return true;
    }
}
