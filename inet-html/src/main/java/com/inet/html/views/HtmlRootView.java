/*
 * Root of an HTML view tree in a Swing text component. It sizes the content to the container's
 * visible width, runs pre-layout, then width layout, then full layout, and paints the laid-out
 * tree with overlay painters on top. setSize is the normal entry point: it rebuilds if needed,
 * runs pre-layout once, and then calls initLayout, which lays out and reports size changes to the
 * parent view on the event dispatch thread. Document events, span queries and paint all pass
 * through checkReBuild, checkLayout and initLayout. These share the flags mustRebuild, initiated,
 * layouted and widthSet, and serialize tree work on update_sync_lock. Caret geometry is cached in
 * nativeModelToView, and caret moves skip positions that are not valid edit positions.
 */
package com.inet.html.views;

import com.inet.html.CssDocument;
import com.inet.html.InetHtmlEditorKit;
import com.inet.html.InetHtmlFontFactory;
import com.inet.html.ViewPainter;
import com.inet.html.actions.BeginEndLineAction;
import com.inet.html.edit.EditPainter;
import com.inet.html.parser.converter.Direction;
import com.inet.html.parser.converter.UnicodeBidi;
import com.inet.html.utils.ElementUtils;
import com.inet.html.utils.Logger;
import com.inet.html.utils.ViewUtils;
import com.inet.html.views.form.FormRegistry;

import java.awt.Container;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.text.Bidi;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.text.AbstractDocument;
import javax.swing.text.BadLocationException;
import javax.swing.text.EditorKit;
import javax.swing.text.Element;
import javax.swing.text.JTextComponent;
import javax.swing.text.Position;
import javax.swing.text.Segment;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;

/**
 * A Cloneable BlockView that owns the RenderContext shared by the whole view tree; getHTMLRoot and
 * isPositionRoot report this view as the root.
 */
public class HtmlRootView extends BlockView implements Cloneable {

  /**
   * Set when the view tree must be rebuilt: initially, after detaching, and after failed
   * incremental updates; checkReBuild clears it before rebuilding.
   */
  private boolean mustRebuild = true;

  /**
   * True once pre-layout has run; delayed forced layouts only run while it is true, and paint only
   * relayouts on a font change when it is true.
   */
  private boolean initiated = false;

  /**
   * True after a width or full layout; paint draws the content only while it is set.
   */
  private boolean layouted = false;

  /**
   * Last size applied to this view; setSize and initLayout compare against it to detect changes,
   * and the document update methods first reset it to the current outer size.
   */
  private float oldWidth;

  private float oldHeight;

  /**
   * Deadline in milliseconds for a delayed forced layout; the waiting thread sleeps until the
   * current time passes it.
   */
  private long nextLayout;

  /**
   * Cached caret shape, reused by nativeModelToView together with lastCursorPos and lastCursorBias
   * until one of them changes or updateCaret is set.
   */
  private Shape lastCursor;

  /**
   * Starts at Integer.MAX_VALUE, so the first lookup counts as a backward move.
   */
  private int lastCursorPos = Integer.MAX_VALUE;

  private Position.Bias lastCursorBias;

  /**
   * Set after layouts and document updates so that nativeModelToView recomputes the cached caret
   * shape.
   */
  private boolean updateCaret = false;

  /**
   * Serializes view tree changes and layout passes; checkLayout briefly takes it to wait for a
   * layout that holds it.
   */
  private final Object update_sync_lock = new Object();

  /**
   * Stays false until setSize has supplied a width; until then initLayout stops after pre-layout.
   */
  private boolean widthSet;

  /**
   * Container insets from the last setSize; paint uses left and top as the origin of the page.
   */
  private Insets containerInsets = new Insets( 0, 0, 0, 0 );

  public static final int IMAGE_LOAD_TIMEOUT = 30000;

  /**
   * Created in the constructor and shared by the view tree; it holds the document, a form registry
   * and the optional font factory.
   */
  private final RenderContext renderContext;

  /**
   * Set while pre-layout, width layout or full layout runs, with the running thread kept in
   * layoutThread; checkReBuild and blockOnLayoutRunning consult both.
   */
  private boolean layoutRunning;

  private Thread layoutThread;

  /**
   * Bounds returned by the last full layout; getPreferredSpan and getMinimumSpan use its maximum X
   * and Y once it is set.
   */
  private Rectangle span;

  /**
   * If this value is <code>true</code> a forced re-layout is scheduled but has not
   * been executed yet.
   */
  private boolean isForcedReloadPending = false;

  /**
   * When true, checkPublishException rethrows internal exceptions instead of letting callers log
   * or drop them.
   */
  private boolean throwAsRuntime = false;

  /**
   * Created on the first addOverlayPainter and painted in insertion order after the content.
   */
  private List<EditPainter> overlayPainters;

  /**
   * @param elem
   *          The root element of this view.
   */
  public HtmlRootView( Element elem ) {
    // With no element, the render context gets no document.
    super( elem );
    renderContext = new RenderContext( elem != null ? elem.getDocument() : null, new FormRegistry(), null );
  }

  /**
   * Creates a new instance of HtmlRootView
   *
   * @param elem
   *          The root element of this view.
   * @param painter
   *          Painter used to render content
   * @param fontFactory
   *          Font factory to use for rendering content
   */
  public HtmlRootView( Element elem, ViewPainter painter, InetHtmlFontFactory fontFactory ) {
    super( elem, painter );
    renderContext = new RenderContext( elem != null ? elem.getDocument() : null, new FormRegistry(), fontFactory );
  }

