package com.inet.html.views;

import com.inet.html.InetHtmlConfiguration;
import com.inet.html.InetHtmlDocument;
import com.inet.html.InetHtmlEditorKit;
import com.inet.html.InetHtmlFontFactory;
import com.inet.html.css.StyleResolver;
import com.inet.html.css.TemporaryStyle;
import com.inet.html.finder.AttributeFinder;
import com.inet.html.image.RemoteImage;
import com.inet.html.parser.converter.FontFamily;
import com.inet.html.parser.converter.FontStyle;
import com.inet.html.parser.converter.FontWeight;
import com.inet.html.utils.FontUtils;
import com.inet.html.utils.Logger;
import com.inet.html.views.form.FormRegistry;

import java.awt.Container;
import java.awt.Font;
import java.awt.GraphicsDevice;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.net.URLConnection;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.border.Border;
import javax.swing.text.BadLocationException;
import javax.swing.text.Caret;
import javax.swing.text.Document;
import javax.swing.text.EditorKit;
import javax.swing.text.Element;

/**
 * Context object for the Rendering
 */
public class RenderContext {

  /**
   * Enum for device type undefined.
   */
  public static final int    DEVICE_TYPE_UNDEFINED   = -1;

  /**
   * bidi mode is left to right.
   */
  public static final int    BIDI_LTR                = 0;

  /**
   * bidi mode is right to left.
   */
  public static final int    BIDI_RTL                = 1;

  /**
   * bidi mode is mixed (left to right and right to left).
   */
  public static final int    BIDI_MIXED              = 2;

  /**
   * break mode is overflow
   */
  public static final int    BREAK_MODE_OVERFLOW     = 0;

  /**
   * break mode is word break
   */
  public static final int    BREAK_MODE_WORDBREAK    = 1;

  /**
   * break mode is word break in inline tags
   */
  public static final int    BREAK_MODE_WORDBREAKINLINE = 2;

  /**
   * Form registry to collect information abound forms
   */
  private FormRegistry  formReg;
  /**
   * Start of selection
   */
  private int           selectionStart;
  /**
   * End of selection
   */
  private int           selectionEnd;
  /**
   * The JEditorpane that displays the document
   */
  private JEditorPane   textContainer;
  /**
   * Metric information for text layout
   */
  private FontRenderContext frc;
  /**
   * Either font should be checked for coverage
   */
  private final InetHtmlFontFactory fontFactory;
  /**
   * Configuration to get informations like TransformEmptyBlocks
   */
  private InetHtmlConfiguration config;
  /**
   * The Document source
   */
  private final Document             document;
  /**
   * Stores the hint to use to enable text antialiasing
   */
  private Object renderHint = RenderingHints.VALUE_TEXT_ANTIALIAS_ON;
  /**
   * True if the font needs to be recreated on view split
   */
  private boolean requiresFontRefreshOnSplit = false;

  /**
   * bidi type, default LTR.
   */
  private int                bidiMode             = BIDI_LTR;

  /**
   * Default locale of the parser.
   */
  private Locale             locale;

  /**
   * The map with all pending images.
   */
  private Map<Object,AtomicInteger> pendingImages;

  /**
   * milliseconds timeout before giving up on waiting for the pending images, default: 30 seconds
   */
  private int                imageLoadTimeout        = 30 * 1000;

  /**
   * The thread providing the handling of the image loading timeout - guarded by "this"
   */
  private Thread             imageLoadTimeoutThread;

  /**
   * The runnable of {@link #imageLoadTimeoutThread}. Will be set to null if terminated - guarded by "this"
   */
  private Timeout            imageLoadTimeoutRunnable;

  /**
   * Flag for print to wait for all images to have loaded completely.
   */
  private boolean            blockOnImageLoad        = false;

  /**
   * The media name
   */
  private Object             media;

  /**
   * Empty instance of IBoxPainter.
   */
  private static final IBoxPainter EMPTY_PAINTER     = new BlankBoxPainter();

  /**
   * Tab stop width. -1, or any other value up to 0, means no tab stops, and getTabSize returns the
   * space width instead.
   */
  private int tabSize=-1;