  @Override
  public void forceLayout() {
    // Delegates with a delay of 1000 ms.
    forceLayout( 1000 );
  }

  /**
   * Schedules a full layout with pre-layout after timeout milliseconds, or runs it at once when
   * timeout is 0; it does nothing while the render context blocks on image loading.
   */
  @Override
  public void forceLayout( long timeout ) {
    if( renderContext.isBlockOnImageLoad() ) {
      if( Logger.doesLog( 4 ) ) {
        Logger.debug( "Forcelayout blocked, cause: blocking render mode." );
      }
      return;
    }
    if( Logger.doesLog( 4 ) ) {
      Logger.debug( "Forcelayout in " + timeout + "ms" );
    }
    // A zero timeout lays out immediately on the calling thread, forcing both pre-layout and
    // layout.
    if( timeout == 0 ) {
      initLayout( true, true );
      return;
    }
    long now = System.currentTimeMillis();
    synchronized( this ) {
      // A waiting thread is started only if none is pending and the previous deadline has passed.
      if( now > nextLayout && !isForcedReloadPending ) {
        isForcedReloadPending = true;
        // the deadline must stand before the thread reads it
        nextLayout = now + timeout;
        new Thread( new Runnable() {

          @Override
          public void run() {
            // Polls every 100 ms, so a deadline moved by later calls is noticed; an interrupt ends
            // the thread without laying out.
            while( System.currentTimeMillis() < nextLayout ) {
              try {
                Thread.sleep( 100 );
              } catch( InterruptedException e ) {
                return;
              }
            }
            // The layout itself runs on the event dispatch thread; if pre-layout has not run yet,
            // only the pending flag is cleared.
            if( initiated ) {
              SwingUtilities.invokeLater( new Runnable() {

                @Override
                public void run() {
                  if( !isForcedReloadPending ) {
                    return;
                  }
                  isForcedReloadPending = false;
                  // Relayouts without forced pre-layout, then asks the container to repaint within
                  // 100 ms.
                  initLayout( true, false );
                  Container container = getContainer();
                  if( container != null ) {
                    container.repaint( 100 );
                  }
                }
              } );
            } else {
              synchronized( HtmlRootView.this ) {
                isForcedReloadPending = false;
              }
            }
          }
        } ).start();
      }
    }
    // Set on every call, also while a layout is pending, which pushes back the waiting thread's
    // deadline. Example: calls at t=0 and t=500 with timeout 1000 make the layout run about 1500
    // ms after the first call.
    nextLayout = now + timeout;
  }

  /**
   * Sets the parent of the view.
   *
   * @param parent
   *          - the parent of the view, null if none
   */
  @Override
  public void setParent( View parent ) {
    // Revision and site count are read before the change, so the catch block can tell whether the
    // document changed meanwhile.
    synchronized( update_sync_lock ) {
      CssDocument doc = (CssDocument) getDocument();
      int initalRevision = doc.getRevision();
      int initalSite = doc.getSiteCount();
      try {
        super.setParent( parent );
        // Detaching clears all children and resets the flags, so the next checkReBuild or setSize
        // rebuilds and pre-lays out from scratch.
        if( parent == null ) {
          if( getViewCount() > 0 ) {
            for( int i = 0; i < getViewCount(); i++ ) {
              getView( i ).setParent( null );
            }
            removeAll();
          }
          initiated = false;
          layouted = false;
          mustRebuild = true;
          renderContext.resetImageTimeout();
          return;
        }
        // A BoxView parent means the HTML root is nested in page content; the exception goes
        // through the same catch handling as other failures.
        if( parent instanceof BoxView ) {
          throw new IllegalArgumentException( "The tag HTML must not be used within the pages content!" );
        }

      } catch( Exception e ) {
        // If the document changed during the attempt, or the kit is not an InetHtmlEditorKit, the
        // container is invalidated. Otherwise the error is logged when the text container shows
        // this document or none. Any other case returns silently, skipping the setup below and
        // leaving mustRebuild as it was.
        checkPublishException( e );
        EditorKit editorKit = renderContext.getTextContainerKit();
        if( editorKit != null && ( initalRevision != doc.getRevision() || initalSite != doc.getSiteCount() || !( editorKit instanceof InetHtmlEditorKit ) ) ) {
          getContainer().invalidate();
          if( Logger.doesLog( 1 ) ) {
            Logger.error( e );
          }
        } else if( renderContext.getTextContainerDocument() == null || renderContext.getTextContainerDocument() == doc ) {
          if( Logger.doesLog( 1 ) ) {
            Logger.error( e );
          }
        } else {
          return;
        }
      }
    }
    // without an own background the background of the first child (the BODY) is used
    if( getBackgroundValue() == null || getBackgroundValue().isTransparent() ) {
      if( getViewCount() > 0 ) {
        BoxView body = (BoxView) getView( 0 );
        getBox().setBackgroundValue( body.getBackgroundValue() );
        getBox().updateRelevance();
      }
    }
    // Bidi mode is taken from the freshly built children, then STATUS_REQ_PRELAYOUT makes the next
    // initLayout run pre-layout.
    checkForBidiContent();
    setStatus( STATUS_REQ_PRELAYOUT );
    mustRebuild = false;
  }

  /**
   * Rethrows only when publishing is enabled, keeping a RuntimeException as it is and wrapping
   * anything else; otherwise it returns and the caller goes on with its own handling.
   */
  private void checkPublishException( Exception e ) {
    if( throwAsRuntime ) {
      if( e instanceof RuntimeException ) {
        throw (RuntimeException)e;
      }
      throw new RuntimeException( e );
    }
  }

  @Override
  protected IBoxPainter createBoxPainter() {
    return BoxPainter.createRootPainter( this );
  }

  /**
   * Checks the Bidi options of the content and applys them to the renderContext.
   */
  private void checkForBidiContent() {
    // An explicit override reports the declared direction first; whenever there are children, the
    // text scan below reports again.
    if( getUnicodeBidi() == UnicodeBidi.OVERRIDE ) {
      renderContext.notifiyBidi( getDirection() == Direction.LTR ? RenderContext.BIDI_LTR : RenderContext.BIDI_RTL, true );
    }
    if( getViewCount() > 0 ) {
      // The scan covers the document text from the first child's start to the last child's end.
      int start = getView( 0 ).getStartOffset();
      int end = getView( getViewCount() - 1 ).getEndOffset();
      Segment seg = new Segment();
      try {
        getDocument().getText( start, end - start, seg );
      } catch( BadLocationException e ) {
        Logger.error( e );
      }
      // Mixed text needs bidi layout; pure left-to-right text resets the mode to BIDI_LTR.
      if( Bidi.requiresBidi( seg.array, seg.getBeginIndex(), seg.getEndIndex() ) ) {
        renderContext.notifiyBidi( RenderContext.BIDI_MIXED, true );
      } else {
        renderContext.notifiyBidi( RenderContext.BIDI_LTR, true );
      }
    }
  }

  /**
   * Gets the area where the view will be drawn (inclusive any inserts).
   *
   * @return visible area
   *
   */
  protected Rectangle getVisibleRect() {
    // Null when the container is not a JComponent, including when there is none.
    Container container = getContainer();
    if( container instanceof JComponent ) {
      return ( (JComponent)container ).getVisibleRect();
    }
    return null;
  }

  /**
   * Takes the width from the container's visible area instead of the passed width, lays out when
   * the width or a relevant height changed, and notifies the parent.
   */
  @Override
  public void setSize( float newWidth, float newHeight ) {
    Container container = getContainer();
    Rectangle visibleRect = getVisibleRect();
    if( container instanceof JComponent && visibleRect != null ) {
      // The usable width is the visible width minus the horizontal insets; for example, 800 wide
      // with insets 5 and 5 gives 790.
      float containerWidth = visibleRect.width;
      Insets insets = ( (JComponent)container ).getInsets();
      if( insets != null ) {
        containerInsets = insets;
        containerWidth -= insets.left + insets.right;
      }
      if( container instanceof JEditorPane ) {
        renderContext.setTextContainer( (JEditorPane)container );
      }
      // A non-positive width keeps the previous width if there is one, otherwise the passed width.
      if( containerWidth <= 0 ) {
        if( oldWidth != 0 ) {
          newWidth = oldWidth;
        }
      } else {
        newWidth = containerWidth;
      }
    }
    // A positive viewport height from the render context replaces the requested height.
    int refHeight = getRenderContext().getViewportHeight();
    if( refHeight > 0 ) {
      newHeight = refHeight;
    }
    // The minimum span is computed only for the debug log below.
    int min = 0;
    try {
      if( getLayout() != null ) {
        min = (int)getMinimumSpan( X_AXIS );
      }
    } catch( Exception e ) {
      checkPublishException( e );
      if( Logger.doesLog( 1 ) ) {
        Logger.error( e.getMessage() );
      }
    }
    if( Logger.doesLog( 4 ) ) {
      if( newWidth != oldWidth ) {
        Logger.debug( newWidth + " : " + min );
      }
    }

    // Rebuilding comes before the one-time pre-layout below, which also sets initiated so delayed
    // forced layouts may run.
    checkReBuild();

    if( !initiated ) {
      synchronized( update_sync_lock ) {
        performPreLayout();
      }
      initiated = true;
    }
    // A width of Integer.MAX_VALUE means unbounded, so the preferred width of the content is used
    // instead.
    if( ((int)newWidth ) == Integer.MAX_VALUE ) {
      try {
        newWidth = getPreferredSpan( X_AXIS );
      } catch( Exception e ) {
        checkPublishException( e );
        if( Logger.doesLog( 1 ) ) {
          Logger.error( e );
        }
      }
    }
    // Height changes only count when the render context asks for layout on height change; a
    // counted height change also forces the full layout.
    final boolean heightChanged = getRenderContext().isLayoutOnHeightChange() && oldHeight != newHeight;
    final boolean widthChanged = oldWidth != newWidth;
    if( widthChanged || heightChanged ) {
      super.setSize( newWidth, newHeight );
      layouted = false;
      // widthSet lets initLayout go past pre-layout from now on.
      widthSet = true;
      initLayout( false, heightChanged );
      if( getParent() != null ) {
        final View parent = getParent();
        Runnable action = new Runnable() {

          @Override
          public void run() {
            if( parent != null ) {
              parent.preferenceChanged( HtmlRootView.this, widthChanged, heightChanged );
              if( container != null ) {
                container.invalidate();
              }
            }
          }
        };
        // run directly on the event dispatch thread, otherwise defer to it
        if( SwingUtilities.isEventDispatchThread() ) {
          action.run();
        } else {
          SwingUtilities.invokeLater( action );
        }
      }
      // Stored after initLayout, which compares the laid-out outer size with the previous values
      // and may set them itself; these lines then record the requested size.
      oldWidth = newWidth;
      oldHeight = newHeight;
    }
  }