  /**
   * Only an explicit Boolean.FALSE document property turns fallback off. A missing property keeps
   * it on.
   */
  private boolean allowesFontFallback=true;
  /**
   * Counter for open blocks with relative height <br>
   * 0: all heights are fix <br>
   * 1+ : we need layout on height change at least on one block
   */
  private AtomicInteger heightAutoCounter = new AtomicInteger();

  /**
   * True if the body has a fixed height
   */
  private boolean            isBodyHeightFixed = false;

  /**
   * The break mode to use
   */
  private int                breakMode = BREAK_MODE_OVERFLOW;

  /**
   * Set by updateTargetDevice. While it is undefined, checkImageLoading takes the media from the
   * document.
   */
  private int                deviceType = DEVICE_TYPE_UNDEFINED;

  /**
   * @param document the Document source
   * @param formReg form registry to collect informations abound forms
   * @param fontFactory either font should be checked for coverage
   */
  public RenderContext( Document document, FormRegistry formReg, InetHtmlFontFactory fontFactory ) {
    this.document = document;
    this.fontFactory = fontFactory;
    // A factory that needs the text to pick a font must pick again whenever a view is split.
    if( fontFactory != null && fontFactory.requiresText() ) {
      requiresFontRefreshOnSplit = true;
    }

    // Starts with an identity transform, no anti-aliasing and no fractional metrics.
    // setTextContainer, setTextAntiAlias and setFontRenderContext can replace it later.
    this.frc = new FontRenderContext( null, false, false );

    // A missing registry is replaced by a new one, so the form methods never see null.
    if( formReg == null ) {
      formReg = new FormRegistry();
    }
    this.formReg = formReg;

    this.pendingImages = new ConcurrentHashMap<Object,AtomicInteger>();
    this.config = InetHtmlConfiguration.getMailEditorConfig();

    this.locale = Locale.getDefault();

    // Runs last so that document properties override the defaults set above.
    getPropertiesFromDocument();
  }

  private void getPropertiesFromDocument() {
    if( document == null ) {
      return;
    }

    // Configuration
    Object configObj = document.getProperty( InetHtmlDocument.PROPERTY_CONFIGURATION );
    // Only an InetHtmlConfiguration replaces the mail editor default.
    if( configObj instanceof InetHtmlConfiguration ) {
      config = ( (InetHtmlConfiguration)configObj );
    }

    // Blocking on Image Load
    media = document.getProperty( InetHtmlDocument.PROPERTY_MEDIA );

    if( media!=null && media=="print" ) {
      blockOnImageLoad = true;
    }

    // Break Mode
    Object breakModeObj = document.getProperty( InetHtmlDocument.PROPERTY_BREAK_MODE );
    if( breakModeObj != null ) {
      // The break mode constants are matched by identity. Any other value keeps
      // BREAK_MODE_OVERFLOW.
      if( breakModeObj == InetHtmlDocument.BREAK_MODE_WORDBREAK ) {
        breakMode = BREAK_MODE_WORDBREAK;
      }
      if( breakModeObj == InetHtmlDocument.BREAK_MODE_WORDBREAKINLINE ) {
        breakMode = BREAK_MODE_WORDBREAKINLINE;
      }
    }

    // Tab size
    Object tabWidth = document.getProperty( InetHtmlDocument.PROPERTY_TAB_WIDTH );
    if( tabWidth instanceof Number ) {
      // Any Number is truncated to an int. Zero or negative values leave tabs disabled.
      tabSize = ( (Number)tabWidth ).intValue();
    }

    // use font fallback
    allowesFontFallback = !Boolean.FALSE.equals( document.getProperty( InetHtmlDocument.PROPERTY_USE_FONT_FALLBACK ) );
  }