  /**
   * Reset the status field on the complete tree of views
   *
   * @param view
   *          The element that shoud be reset
   */
  private void resetAllStatus( BoxView view ) {
    // STATUS_REQ_PRELAYOUT is the state initLayout checks to decide that pre-layout must run again.
    view.setStatus( STATUS_REQ_PRELAYOUT );
    // The recursion casts every child to BoxView, so all views in the tree must be BoxViews.
    if( view.getViewCount() > 0 ) {
      for( int i = 0; i < view.getViewCount(); i++ ) {
        resetAllStatus( (BoxView)view.getView( i ) );
      }
    }
  }

  /**
   * Performs all tasks necessary to set up the root view, but does not prepare them for
   * layout.
   *
   */
  @Override
  public void performPreLayout() {
    if( Logger.doesLog( 4 ) ) {
      Logger.debug( "RootView: PreLayout requested" );
    }
    // Image loading is checked first; layoutThread and layoutRunning surround super's pre-layout
    // and are cleared in finally, even when it throws. setSize and initLayout call this while
    // holding update_sync_lock.
    renderContext.checkImageLoading();
    layoutThread = Thread.currentThread();
    layoutRunning = true;
    try {
      if( Logger.doesLog( 4 ) ) {
        Logger.debug( "RootView: PreLayout starting" );
      }

      super.performPreLayout();

    } finally {
      layoutThread = null;
      layoutRunning = false;
    }
    if( Logger.doesLog( 4 ) ) {
      Logger.debug( "RootView: PreLayout done" );
    }
  }

  @Override
  public Rectangle performLayout( boolean force ) {
    if( Logger.doesLog( 4 ) ) {
      Logger.debug( "RootView: Layout starting" );
    }
    // Same bookkeeping as pre-layout, but inside update_sync_lock; a null layout result is stored
    // as an empty rectangle, which makes the preferred spans 0.
    layoutRunning = true;
    layoutThread = Thread.currentThread();
    Rectangle r;
    synchronized( update_sync_lock ) {
      try {

        r = super.performLayout( force );

      } finally {
        layoutThread = null;
        layoutRunning = false;
      }
    }
    layouted = true;
    if( Logger.doesLog( 4 ) ) {
      Logger.debug( "RootView: Layout done" );
    }
    span = r != null ? r : new Rectangle();
    return span;
  }

  @Override
  public void performLayoutWidth() {
    synchronized( update_sync_lock ) {
      layoutThread = Thread.currentThread();
      layoutRunning = true;
      try {

        super.performLayoutWidth();

      } finally {
        layoutThread = null;
        layoutRunning = false;
      }
    }
    // layouted is set after the width pass alone, before any full layout.
    layouted = true;
  }

  /**
   * Rebuild the entire body view
   *
   */
  private void checkReBuild() {
    // Skipped while a layout runs or when there is no parent. The rebuild detaches from the same
    // parent and attaches again: detaching sets mustRebuild again and a successful reattach clears
    // it, so a reattach that returns early leaves it set for a retry. Forms are cleared in
    // between, so none from the old tree remain.
    if( mustRebuild && !layoutRunning && getParent() != null ) {
      if( Logger.doesLog( 4 ) ) {
        Logger.debug( "HtmlRootView:reBuild" );
      }
      mustRebuild = false;
      View parent = getParent();
      synchronized( update_sync_lock ) {
        CssDocument doc = getCssDocument();
        int initalRevision = doc.getRevision();
        int initalSite = doc.getSiteCount();
        try {
          setParent( null );

          renderContext.clearForms();

          setParent( parent );
        } catch( Exception e ) {
          // setParent handles its own failures, so this catches exceptions it rethrows or those
          // from its background and bidi steps; with an unchanged document shown in the text
          // container, mustRebuild is set to retry later.
          checkPublishException( e );
          if( initalRevision != doc.getRevision() || initalSite != doc.getSiteCount() ) {
            getContainer().invalidate();
          } else if( renderContext.getTextContainerDocument() == doc ) {
            if( Logger.doesLog( 1 ) ) {
              Logger.error( e );
            }
            mustRebuild = true;
          }
        }
      }
    }
  }

  /**
   * Runs pre-layout when needed, then width and full layout under update_sync_lock, and reports a
   * changed outer size to the parent; forceLayout is passed on to performLayout.
   */
  private void initLayout( boolean doPreLayout, final boolean forceLayout ) {
    synchronized( update_sync_lock ) {
      CssDocument doc = getCssDocument();
      int initalRevision = doc.getRevision();
      int initalSite = doc.getSiteCount();
      try {
        // Pre-layout runs when the views were reset to STATUS_REQ_PRELAYOUT or when a caller forces it.
        if( getStatus() == STATUS_REQ_PRELAYOUT || doPreLayout ) {
          performPreLayout();
          initiated = true;
        }
        // Without a width from setSize, nothing beyond pre-layout can be laid out.
        if( !widthSet ) {
          return;
        }

        performLayoutWidth();
        span = performLayout( forceLayout );
        // Layout may have moved the content, so the cached caret shape must be recomputed.
        updateCaret = true;
        final int newWidth = getOuterWidth();
        final int newHeight = getOuterHeight();
        if( oldWidth != newWidth || oldHeight != newHeight ) {
          super.setSize( newWidth, newHeight );
          if( getParent() != null ) {
            final boolean heightChanged = oldHeight != newHeight;
            final boolean widthChanged = oldWidth != newWidth;
            final View parent = getParent();
            // Posted with invokeLater even on the event dispatch thread, so the parent is notified
            // after this method has released the lock.
            SwingUtilities.invokeLater( new Runnable() {

              @Override
              public void run() {
                if( parent != null ) {
                  parent.preferenceChanged( HtmlRootView.this, widthChanged, heightChanged );
                } else if( getParent() != null ) {
                  getParent().preferenceChanged( HtmlRootView.this, widthChanged, heightChanged );
                }
              }
            } );
          }
          oldWidth = newWidth;
          oldHeight = newHeight;
        }
      } catch( Exception e ) {
        // Failures are handled only when the document did not change during layout. They are
        // rethrown if publishing is on, dropped silently unless the text container shows this
        // document with an InetHtmlEditorKit, and logged otherwise.
        if( initalRevision == doc.getRevision() && initalSite == doc.getSiteCount() ) {
          checkPublishException( e );
          if( renderContext.getTextContainerDocument() != doc || !( renderContext.getTextContainerKit() instanceof InetHtmlEditorKit ) ) {
            return;
          }
          if( Logger.doesLog( 1 ) ) {
            Logger.error( e );
          }
        }
      }
    }
  }