  /**
   * Determines the media from the target device and, when printing, waits for pending images to load.
   */
  public void checkImageLoading() {
    // A known screen or printer device decides the media. Image buffers, other device types, and
    // an undefined device fall back to the document property.
    if( deviceType != RenderContext.DEVICE_TYPE_UNDEFINED ) {
      if( deviceType == GraphicsDevice.TYPE_RASTER_SCREEN ) {
        media = "screen";
      } else if( deviceType == GraphicsDevice.TYPE_PRINTER ) {
        media = "print";
      } else {
        media = document.getProperty( InetHtmlDocument.PROPERTY_MEDIA );
      }
    } else {
      media = document.getProperty( InetHtmlDocument.PROPERTY_MEDIA );
    }

    if( media == "print" ) {
      // Once set, the flag stays true. A later call that resolves to screen does not clear it.
      blockOnImageLoad = true;

      try {
        synchronized( this ) {
          // Waits only while images are pending and no timeout thread has already finished. A
          // finished thread still in the field means an earlier wait timed out, so later calls
          // continue at once until resetImageTimeout clears it.
          if( pendingImages.size() > 0 && ( imageLoadTimeoutThread == null || imageLoadTimeoutThread.isAlive() ) ) {
            startTimeout();
            // wait releases the monitor, which lets notifyImageLoadDone and the Timeout thread
            // enter and call notifyAll. The doubled limit bounds the wait if no notify arrives.
            // With a timeout of 0, the Timeout ends on its first check and notifies as soon as
            // this wait releases the lock.
            wait( imageLoadTimeout * 2 );
          }
        }
      } catch( InterruptedException e ) {
        // It is ok, just continue after interrupt
      }
    }
  }

  /**
   * Should views block on image load?
   *
   * @return true if blocking
   */
  public boolean isBlockOnImageLoad() {
    return blockOnImageLoad;
  }

  /**
   * Changes the metric hint
   *
   * @param useFractional if fractional metrics should be used
   */
  public void setFraction( boolean useFractional ) {
    // Keeps the transform and the anti-aliasing hint, and changes only the fractional metrics
    // hint.
    frc = new FontRenderContext( frc.getTransform(), frc.getAntiAliasingHint(), getMetricsHint( useFractional ) );
  }

  /**
   * @return the rendering context to display text
   */
  public FontRenderContext getFontRenderContext() {
    return frc;
  }

  /**
   * @param frc the rendering context to display text (e.g from PaintRootView) for better compatibility when layout for
   *            print
   */
  public void setFontRenderContext( FontRenderContext frc ) {
    this.frc = frc;
    // Takes over the given context's anti-aliasing hint, so a later setTextContainer respects an
    // OFF from it.
    renderHint = frc.getAntiAliasingHint();
  }


  private Object getMetricsHint( boolean fractionalMetrics ) {
    if( fractionalMetrics ) {
      return RenderingHints.VALUE_FRACTIONALMETRICS_ON;
    } else {
      return RenderingHints.VALUE_FRACTIONALMETRICS_OFF;
    }
  }

  public Object getTextAntiAliasHint( boolean textAntiAlias ) {
    if( textAntiAlias ) {
      Object hint = RenderingHints.VALUE_TEXT_ANTIALIAS_ON;
      JEditorPane container = getTextContainer();
      if( container != null
          && InetHtmlEditorKit.getRenderingMode() != InetHtmlEditorKit.RENDER_MODE.java_custom ) {
        Object hints=container.getToolkit().getDesktopProperty("awt.font.desktophints" );
        if(hints instanceof Map<?,?> hintMap) {
          Object toolkitHint = hintMap.get( RenderingHints.KEY_TEXT_ANTIALIASING );
          if(toolkitHint!=null) {
            hint = toolkitHint;
          }
        }
      }
      return hint;
    }
    return RenderingHints.VALUE_TEXT_ANTIALIAS_OFF;
  }

  /**
   * Adds a control to the form list.
   *
   * @param control Control to be added
   */
  public void registerControl( ControlView control ) {
    formReg.addControl( control );
  }

  /**
   * Removes a control from the form list.
   *
   * @param control Control to be removed
   */
  public void deregisterControl( ControlView control ) {
    formReg.removeControl( control );
  }

  /**
   * Removes all controls from the form list.
   */
  public void clearForms() {
    formReg.clear();
  }

  /**
   * Sets the text container. This will be used for attaching and detaching of controls.
   *
   * @param container JEditorPane containing the text document
   */
  public void setTextContainer( JEditorPane container ) {
    // Setting the same container again only refreshes the selection snapshot. Locale and hints
    // stay unchanged.
    if( container == textContainer ) {
      if( container != null ) {
        selectionStart = textContainer.getSelectionStart();
        selectionEnd = textContainer.getSelectionEnd();
      }
      return;
    }
    textContainer = container;
    if( container == null ) {
      // Without a container the selection reads as empty.
      selectionStart = 0;
      selectionEnd = 0;
      return;
    }
    if( container.getLocale() != null ) {
      locale = container.getLocale();
    }
    selectionStart = textContainer.getSelectionStart();
    selectionEnd = textContainer.getSelectionEnd();

    // An explicit OFF from setTextAntiAlias or setFontRenderContext is kept. Otherwise the hint is
    // refreshed for the new container, and the render context is rebuilt only if the hint changed.
    if( renderHint != RenderingHints.VALUE_TEXT_ANTIALIAS_OFF ) {
      renderHint = getTextAntiAliasHint( true );
      if( !renderHint.equals( frc.getAntiAliasingHint() ) ) {
        frc = new FontRenderContext( frc.getTransform(), renderHint, frc.getFractionalMetricsHint() );
      }
    }
  }

  /**
   * Get the document of the text container.
   *
   * @return the document or null if no text container is set
   */
  public Document getTextContainerDocument() {
    return textContainer != null ? textContainer.getDocument() : null;
  }

  /**
   * Get the EditorKit of the text container.
   *
   * @return the EditorKit or null if no text container is set
   */
  public EditorKit getTextContainerKit() {
    return textContainer != null ? textContainer.getEditorKit() : null;
  }

  /**
   * Gets the start offset of the selection. 0 if no selection is done in the text pane
   *
   * @return selection start or 0
   */
  public int getSelectionStart() {
    return selectionStart;
  }

  /**
   * Gets the end offset of the selection. 0 if no selection is done in the text pane
   *
   * @return selection end or 0
   */
  public int getSelectionEnd() {
    return selectionEnd;
  }

  /**
   * Get the JEditorPane which contains the document for the Views
   *
   * @return the JEditorPane, null if undefined
   */
  public JEditorPane getTextContainer() {
    return textContainer;
  }

  /**
   * Get the available height of the editor pane.
   *
   * @return the height, -1 if is no JEditorPane is set
   */
  public int getViewportHeight() {
    if( textContainer != null ) {
      Insets insets = textContainer.getInsets();
      Container cParent = textContainer.getParent();
      if( cParent instanceof JViewport ) {
        int borderOffset = 0;
        if( cParent.getParent() instanceof JScrollPane ) {
          cParent = cParent.getParent();
          Border scrollBorder = ( (JComponent)cParent ).getBorder();
          if( scrollBorder != null ) {
            Insets borderInsets = scrollBorder.getBorderInsets( cParent );
            borderOffset += borderInsets.top + borderInsets.bottom;
          }
        }
        // Inside a viewport, the visible height is the viewport's, or the scroll pane's minus its
        // border, not the pane's own height, which can be larger. A 500 high scroll pane with a 1
        // pixel border and editor insets of 3 gives 500 - 3 - 3 - 2 = 492.
        return cParent.getHeight() - insets.top - insets.bottom - borderOffset;
      }
      return textContainer.getHeight() - insets.top - insets.bottom;
    }
    return -1;
  }


  /**
   * Add or remove an element from counter of open element with block display and relative fixed size. If this number is
   * greater 0 we need to do a layout if fixed height of parent elements changes.
   */
  public void registerRelativeHeight(boolean open) {
    if(open) {
      // Open and close calls must be paired. An unpaired close can drive the counter to 0 or
      // below, which reads as no relative heights.
      heightAutoCounter.incrementAndGet();
    } else {
      heightAutoCounter.decrementAndGet();
    }
  }

  /*
   * Set to true if we know the body has a fix height or we know that there are no relative heights
   */
  public void setBodyHeightFixed(boolean isBodyHeightFixed) {
    this.isBodyHeightFixed = isBodyHeightFixed;
  }

  /**
   * Check if the BoxView must re-layout if height of the current box changes.
   *
   * @return true if layout is required
   */
  public boolean isLayoutOnHeightChange() {
    // A fixed body height overrides the counter.
    return !isBodyHeightFixed && heightAutoCounter.get() > 0;
  }

  /**
   * Checks if the document selection must be painted
   *
   * @return true if selection must be painted
   */
  public boolean paintSelection() {
    if( textContainer != null ) {
      Caret caret = textContainer.getCaret();
      if( caret != null ) {
        // Selection painting follows the caret's visibility. With no container or no caret,
        // nothing is painted.
        return caret.isSelectionVisible();
      }
    }
    return false;
  }