  /**
   * Lays out if no layout has happened yet; otherwise, in blocking image mode, it waits for a
   * running layout and relayouts while the status is not STATUS_UPTODATE.
   */
  private void checkLayout() {
    if( !layouted ) {
      renderContext.checkImageLoading();
      initLayout( false, false );
    } else {
      renderContext.checkImageLoading();
      if( layoutRunning && renderContext.isBlockOnImageLoad() ) {
        synchronized( update_sync_lock ) {
          // is locked by the layout thread which is waiting for image
          // load
        }
      }
      // In blocking mode every status other than STATUS_UPTODATE triggers another layout, so loaded
      // images are measured.
      if( renderContext.isBlockOnImageLoad() && getStatus() != STATUS_UPTODATE ) {
        initLayout( false, false );
      }
    }
  }

  /**
   * @return preferred size for the axis
   *
   */
  @Override
  public float getPreferredSpan( int axis ) {
    // Rebuild and layout run first so span matches the current document; before any layout the
    // outer size is returned. Values are truncated to int.
    checkReBuild();
    checkLayout();

    if( axis == X_AXIS ) {
      return span != null ? (int)span.getMaxX() : getOuterWidth();
    }
    return span != null ? (int)span.getMaxY() : getOuterHeight();
  }

  @Override
  public float getMinimumSpan( int axis ) {
    checkReBuild();
    checkLayout();

    if( axis == X_AXIS ) {
      // Before a layout, the container's horizontal insets are subtracted from super's minimum,
      // e.g. 200 minus insets 3 and 3 gives 194; once laid out, the width is span's maximum X less
      // 2.
      int diff = 0;
      JEditorPane textContainer = renderContext.getTextContainer();
      if( textContainer != null ) {

        Insets insets = textContainer.getInsets();
        if( insets != null ) {
          diff += insets.left + textContainer.getInsets().right;
        }
      }
      return (float)( span != null ? span.getMaxX() - 2 : super.getMinimumSpan( axis ) - diff );
    }
    return (float)( span != null ? span.getMaxY() : getOuterHeight() );
  }

  /**
   * Updates font metrics for the target device, relayouts on a relevant font change, paints the
   * content into a page rectangle with adjusted hints and clip, restores the graphics state, then
   * draws the overlay painters.
   */
  @Override
  public void paint( Graphics g, Shape allocation ) {
    if( g instanceof Graphics2D ) {
      final Graphics2D graphics2D = (Graphics2D)g;
      renderContext.updateTargetDevice(graphics2D.getDeviceConfiguration().getDevice());
      FontRenderContext newFrc = graphics2D.getFontRenderContext();
      // A default anti-alias hint is replaced by the render context's hint before comparing, so
      // only a real change in rendering leads to relayout.
      if( newFrc.getAntiAliasingHint() == RenderingHints.VALUE_TEXT_ANTIALIAS_DEFAULT ) {
        newFrc = new FontRenderContext( newFrc.getTransform(), renderContext
            .getTextAntiAliasHint( true ), newFrc.getFractionalMetricsHint() );
      }
      if( !renderContext.getFontRenderContext().equals( newFrc ) ) {
        // Only changes that affect font sizes matter; then every view is reset to
        // STATUS_REQ_PRELAYOUT and, if pre-layout had run, the tree is laid out again with
        // pre-layout.
        if( ViewUtils.isFRCChangeRelevantToFontSizes( renderContext.getFontRenderContext(), newFrc ) ) {
          renderContext.setFontRenderContext( newFrc );
          if( initiated ) {
            resetAllStatus( this );
            initiated = false;
            layouted = false;
            initLayout( true, false );
          }
        }
      }
    }
    // Only overlays are drawn until a layout has completed.
    if( layouted ) {
      checkLayout();
      Object previousRenderHint = null;
      Object previousInterpolationHint = null;
      if ( g instanceof Graphics2D ) {
        // The previous hints are saved so they can be restored after painting with the render
        // context's anti-alias hint and bicubic interpolation.
        previousRenderHint = ( (Graphics2D)g ).getRenderingHint( RenderingHints.KEY_TEXT_ANTIALIASING );
        previousInterpolationHint = ( (Graphics2D)g ).getRenderingHint( RenderingHints.KEY_INTERPOLATION );
        ( (Graphics2D)g ).setRenderingHint( RenderingHints.KEY_TEXT_ANTIALIASING, renderContext.getFontRenderContext().getAntiAliasingHint() );
        ( (Graphics2D)g ).setRenderingHint( RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC );
      }
      Rectangle bounds = allocation.getBounds();
      Rectangle clip = g.getClip() != null ? g.getClip().getBounds() : bounds;
      Rectangle visbileRect = getVisibleRect();
      if( visbileRect != null ) {
        allocation = visbileRect;
      }
      boolean clipSet = false;
      // A clip reaching beyond the allocation is narrowed to their intersection and restored
      // afterwards.
      if( !bounds.contains( clip ) ) {
        g.setClip( clip.intersection( bounds ) );
        clipSet = true;
      }

      // The page covers at least the content size and reaches the right and bottom edges of the
      // visible area; for example, outer width 600 and a visible rectangle at x 0 that is 800 wide
      // give 800.
      int width = Math.max( getOuterWidth(), allocation.getBounds().width + allocation.getBounds().x );
      int height = Math.max( getOuterHeight(), allocation.getBounds().height + allocation.getBounds().y );
      Rectangle pageAlloc = new Rectangle( containerInsets.left, containerInsets.top, width, height );

      CssDocument doc = getCssDocument();
      int initalRevision = doc.getRevision();
      int initalSite = doc.getSiteCount();
      try {
        super.paint( g, pageAlloc );
      } catch( Exception e ) {
        checkPublishException( e );
        // A document change during painting, or an InetHtmlEditorKit, leads to container
        // invalidation; other failures are only logged.
        if( initalRevision != doc.getRevision() || initalSite != doc.getSiteCount() || renderContext.getTextContainerKit() instanceof InetHtmlEditorKit ) {
          getContainer().invalidate();
        } else {
          if( Logger.doesLog( 1 ) ) {
            Logger.error( e );
          }
        }
      }
      if( clipSet ) {
        g.setClip( clip );
      }

      // The anti-alias hint is restored only when it differs from the render context's current
      // hint.
      if( previousRenderHint != null && previousRenderHint != renderContext.getTextAntiAliasHint() ) {
        ((Graphics2D)g).setRenderingHint( RenderingHints.KEY_TEXT_ANTIALIASING, previousRenderHint );
      }
      if( previousInterpolationHint != null ) {
        ((Graphics2D)g).setRenderingHint( RenderingHints.KEY_INTERPOLATION, previousInterpolationHint );
      }
    }
    // Overlays are painted last, on top of the content, even before a layout.
    if( overlayPainters != null ) {
      for( int i = 0; i < overlayPainters.size(); i++ ) {
        overlayPainters.get( i ).paint( g );
      }
    }
  }