  /**
   * @param textAntiAlias the text anti alias switch -i.e. true if text anti aliasing should be used.
   */
  public void setTextAntiAlias( boolean textAntiAlias ) {
    renderHint = getTextAntiAliasHint( textAntiAlias );
    // Always rebuilds the render context, keeping the transform and the fractional metrics hint.
    frc = new FontRenderContext( frc.getTransform(), renderHint, frc.getFractionalMetricsHint() );
  }

  public Object getTextAntiAliasHint() {
    return renderHint;
  }

  /**
   * Check if there is a font defined. Otherwise find a font that supports the text represented with view.
   */
  public Font getFont( BoxView view, boolean searchFallback ) {
    float size = view.getFontSize();
    Object obj = StyleResolver.getAttributeValue( view.getElement(), AttributeFinder.FONT_FAMILY );
    // The family value is cast without a check, so the resolver must return a FontFamily for every
    // element.
    String fontFamily = ( (FontFamily)obj ).getFamily();
    int style = Font.PLAIN;

    obj =  StyleResolver.getAttributeValue( view.getElement(), AttributeFinder.FONT_STYLE );
    if( obj instanceof FontStyle && ( (FontStyle)obj ).isItalic() ) {
      style |= Font.ITALIC;
    }
    obj =  StyleResolver.getAttributeValue( view.getElement(), AttributeFinder.FONT_WEIGHT );
    if( obj instanceof FontWeight && ( (FontWeight)obj ).isBold() ) {
      style |= Font.BOLD;
    }

    if( fontFactory != null ) {
      if( fontFactory.requiresText() || searchFallback ) {
        // Text is fetched only when the factory needs it or a fallback is searched. With
        // searchFallback set, the family is ignored.
        String text = getTextFromView( view );
        if( searchFallback ) {
          return fontFactory.searchFontFor( text, style, size );
        }

        return fontFactory.getFont( fontFamily, style, size, text );
      }

      return fontFactory.getFont( fontFamily, style, size, null );
    }

    Font font = new Font( fontFamily, style, (int)size );
    if( searchFallback ) {
      String text = getTextFromView( view );
      // canDisplayUpTo returns -1 when every character can be shown, so any index means a
      // replacement font is needed.
      if( font.canDisplayUpTo( text ) >= 0 ) {
        font = FontUtils.getFontFor( text, style, size );
      }
    }

    // The Font constructor takes an int size, so fractional sizes are restored here. A size of
    // 10.5 first builds a size 10 font and then derives 10.5.
    if( size != (int)size ) { // size is not interpreted as integer!?
      font = font.deriveFont( size );
    }
    return font;
  }

  private String getTextFromView( BoxView view ) {
    // Views other than ContentView, and failed text reads, yield a single space, so font lookups
    // always get a non-empty sample.
    String text = " ";
    if( view instanceof ContentView ) {
      try {
        text = ( (ContentView)view ).getText();
      } catch( BadLocationException e ) {
        Logger.error( e );
      }
    }
    return text;
  }

  public boolean isRefreshFontRequiredOnSplit() {
    return requiresFontRefreshOnSplit;
  }


  /**
   * Get the font size of a given element
   *
   * @param elem the element
   * @return the size in pt
   */
  public static float getFontSize( Element elem ) {
    // The attribute must be set as a Float. A missing value or any other type makes the cast or
    // unboxing throw.
    return ( (Float)elem.getAttributes().getAttribute( TemporaryStyle.Attribute.FONT_SIZE ) )
      .floatValue();
  }

  /**
   * Checks if leading and tailing &lt;br&gt; should be rendered.
   *
   * @return false if tailing &lt;br&gt; tag need to be rendered
   */
  public boolean collapseTailingBreak() {
    return !config.isDoAlwaysBreak();
  }

  /**
   * Checks if empty blocks should be removed.
   *
   * @return true if empty blocks are collapsed, false if they will be transformed to <code>&amp;nbsp;</code>
   */
  public boolean collapseEmptyBlocks() {
    return !config.isTransformEmptyBlocks();
  }