  /**
   * The current outer size is saved first, so the following initLayout detects size changes caused
   * by this update.
   */
  @Override
  public void changedUpdate( DocumentEvent e, Shape a, ViewFactory f ) {
    int start = ViewUtils.getOffset( e );
    int length = ViewUtils.getLength( e );
    if( Logger.doesLog( 4 ) ) {
      Logger.debug( "HtmlRootView:changedUpdate(" + start + ":" + length + ")" );
    }
    oldHeight = getOuterHeight();
    oldWidth = getOuterWidth();
    // A change that spans the whole document and touches the root element gets a full rebuild
    // instead of an incremental update; a failed incremental update also falls back to a rebuild.
    if( start == 0 && length >= getDocument().getLength() && e.getChange( getElement() ) != null ) {
      mustRebuild = true;
      checkReBuild();
    } else {
      try {
        synchronized( update_sync_lock ) {
          super.changedUpdate( e, a, f );
        }
        initLayout( false, false );
      } catch( Exception ex ) {
        mustRebuild = true;
        checkReBuild();
      }
    }
    Container container = getContainer();
    if( container != null ) {
      container.repaint();
    }
    // Repaint and caret refresh happen on every path.
    updateCaret = true;
  }

  @Override
  public void insertUpdate( DocumentEvent e, Shape a, ViewFactory f ) {
    if( Logger.doesLog( 4 ) ) {
      Logger.debug( "HtmlRootView:insertUpdate" );
    }
    oldHeight = getOuterHeight();
    oldWidth = getOuterWidth();
    try {
      synchronized( update_sync_lock ) {
        // When the root element itself changed, its properties are read again before the children
        // are updated, and afterwards a missing or transparent background is taken from the first
        // child.
        if( e.getChange( getElement() ) != null ) {
          setPropertiesFromAttributes( false );
        }
        super.insertUpdate( e, a, f );
        if( e.getChange( getElement() ) != null &&
            ( getBackgroundValue() == null || getBackgroundValue().toString().equals( "transparent" ) ) && getViewCount() > 0 ) {
          BoxView body = (BoxView)getView( 0 );
          setBackgroundValue( body.getBackgroundValue() );
        }
      }
      initLayout( false, false );
    } catch( Exception ex ) {
      if( Logger.doesLog( 1 ) ) {
        Logger.error( ex );
      }
      mustRebuild = true;
      checkReBuild();
    }
    Container container = getContainer();
    if( container != null ) {
      container.repaint();
    }
    updateCaret = true;
  }

  @Override
  public void removeUpdate( DocumentEvent e, Shape a, ViewFactory f ) {
    if( Logger.doesLog( 4 ) ) {
      Logger.debug( "HtmlRootView:removeUpdate" );
    }
    oldHeight = getOuterHeight();
    oldWidth = getOuterWidth();
    try {
      synchronized( update_sync_lock ) {
        super.removeUpdate( e, a, f );
      }
      initLayout( false, false );
    } catch( Exception ex ) {
      if( Logger.doesLog( 1 ) ) {
        Logger.error( "Exception while updating views:" );
      }
      // The stack trace goes to standard error regardless of the log level.
      ex.printStackTrace( System.err );
      mustRebuild = true;
      checkReBuild();
    }
    Container container = getContainer();
    if( container != null ) {
      container.repaint();
    }
    updateCaret = true;
  }