  /**
   * Notify if bidi was checked. The bidi type will register if it was the first check or update the mode to
   * {@link #BIDI_MIXED}
   *
   * @param bidiConstant the right to left state, see {@link #BIDI_LTR} and {@link #BIDI_RTL}.
   * @param isFirst true for the first bidi check for a Container. Allow to reset the state from deeper levels.
   */
  public void notifiyBidi( int bidiConstant, boolean isFirst ) {
    if( isFirst ) {
      // The first check sets the mode outright. Any later differing value turns it into
      // BIDI_MIXED, which stays until the next first check; LTR followed by RTL gives mixed.
      bidiMode = bidiConstant;
    } else if( bidiConstant != bidiMode ) {
      bidiMode = BIDI_MIXED;
    }
  }

  /**
   * Check if page contains mixed text directions
   *
   * @return true if a bidi check is required
   */
  public boolean requiresBidiCheck() {
    return bidiMode == BIDI_MIXED;
  }

  /**
   * This sets the locale for the document and the context.
   *
   * @param locale the current locale
   */
  public void setLocale( Locale locale ) {
    if( locale != null ) {
      this.locale = locale;
    }
  }

  /**
   * @return the default locale of the document and context.
   */
  public Locale getLocale() {
    return locale;
  }

  /**
   * Notifies the render context that an image has started loading.
   * This will apply counting of unloaded images.
   *
   * @param img the remote image.
   */
  public synchronized void notifyImageLoad( RemoteImage img ) {
    // Only new or loading images are counted, one count per call, so an image registered twice
    // needs two done calls. Every call extends a running timeout, whatever the image status.
    if( img != null && ( img.getStatus() == RemoteImage.STATUS_NEW || img.getStatus() == RemoteImage.STATUS_LOADING ) ) {
      AtomicInteger counter = pendingImages.get( img );
      if( counter == null ) {
        counter = new AtomicInteger( 1 );
        pendingImages.put( img, counter );
      } else {
        counter.incrementAndGet();
      }
    }
    updateTimeout();
  }

  /**
   * Notifies the render context that an image has finished loading.
   * This will decrement the number of unloaded images.
   *
   * @param img the remote image.
   */
  public synchronized void notifyImageLoadDone( RemoteImage img ) {
    // With an empty map this returns before any lookup, so no notify is sent for a done event once
    // all pending loads are gone.
    if( img == null || pendingImages.size() == 0 ) {
      return;
    }
    AtomicInteger counter = pendingImages.get( img );
    if( counter == null ) {
      Logger.debug( "LoadDone event for unregistered image " + img.getLocationString() );
      return;
    }

    if( counter.decrementAndGet() == 0 ) {
      pendingImages.remove( img );
    }
    // When the last pending image finishes, the timeout thread is stopped and every waiter in
    // checkImageLoading is woken.
    if( pendingImages.size() == 0 ) {
      resetImageTimeout();
      notifyAll();
    }
  }

  /**
   * Returns the count of pending image loads, 0 if there are no more pending images to load.<br>
   * This value is only valid if {@link #blockOnImageLoad} is <code>true</code>.
   *
   * @return the count of pending image loads.
   */
  @Deprecated
  public int countBlockingImages() {
    int totalNo = 0;

    if( blockOnImageLoad ) {
      // Counts distinct images, not the number of pending loads per image.
      totalNo=pendingImages.size();
    }

    return totalNo;
  }

  /**
   * Returns the media name
   *
   * @return the media name
   */
  @Deprecated
  public Object getMedia() {
    return media;

  }

  /**
   * Returns an empty BoxPainter instance.
   * @return an empty BoxPainter instance.
   */
  public static IBoxPainter getEmptyBoxPainter() {
    return EMPTY_PAINTER;
  }

  /**
   * Get the tab width for the given position.
   *
   * @param currentPos the current x position
   * @return the width to reach the next tab stop. If tab stops aren't supported the widths of a space is aligned to
   *         the parameter taken in.
   */
  public int getTabSize( int currentPos, int spaceWidth ) {
    if( tabSize > 0 ) {
      // Returns the distance to the next multiple of tabSize. With tabSize 40 and currentPos 95,
      // 95 % 40 is 15, so 25 is returned and the next stop is at 120. At an exact stop a full
      // tabSize is returned.
      return tabSize - (currentPos % tabSize);
    }
    return spaceWidth;
  }

  /**
   * Check if Tabs are enabled. False if the tab size is undefined.
   *
   * @return true if tabs stops are supported
   */
  public boolean allowTabs() {
    return tabSize > 0;
  }

  /**
   * The break mode.
   *
   * @return one of {@link #BREAK_MODE_OVERFLOW}, {@link #BREAK_MODE_WORDBREAK} or {@link #BREAK_MODE_WORDBREAKINLINE}
   */
  public int getBreakMode() {
    return breakMode;
  }

  /**
   * Check if font fallback is allowed.
   *
   * @return true if font fallback allowed
   */
  public boolean isFontFallbackAllowed() {
    return allowesFontFallback;
  }

  /**
   * Does nothing.
   */
  public static void setSSLSocketFactory(URLConnection urlcon){
  }

  /**
   * @param targetDevice the target device, null is handled as a raster screen
   * @see {@link RenderContext#DEVICE_TYPE_UNDEFINED}, {@link GraphicsDevice#TYPE_IMAGE_BUFFER},
   *      {@link GraphicsDevice#TYPE_PRINTER} and {@link GraphicsDevice#TYPE_RASTER_SCREEN}.
   */
  public void updateTargetDevice( GraphicsDevice targetDevice ) {
    // No device counts as a raster screen, which makes checkImageLoading use the screen media.
    deviceType = targetDevice != null ? targetDevice.getType() : GraphicsDevice.TYPE_RASTER_SCREEN;
  }

  /**
   * Stops the running image load timeout thread, if any.
   *
   * @see #imageLoadTimeout
   */
  public synchronized void resetImageTimeout() {
    if( imageLoadTimeoutThread != null ) {
      imageLoadTimeoutThread.interrupt();
      // Clearing the field lets the next checkImageLoading start a fresh timeout thread.
      imageLoadTimeoutThread = null;
      imageLoadTimeoutRunnable = null;
    }
  }

  private synchronized void startTimeout() {
    // At most one timeout thread is kept. A call made while one is set, alive or finished, does
    // nothing.
    if( imageLoadTimeoutThread == null ) {
      imageLoadTimeoutRunnable = new Timeout();
      imageLoadTimeoutThread = new Thread( imageLoadTimeoutRunnable, "Image Load Timeout" );
      imageLoadTimeoutThread.start();
    }
  }

  private synchronized void updateTimeout() {
    // Only a running thread gets its end time extended. A finished one is left as it is.
    if( imageLoadTimeoutThread != null && imageLoadTimeoutThread.isAlive() ) {
      imageLoadTimeoutRunnable.updateTimeout();
    }
  }

  /**
   * Sets the image loading timeout in milliseconds.
   *
   * @param imageLoadTimeout the timeout for loading an image in milliseconds
   */
  public void setImageLoadTimeout( int imageLoadTimeout ) {
    // Negative values are clamped to 0, which makes the Timeout end on its first check.
    this.imageLoadTimeout = Math.max( 0, imageLoadTimeout );
  }

  /**
   * Runnable to call notifyAll to the given <code>RenderContext</code> if the timeout period has ended.
   */
  private class Timeout implements Runnable {
    private long endTime;

    public Timeout() {
      updateTimeout();
    }

    public void updateTimeout() {
      // Reads imageLoadTimeout at call time, so a changed timeout applies from the next update.
      endTime = System.currentTimeMillis() + imageLoadTimeout;
    }

    @Override
    public void run() {
      // Polls every 500 ms instead of sleeping once, so updateTimeout can push endTime back while
      // the thread runs. The end can be noticed up to 500 ms late.
      while( true ) {
        long currentTime = System.currentTimeMillis();
        if( currentTime >= endTime ) {
          break;
        }
        try {
          Thread.sleep( 500L );
        } catch( InterruptedException e ) { // When interrupted, we terminate this timeout thread
          // An interrupted thread ends without notifying. notifyImageLoadDone calls notifyAll
          // itself right after resetting the timeout.
          return;
        }
      }
      // notifyAll needs the context's monitor. Getting it blocks until a waiting checkImageLoading
      // has released it in wait.
      synchronized( RenderContext.this ) {
        RenderContext.this.notifyAll();
      }
    }
  }
}