  /**
   * Any failure maps to offset 0 with a warning.
   */
  @Override
  public int viewToModel( float x, float y, Shape a, Position.Bias[] biasReturn ) {
    try {
      return super.viewToModel( x, y, a, biasReturn );
    } catch( Exception e ) {
      if( Logger.doesLog( 2 ) ) {
        Logger.warning( "HtmlRootView.viewToModel:" + e.getMessage() );
      }
      return 0;
    }
  }

  /**
   * Caret shapes go through the cached lookup in nativeModelToView.
   */
  @Override
  public Shape modelToView( int pos, Shape a, Position.Bias b ) throws BadLocationException {
    return nativeModelToView( pos, a, b );
  }

  /**
   * Converts the given model position to the best rectangular view of the positions
   * surrounding characters.
   *
   * @param pos
   *          Position in the data model
   * @param a
   *          Allocation of this view
   * @param b
   *          Bias representing way to position in display
   * @return Found rectangle
   * @throws BadLocationException
   *           if pos is invalid
   */
  public final Shape nativeModelToView( int pos, Shape a, Position.Bias b ) throws BadLocationException {
    // The document read lock is held for the whole lookup and released in finally. A cached shape
    // is reused when position and bias match and updateCaret is not set; the cache key is the
    // requested position, even when the shape came from a neighbouring position.
    try {
      ( (AbstractDocument)getDocument() ).readLock();
      // The search direction follows the caret move: a position after the previous one searches
      // forward.
      boolean isForward = pos > lastCursorPos;
      if( lastCursorPos != pos || lastCursorBias != b || updateCaret || lastCursor == null ) {
        updateCaret = false;
        Rectangle rect = a.getBounds();
        lastCursorPos = pos;
        lastCursorBias = b;
        boolean turnDone = false;
        // try to find position
        do {
          // Positions without a shape are skipped in the search direction. At the document end the
          // search turns once and walks back from there, and at position 1 it turns once and walks
          // forward; reaching a second limit returns the allocation a. Example: with a previous
          // position of 10, a request for 11 that has no shape tries 12, 13 and so on.
          lastCursor = super.modelToView( pos, rect, b );
          if( lastCursor == null ) {
            if( isForward ) {
              pos++;
              if( pos > getDocument().getLength() ) {
                if( turnDone ) {
                  if( lastCursor == null ) {
                    if( Logger.doesLog( 4 ) ) {
                      Logger.debug( "modelToView " + pos + " # " + a + " # " + b + " FAILED" );
                    }
                    return a;
                  }
                  return lastCursor;
                }
                pos--;
                isForward = false;
                turnDone = true;
              }
            } else {
              pos--;
              if( pos <= 1 ) {
                if( turnDone ) {
                  if( lastCursor == null ) {
                    if( Logger.doesLog( 4 ) ) {
                      Logger.debug( "modelToView " + pos + " # " + a + " # " + b + " FAILED" );
                    }
                    return a;
                  }
                  return lastCursor;
                }
                pos++;
                isForward = true;
                turnDone = true;
              }
            }
          }
        } while( lastCursor == null && pos > 1 && pos <= getDocument().getLength() );
      }
      // Also reached when pos starts outside 2..length; the allocation is then returned as the
      // caret shape.
      if( lastCursor == null ) {
        if( Logger.doesLog( 4 ) ) {
          Logger.debug( "modelToView " + pos + " # " + a + " # " + b + " FAILED" );
        }
        return a;
      }
      return lastCursor;
    } finally {
      ( (AbstractDocument)getDocument() ).readUnlock();
    }
  }

  /**
   * Moves the caret visually: vertical moves keep the caret's x position, and horizontal moves
   * skip positions that are not valid edit positions or have no shape.
   */
  @Override
  public int getNextVisualPositionFrom( int pos, Position.Bias b, Shape a, int direction, Position.Bias[] biasRet )
      throws BadLocationException {
    switch( direction ) {
      case SwingConstants.NORTH:
      case SwingConstants.SOUTH:
        // The x of the current caret is used to pick the closest position in the row above or
        // below.
        JTextComponent textComp = (JTextComponent)getContainer();
        // Without a caret position or container, NORTH goes to the last offset and SOUTH to the
        // start offset.
        if( pos != -1 && textComp != null ) {
          Shape loc = nativeModelToView( pos, a, b );
          int x = ( loc == null ? 0 : loc.getBounds().x );
          int newPos = getPositionAboveBelow( textComp, pos, x, direction == SwingConstants.NORTH );
          // A result at or past the document end is moved one step east by super.
          if( newPos >= getDocument().getLength() ) {
            newPos = super.getNextVisualPositionFrom( newPos, b, a, SwingConstants.EAST, biasRet );
          }
          if( ElementUtils.isValidEditPosition( newPos, getDocument() ) ) {
            return newPos;
          }
          
          pos = newPos;
          // If that position is not a valid edit position, the method continues from it as a
          // horizontal move: EAST for NORTH, WEST for SOUTH.
          direction = direction == SwingConstants.NORTH ? SwingConstants.EAST : SwingConstants.WEST;
          break;
        }
        // default handling
        return direction == SwingConstants.NORTH ? Math.max( 0, getEndOffset() - 1 ) : getStartOffset();
      case SwingConstants.EAST:
      case SwingConstants.WEST:
        break;
      default:
        return super.getNextVisualPositionFrom( pos, b, a, direction, biasRet );
    }

    // Steps until a valid edit position is reached, reversing direction at offset 0 or at the
    // document end; this takes at most 100000 extra steps.
    int newPos = super.getNextVisualPositionFrom( pos, b, a, direction, biasRet );
    int blockCounter = 0;
    while( !ElementUtils.isValidEditPosition( newPos, getDocument() ) ) {
      if( newPos == 0 || newPos >= getDocument().getLength() ) {
        direction = direction == SwingConstants.EAST ? SwingConstants.WEST : SwingConstants.EAST;
      }

      if( blockCounter++ >= 100000 ) {
        break;
      }
      newPos = super.getNextVisualPositionFrom( newPos, b, a, direction, biasRet );
    }

    // Positions without a shape are then stepped over until one has a shape, the position stops
    // changing, or it leaves 0..length-1; a position beyond the document end returns pos
    // unchanged.
    Shape s = super.modelToView( newPos, a, Position.Bias.Forward );

    // the found position is behind the end of the document
    if( newPos > getDocument().getLength() ) {
      return pos;
    }

    int lastPos = newPos - 1;
    blockCounter = 0;
    while( s == null && newPos >= 0 && newPos < getDocument().getLength() && lastPos != newPos ) {
      lastPos = newPos;
      newPos = super.getNextVisualPositionFrom( newPos, b, a, direction, biasRet );
      s = super.modelToView( newPos, new Rectangle( 0, 0, 0, 0 ), Position.Bias.Forward );

      if( blockCounter++ >= 100000 ) {
        break;
      }
    }
    return newPos;
  }

  /**
   * Finds the offset in the neighbouring row whose caret x is closest to x, or returns -1 when
   * there is no such row or it has no shape.
   */
  private final int getPositionAboveBelow( JTextComponent textComp, int offs, int x, boolean above ) throws BadLocationException {
    final int length = textComp.getDocument().getLength();
    int blockCounter = 0;

    int diff = above ? -1 : 1;

    // The row boundary from BeginEndLineAction.getRowBeginEnd, plus one step, lands in the row
    // above or below.
    offs = BeginEndLineAction.getRowBeginEnd( textComp, offs, above ) + diff;
    if( offs < 0 ) {
      return -1;
    }

    // find the good position
    int bestSpan = Integer.MAX_VALUE;
    // Invalid edit positions are skipped in the same direction, within 0..length.
    while( !ElementUtils.isValidEditPosition( offs, getDocument() ) && offs > 0 && offs < length ) {
      offs += diff;
    }

    Rectangle r = textComp.modelToView( offs );
    if( r == null ) {
      return -1;
    }
    int y1, y2;
    y1 = r.y; // first y-coordinate of that new line
    y2 = y1 + r.height; // second y-coordinate of that new line
    // Walks along the row while rectangles overlap its vertical band y1..y2, or while positions
    // inside the document have no shape; once the distance to x grows, the previous offset was the
    // closest. Example: x 50 and carets at 30, 45 and 60 give distances 20, 5 and 10, so the
    // offset at 45 is returned.
    do {
      int span = Math.abs( x - ( r != null ? r.x : 0 ) );
      if( span > bestSpan ) {
        return offs - diff;
      }
      bestSpan = span;

      if( above ) {
        offs--;
      } else {
        offs++;
      }

      r = ( offs <= length && offs >= 0 ? textComp.modelToView( offs ) : null );

    } while( blockCounter++ < 100000 && ( ( r != null && y2 > r.y && y1 < r.y + r.height ) || ( r == null && offs <= length && offs >= 0 ) ) );

    // After leaving the row, or after 100000 steps, the last offset examined before the final step
    // is returned.
    return offs - diff;
  }

  @Override
  public HtmlRootView getHTMLRoot() {
    return this;
  }

  /**
   * If this value is set to <code>true</code> all internal exceptions are rethrown as
   * {@link RuntimeException}. This is fine for test cases. By default this value is
   * false.
   *
   * @param throwAsRuntime
   *          can set to true for test cases.
   */
  public void setPublishExceptions( boolean throwAsRuntime ) {
    this.throwAsRuntime = throwAsRuntime;
  }

  /**
   * Both settings are only stored in the render context; paint reads the anti-alias hint from it.
   */
  public void setAntiAlias( boolean calculateAntiAlias ) {
    renderContext.setTextAntiAlias( calculateAntiAlias );
  }

  public void setFraction( boolean useFractional ) {
    renderContext.setFraction( useFractional );
  }

  /**
   * Assumes the document is a CssDocument; any other document fails the cast.
   */
  private CssDocument getCssDocument() {
    return (CssDocument)getDocument();
  }

  @Override
  public RenderContext getRenderContext() {
    return renderContext;
  }

  /**
   * This method is called to block the painting thread until the whole content is layouted.
   * It waits at most about ten seconds.
   */
  public void blockOnLayoutRunning() {
    // The layout thread itself never waits, since it would wait for itself; other threads poll
    // every 10 ms and stop on interrupt.
    if( layoutThread != Thread.currentThread() ) {
      if( layoutRunning ) {
        int timeout = 1000;
        while( layoutRunning && timeout > 0 ) {
          timeout--;
          try {
            Thread.sleep( 10 );
          } catch( InterruptedException e ) {
            return;
          }
        }
      }
    }
  }

  @Override
  public boolean isPositionRoot() {
    return true;
  }

  /**
   * Equal painters are added only once.
   */
  public void addOverlayPainter( EditPainter painter ) {
    if( overlayPainters == null ) {
      overlayPainters = new ArrayList<EditPainter>();
    }
    if( !overlayPainters.contains( painter ) ) {
      overlayPainters.add( painter );
    }
  }

  public void removeOverlayPainter( EditPainter painter ) {
    // Removing a painter that is not in the list does nothing, and the list is kept once created.
    if( overlayPainters != null && overlayPainters.contains( painter ) ) {
      overlayPainters.remove( painter );
    }
  }
}
