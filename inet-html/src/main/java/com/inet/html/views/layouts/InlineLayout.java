package com.inet.html.views.layouts;

import com.inet.html.InetHtmlFactory;
import com.inet.html.css.HTML;
import com.inet.html.css.StyleResolver;
import com.inet.html.finder.AttributeFinder;
import com.inet.html.parser.converter.Direction;
import com.inet.html.parser.converter.LengthUnit;
import com.inet.html.parser.converter.ListPositionValue;
import com.inet.html.parser.converter.Overflow;
import com.inet.html.parser.converter.UnicodeBidi;
import com.inet.html.parser.converter.VerticalAlign;
import com.inet.html.parser.converter.VisibilityValue;
import com.inet.html.parser.converter.WhiteSpace;
import com.inet.html.utils.CSSRules;
import com.inet.html.utils.DOMUtils;
import com.inet.html.utils.ElementUtils;
import com.inet.html.utils.Logger;
import com.inet.html.utils.ViewUtils;
import com.inet.html.views.BlockView;
import com.inet.html.views.BoxPainter;
import com.inet.html.views.BoxView;
import com.inet.html.views.ContentView;
import com.inet.html.views.HtmlRootView;
import com.inet.html.views.RenderContext;
import com.inet.html.views.VariableSpaceView;
import com.inet.html.views.ViewPositionInfo;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.font.NumericShaper;
import java.awt.font.TextAttribute;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.text.AttributedCharacterIterator;
import java.text.Bidi;
import java.text.BreakIterator;
import java.text.CharacterIterator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.Position;
import javax.swing.text.Segment;
import javax.swing.text.StyleConstants;
import javax.swing.text.View;

/**
 * Layout for inline content. It arranges the inline child views of a block in lines.
 */
public class InlineLayout extends Layout
{

  /**
   * if the attribute line-height is not set use in general the 1.15 for this factor
   */
  private static final double DEFAULT_LINE_HEIGHT = 1.15;

  private static final char[] BREAK_CHARS = new char[]{ '#', '&', '/', '@', '\\' };

  private static final char SPACE = ' ';

  private static final char NBSP = '\u00A0';

  /**
   * the base line for all inline elements on the current line
   */
  private int preferredBaseline;

  /**
   * the view whose layout and sizes are represented by this layout
   */
  private BlockView blockView;

  /* if the flag is set once all subviews are split into words to enable
   * line wrapping and bidirectional text.
   */
  private boolean reflowed = false;

  private boolean hasMarker = false;

  /**
   * Height of the content when the children are layouted. This size doesn't allow own height settings.
   */
  private int contentHeight;

  /**
   * this is an holder for return values of function getSpan
   */
  private Rectangle span = new Rectangle();

  private LevelList bidiList;

  private int lastSyncLen = -1;

  private boolean rtl;

  private boolean canWrapOnOverflow;

  private boolean isPre;

  private int listPos = ListPositionValue.OUTSIDE;

  /**
   * Creates a new inline layout for the given block view.
   */
  public InlineLayout( BlockView b )
  {
    super( b );

    blockView = b;

    int whiteSpace = b.getWhiteSpace();
    // Only normal, auto-wrap, pre-line and pre-wrap allow wrapping; pre and pre-wrap keep whitespace.
    canWrapOnOverflow = whiteSpace == WhiteSpace.NORMAL || whiteSpace == WhiteSpace.AUTOWRAP || whiteSpace == WhiteSpace.PRELINE || whiteSpace == WhiteSpace.PREWRAP;
    isPre = whiteSpace == WhiteSpace.PRE || whiteSpace == WhiteSpace.PREWRAP;

    hasMarker = b.isListItemWithMarker();
    if( hasMarker )
    {
      ListPositionValue listPosValue = StyleResolver.getAttributeValue( b.getElement(), AttributeFinder.LIST_STYLE_POSITION );
      if( listPosValue != null )
      {
        listPos = listPosValue.getType();
      }
    }

    childPositions = new ArrayList<Layout.PositionInfo>( b.getViewCount() );
  }

  @Override
  protected void calculateCollapsedMargins()
  {
    // floating views do not collapse their margins
    if( view.isFloating() )
    {
      return;
    }

    View parent = view.getParent();
    Insets margins = blockView.getMargins();
    // Only a block-layouted box parent that is not the root collapses margins. The first or last
    // child loses its top or bottom margin when the parent has no inset there.
    if( parent != null && parent instanceof BoxView && ! ( parent instanceof HtmlRootView ) )
    {
      BoxView boxParent = (BoxView)parent;
      if( parent instanceof ILayouted )
      {
        Layout layout = ( (ILayouted)parent ).getLayout();
        if( layout instanceof BlockLayout )
        {
          //check if parent has borders...
          if( boxParent.getTopInset() == 0 )
          {
            //... if not check if current view is the first child of the parent
            if( getChild( boxParent, true ) == view )
            {
              margins.top = 0;
            }
          }
          if( boxParent.getBottomInset() == 0 )
          {
            if( getChild( boxParent, false ) == view )
            {
              margins.bottom = 0;
            }
          }
        }
      }
    }
  }

  /**
   * Places the children in lines and computes the height of the view. The width must be computed before this method.
   * @param hard passed to the layout of the children
   * @return the span of the view and its children
   */
  @Override
  public Rectangle layout( boolean hard )
  {
    // Min and max width are applied before placing children, because the line ends depend on the
    // width.
    Dimension size = applyMinMaxValue( true, width, 0 );
    if( size != null )
    {
      width = size.width;
    }
    Point reference = blockView.getLeftUpperCorner( view );
    span.setBounds( 0, 0, width, 0 );
    Rectangle bounds = new Rectangle( reference.x, reference.y, width, 0 );
    Rectangle minRequired = new Rectangle();
    StackManager posManager = blockView.getPositionManager( false );
    int n = view.getViewCount();

    StackManager.LineSpaceInfo line = null;
    int startOffset = 0;
    /* The current x in pixels */
    int currentX = 0;
    int currentY = 0;
    /* The maximal inline element height in line in pixels */
    int currentLineHeight = 0;
    int currentLineEnd = width;
    preferredBaseline = 0;
    contentHeight = 0;
    setPreferredHeight( 0 );

    childPositions.clear();

    /* A <br> has been occurred */
    boolean prevWasBR = false;
    int breakMode = blockView.getRenderContext().getBreakMode();

    /*
     * firstInLine is the first child to use in justification, centring etc.
     * firstInTabBlock is the first child to use in justify
     */
    int firstInLine = 0;
    int firstInTabBlock = 0;
    ViewIterator iterator = new ViewIterator();
    boolean isNotImpliedOnBodyLevel = view.getAttributes().getAttribute( StyleConstants.NameAttribute ) != HTML.Tag.IMPLIED
        || view.getParent() == null
        || view.getParent().getAttributes().getAttribute( StyleConstants.NameAttribute ) != HTML.Tag.BODY;

    // A CSS height replaces the computed height at the end. Integer.MIN_VALUE means no CSS height.
    int cssHeight = adjustHeight();
    if( cssHeight != Integer.MIN_VALUE )
    {
      setCurrentHeight( cssHeight );
    }

    // The marker child at index 0 is placed by placeOutsideMarker and left out of the line flow. A
    // block holding only the marker keeps it in the flow.
    if( hasMarker && listPos == ListPositionValue.OUTSIDE && n != 1 )
    {
      startOffset = 1;
      firstInLine = 1;
      iterator.step();
    }
    boolean firstPositioningPassed = false;

    for( int j = 0; j < n; j++ )
    {
      View v = view.getView( j );
      if( v instanceof VariableSpaceView )
      {
        VariableSpaceView spaceView = (VariableSpaceView)v;
        spaceView.setWidth( -1 );
      }
    }

    /* the first view after the current segment */
    View nextUpdate = null;
    SegmentInfo requiredBox = null;
    boolean breakRequiredByWordSplit = false;
    boolean requireBreakForNextElement = false;
    boolean breakAllowedBySegment = false;
    while( iterator.hasNext() )
    {
      BoxView currentView = iterator.peek();
      breakRequiredByWordSplit = false;
      // Views inside the current segment reuse its size. A break here is only allowed at the first
      // view of a segment.
      if( nextUpdate != null && currentView != nextUpdate )
      {
        if( requireBreakForNextElement )
        {
          requireBreakForNextElement = false;
          breakRequiredByWordSplit = true;
        }
        else
        {
          breakRequiredByWordSplit = false;
        }
        breakAllowedBySegment = false;
      }
      else
      {
        requiredBox = getSegmentSize( iterator, false );
        nextUpdate = requiredBox.next;
        breakAllowedBySegment = true;
        if( requireBreakForNextElement )
        {
          requireBreakForNextElement = false;
          breakRequiredByWordSplit = true;
        }
        else
        {
          breakRequiredByWordSplit = false;
        }
      }

      if( currentView == null || requiredBox == null )
      {
        iterator.step();
        continue;
      }

      // A breakable space at a line start is dropped when a float follows, so the float is not
      // pushed aside.
      if( ( prevWasBR || !firstPositioningPassed ) && currentView instanceof VariableSpaceView )
      {
        VariableSpaceView varSpace = (VariableSpaceView)currentView;
        if( !varSpace.isBreak() && varSpace.isBreakable() && !varSpace.isFixed() )
        {
          // this code removes breakable spaces in front of floating elements at a line start
          BoxView next = getNextVisibleView( iterator );
          if( next != null && next.isFloating() )
          {
            iterator.step();
            continue;
          }
        }
      }

      iterator.step();

      Element currentElement = currentView.getElement();

      Layout.PositionInfo currentPos = new Layout.PositionInfo( currentView );
      int flowIndex = childPositions.size();
      // Absolutely positioned views take no line space and are handed to the position manager.
      if( currentView.isAbsolutePositioned() )
      {
        posManager = blockView.getPositionManager( true );
        if( posManager != null )
        {
          posManager.addView( currentView, 0, currentY );
          continue;
        }
      }

      // configure the current view
      currentView.performLayoutWidth();
      currentView.performLayout( hard );

      /*
       * views outside of the flow are handed to the position manager. A left float
       * moves the views of the current line to the right, every float reduces the line end.
       */
      if( !currentView.isInFlow() )
      {
        posManager = blockView.getPositionManager( true );
        if( posManager != null )
        {
          StackManager.FloatChange change = posManager.addView( currentView, currentX, currentY );
          if( change != null )
          {
            // A left float moves every view already on this line, and the x position, to the
            // right.
            if( change.isLeft() )
            {
              for( int i = firstInLine; i < childPositions.size(); i++ )
              {
                PositionInfo child = childPositions.get( i );
                child.x += change.getOffsetChange();
              }
              currentX += change.getOffsetChange();
            }
            // Every float makes the line shorter.
            currentLineEnd -= change.getOffsetChange();
          }
          continue;
        }
      }

      currentPos.width = currentView.getOuterWidth();
      if( CSSRules.isBlock( currentView ) )
      {
        if( posManager == null )
        {
          posManager = blockView.getPositionManager( false );
        }
      }

      Insets margins = currentView.getMargins();
      int marginTopBottom = margins.top + margins.bottom;
      int viewWidth = currentView.getOuterWidth() + margins.left + margins.right;
      int viewHeight = currentView.getOuterHeight() + marginTopBottom;

      // set the baseline PositionInfo(View)
      currentPos.baseline = (short)( currentView.getPreferredSpan( View.Y_AXIS ) + marginTopBottom );
      int originalViewHeight = viewHeight;
      if( currentView instanceof ContentView )
      {
        /*
         * We're in a paragraph, get the line height of the view
         * and adjust maxHeight accordingly for later in order 
         * to define preferredBaseline
         */
        viewHeight = ( (ContentView)currentView ).getLineHeight() > 0 ? ( (ContentView)currentView ).getLineHeight()
            : Math.max( viewHeight, (int)Math.round( DEFAULT_LINE_HEIGHT * currentView.getFontSize() ) );
      }

      // correct the position for smaller inner text
      int lineHeightOffset = ( viewHeight - originalViewHeight ) / 2;
      int baseline = currentPos.baseline + lineHeightOffset;

      // the currentLineHeight is the top area above the baseline, the view can be larger as the line ...
      viewHeight = Math.max( currentLineHeight - preferredBaseline, viewHeight - baseline )
          + Math.max( baseline, preferredBaseline );

      int textIndent = 0;
      if( !firstPositioningPassed )
      {
        textIndent = blockView.getTextIndent();

        /*
         * The first line is placed next to the floating elements, which requires the size of the first segment.
         */
        if( posManager != null )
        {
          // The first line is placed next to floats. The space found must hold the whole first
          // segment.
          posManager.notifyNewLine( currentY );

          minRequired.width = requiredBox.width;
          minRequired.height = requiredBox.height;
          Rectangle localBounds = bounds;
          if( textIndent != 0 )
          {
            // indent of the first line
            localBounds = (Rectangle)bounds.clone();
            localBounds.x += textIndent;
            localBounds.width -= textIndent;
          }
          line = posManager.findLineSpace( minRequired, localBounds, currentView.getClear(), view.getJustification() );
          currentX = line.getX() - reference.x;
          currentY = line.getY() - reference.y;
          currentLineEnd = line.getMaxWidth() + currentX;
          preferredBaseline = 0;
        }
        else
        {
          currentX += textIndent;
        }

        if( hasMarker && listPos == ListPositionValue.OUTSIDE )
        {
          currentLineHeight = placeOutsideMarker( hard, currentX, currentY, currentLineHeight, lineHeightOffset, baseline );
          flowIndex++;
        }

        firstPositioningPassed = true;
      }

      boolean isLineBreak = currentView.isBreak();
      if( isLineBreak )
      {
        prevWasBR = true;

        /*
         * A break which is followed only by the CR marker doesn't start a new line.
         */
        BoxView next = iterator.peek();
        // A break followed only by the CR marker ends the block without an extra empty line.
        if( next != null && iterator.getRemainingCount() == 1 && next instanceof VariableSpaceView && ( (VariableSpaceView)next ).isCRmarker() )
        {
          isLineBreak = false;
          prevWasBR = false;
        }
      }

      // A space only allows a break if it starts a longer segment. Breaks also need wrapping
      // enabled and a segment start.
      boolean breakAllowed = ( !currentPos.isVarSpace || requiredBox.segmentLen > 1 ) && canWrapOnOverflow;
      breakAllowed = breakAllowed && breakAllowedBySegment;

      /**
       * for CJK the break can be done between the characters
       */
      boolean cjkBreak = currentView instanceof ContentView && ( (ContentView)currentView ).getCJKType() == ContentView.CJK_TYPE_CHARACTER;

      boolean isCR = ElementUtils.isEndMarker( currentElement );
      breakAllowed = breakAllowed && !isCR;

      if( breakMode != RenderContext.BREAK_MODE_OVERFLOW || cjkBreak )
      {
        if( breakAllowed && cjkBreak )
        {
          if( breakMode == RenderContext.BREAK_MODE_WORDBREAKINLINE )
          {
            // break should be done if possible or if the word doesn't fit on the next line
            breakAllowed = breakAllowed & ( breakRequiredByWordSplit || requiredBox.width <= currentLineEnd );
          }
          else
          {
            // breaking on word base only...
            breakAllowed = breakAllowed & breakRequiredByWordSplit;
          }
        }
        else
        {
          breakAllowed = breakAllowed | breakRequiredByWordSplit;
          /*
           * a single character which doesn't fit on the line forces a break
           */
          breakAllowed = breakAllowed | ( !currentPos.isVarSpace && currentX + viewWidth > currentLineEnd && currentX > 0
              && currentView.getEndOffset() - currentView.getStartOffset() == 1 );
        }
      }
      /*
       * a break is required if the segment doesn't fit in the line width or in the free height next to floats
       */
      boolean linebreak = breakAllowed && currentX + requiredBox.width > currentLineEnd && currentX > 0;
      // A break also happens when the space next to floats is not tall enough for the segment.
      linebreak = linebreak || ( breakAllowed && line != null && line.getMaxHeightOnMaxWidth() < requiredBox.height );

      if( linebreak || isLineBreak )
      {
        // we need a new row for the text
        // update the maximum line width we've seen so far
        span.width = Math.max( span.width, currentX );

        // a view with children is placed on the current line before the break
        if( currentView.getViewCount() > 0 )
        {
          isLineBreak = true;
        }

        if( isLineBreak )
        {
          prevWasBR = false;
          if( addChild( currentPos ) )
          {
            flowIndex++;
          }

          // set the current views placement in the paragraph
          currentLineHeight = Math.max( currentLineHeight, viewHeight );
          currentPos.x = currentX;
          currentPos.y = currentY;
          currentPos.vAlign = (byte)currentView.getAlignment( View.Y_AXIS );
          preferredBaseline = Math.max( preferredBaseline, baseline );
        }

        // The first line sets the block baseline. startOffset is 1 when an outside marker is
        // skipped.
        if( firstInLine == startOffset )
        {
          view.setFirstLineBaseLine( (short)preferredBaseline );
        }

        flowIndex = justification( firstInLine, firstInTabBlock, flowIndex, currentLineEnd, currentX, isLineBreak, isPre );

        // For the first line the marker at index 0 is aligned too.
        verticalAlign( firstInLine == startOffset ? 0 : firstInLine, flowIndex, childPositions );
        firstInLine = flowIndex;
        firstInTabBlock = flowIndex;
        currentX = textIndent;
        currentY += currentLineHeight;
        if( isLineBreak )
        {
          requiredBox = getSegmentSize( iterator, false );
          nextUpdate = requiredBox.next;
        }
        if( posManager != null )
        {
          posManager.notifyNewLine( currentY );
          minRequired.width = requiredBox.width;
          minRequired.height = requiredBox.height;
          bounds.y = currentY + reference.y;
          line = posManager.findLineSpace( minRequired, bounds, currentView.getClear(), view.getJustification() );
          currentX = line.getX() - reference.x;
          currentY = line.getY() - reference.y;
          currentLineEnd = line.getMaxWidth() + currentX;
        }

        viewHeight = originalViewHeight;
        currentLineHeight = 0;
        preferredBaseline = 0;

        // The view that did not fit is pushed back and placed first on the new line.
        if( !isLineBreak )
        {
          // the view is placed on the new line
          iterator.push( currentView );
        }
        continue;
      }

      if( !isLineBreak )
      {
        if( prevWasBR )
        {
          // adjust X after line break changing
          int index = childPositions.size() - 1;
          // After a break the next view starts at the x where the break was placed.
          currentX = childPositions.get( index ).x;
        }
        prevWasBR = false;
      }

      if( currentX + viewWidth > currentLineEnd )
      {
        // Only text views longer than one character, or CJK text, are split inside. Overflow hidden
        // prevents splitting.
        if( view.getOverflow() != Overflow.HIDDEN
            && ( breakMode != RenderContext.BREAK_MODE_OVERFLOW && currentView.getEndOffset() - currentView.getStartOffset() > 1 || cjkBreak ) )
        {
          // need to correct the position and width if view is breakable
          BoxView[] result = breakInline( currentView, currentLineEnd - currentX, firstInLine == flowIndex );
          if( result != null )
          {
            if( result.length == 1 )
            {
              // nothing fits, the view is placed on the next line
              if( !breakRequiredByWordSplit )
              {
                // Nothing fits, so the whole view goes to the next line, and the next loop forces
                // a break before it.
                iterator.push( result[0] );
                requireBreakForNextElement = true;
                breakRequiredByWordSplit = false;
                continue;
              }
            }
            else
            {
              currentView = result[0];
              iterator.push( result[1] );
              currentView.performLayoutWidth();
              currentView.performLayout( hard );
              currentPos.width = currentView.getOuterWidth();
              // diff is the width moved to the second fragment, taken from the segment width.
              int diff = viewWidth - result[1].getOuterWidth() - margins.left + margins.right;
              viewWidth = currentPos.width + margins.left + margins.right;
              currentPos.view = currentView;
              requiredBox.width -= diff;
              // The remainder pushed back must start a new line.
              requireBreakForNextElement = true;
            }
          }
        }
      }

      if( !addChild( currentPos ) )
      {
        // The collapsed space is not in the line, so it takes no horizontal room.
        viewWidth = 0;
      }

      currentPos.setLocation( currentX + margins.left, currentY + margins.top );
      if( currentView instanceof VariableSpaceView )
      {
        // define the width of the tab
        VariableSpaceView varSpace = (VariableSpaceView)currentView;
        if( varSpace.isTab() )
        {
          // re-align the tab stops
          viewWidth = view.getRenderContext().getTabSize( currentX, viewWidth );
          varSpace.setWidth( viewWidth );
          firstInTabBlock = flowIndex;
        }
      }
      currentX += viewWidth;

      // With collapsed empty blocks a CR never adds line height. Otherwise a CR counts only on an
      // empty line.
      if( !isCR || !getView().getRenderContext().collapseEmptyBlocks() )
      {
        if( getView().getRenderContext().collapseEmptyBlocks() )
        {
          if( !isCR )
          {
            currentLineHeight = Math.max( currentLineHeight, viewHeight );
            preferredBaseline = Math.max( preferredBaseline, baseline );
          }
        }
        else
        {
          BoxView next = iterator.peek();
          if( !isCR || next != null || isNotImpliedOnBodyLevel )
          {
            /* a CR only counts on an empty line */
            if( !isCR || currentLineHeight <= 0 )
            {
              currentLineHeight = Math.max( currentLineHeight, viewHeight );
              preferredBaseline = Math.max( preferredBaseline, baseline );
            }
          }
        }
      }
      currentPos.vAlign = (byte)currentView.getAlignment( View.Y_AXIS );

      /*
       * test if the position of view is relative and correct
       * the position.
       */
      if( currentView.getPosition() == com.inet.html.parser.converter.Position.RELATIVE )
      {
        // A relative view is drawn shifted but keeps its place in the flow. It is painted by the
        // position manager.
        offsetRelative( currentPos );
        Layout.union( span, currentPos.x, currentPos.y, currentPos.view.getOuterWidth(), currentPos.view.getOuterHeight() );
        posManager = ( (BlockView)view ).getPositionManager( true );
        if( posManager != null )
        {
          posManager.addView( currentView, currentPos.x, currentPos.y );
          currentPos.paintInFlow = false;
        }
      }
    }

    span.width = Math.max( span.width, currentX - span.x );
    if( posManager != null )
    {
      posManager.notifyNewLine( currentY + currentLineHeight );
    }

    if( !firstPositioningPassed )
    {
      if( hasMarker && listPos == ListPositionValue.OUTSIDE )
      {
        currentLineHeight = placeOutsideMarker( hard, currentX, currentY, currentLineHeight, 0, preferredBaseline );
      }
      view.setFirstLineBaseLine( (short)preferredBaseline );
    }
    else if( firstInLine == startOffset )
    {
      view.setFirstLineBaseLine( (short)preferredBaseline );
    }

    int childCount = childPositions.size();
    justification( firstInLine, firstInTabBlock, childCount, currentLineEnd, currentX, true, isPre );
    verticalAlign( firstInLine == startOffset ? 0 : firstInLine, childCount, childPositions );

    /*
     * the content height is the exact height of the content, the elementHeight
     * is the requested height.
     */
    contentHeight = currentY + currentLineHeight;
    span.height = contentHeight;
    // The span is widened by child spans that reach outside it, such as overflowing inline blocks.
    for( PositionInfo info : childPositions )
    {
      Rectangle childSpan = info.view.getSpan();
      if( childSpan == null )
      {
        // a view without span uses its bounds
        childSpan = info.getBounds();
      }
      if( childSpan.x + info.x >= span.x && childSpan.y + info.y >= span.y
          && childSpan.x + info.x + childSpan.width <= span.x + span.width
          && childSpan.y + info.y + childSpan.height <= span.y + span.height )
      {
        continue;
      }
      childSpan = childSpan.getBounds();
      childSpan.x += info.x;
      childSpan.y += info.y;
      span = span.union( childSpan );
    }

    // Inline views in the flow take the content height. Other views honour the CSS height.
    if( view.isInFlow() && !CSSRules.isBlock( view ) )
    {
      setCurrentHeight( currentY + currentLineHeight );
    }
    else
    {
      setFinalHight( cssHeight, currentY + currentLineHeight, span );
    }
    size = applyMinMaxValue( false, getCurrentWidth(), getCurrentHeight() );
    if( size != null )
    {
      setCurrentWidth( size.width );
      setCurrentHeight( size.height );
    }

    view.setSizeContent( getCurrentWidth(), getCurrentHeight() );

    return span;
  }

  /**
   * Collapses consecutive wrappable spaces. A stretchable space right after a single-character
   * stretchable space is not added, and the caller then gives it no width.
   */
  private boolean addChild( PositionInfo pos )
  {
    if( pos.isVarSpace && !pos.isFixed && childPositions.size() > 0 )
    {
      PositionInfo last = childPositions.get( childPositions.size() - 1 );
      if( last.isVarSpace && !last.isFixed && last.view.getEndOffset() - last.view.getStartOffset() == 1 )
      {
        return false;
      }
    }
    childPositions.add( pos );
    return true;
  }

  private int placeOutsideMarker( boolean hard, int currentX, int currentY, int currentLineHeight, int lineHeightOffset, int baseline )
  {
    BoxView marker = (BoxView)view.getView( 0 );
    marker.performLayoutWidth();
    marker.performLayout( hard );
    PositionInfo markerPos = new PositionInfo( marker );
    addChild( markerPos );
    markerPos.baseline = (short)marker.getPreferredSpan( View.Y_AXIS );
    // The marker baseline follows the same line-height offset as the text.
    int markerBaseline = markerPos.baseline + lineHeightOffset;
    if( view.isLTR() )
    {
      // In left-to-right blocks the marker sits MARKER_OFFSET to the left of the text, and
      // otherwise right of the width.
      markerPos.x = currentX - marker.getOuterWidth() - MARKER_OFFSET;
    }
    else
    {
      markerPos.x = width + MARKER_OFFSET;
    }
    markerPos.y = currentY;
    Layout.union( span, markerPos.x, markerPos.y, markerPos.view.getOuterWidth(), markerPos.view.getOuterHeight() );
    /*
     * the height must be added, because the marker has own box height 
     */
    currentLineHeight = Math.max( currentLineHeight, marker.getOuterHeight() );
    markerPos.vAlign = (byte)marker.getAlignment( View.Y_AXIS );
    preferredBaseline = Math.max( baseline, markerBaseline );
    return currentLineHeight;
  }

  private BoxView[] breakInline( BoxView view, int xOffset, boolean lineStart )
  {
    if( view instanceof ContentView && !( view instanceof VariableSpaceView ) )
    {
      ContentView content = (ContentView)view;
      float[] offsets = content.getContentPainter().getCharOffsets();
      if( offsets != null && offsets.length > 1 )
      {
        // offsets[0] is the start always, offsets[x] is the end of char x-1
        int offset;
        for( offset = 0; offset < offsets.length; offset++ )
        {
          if( offsets[offset] > xOffset )
          {
            break;
          }
        }
        // Not even one character fits and other views are already on the line. The single-element
        // result tells the caller to move the whole view to the next line.
        if( offset <= 1 && !lineStart )
        {
          return new BoxView[]{ view };
        }
        // offsets[k] is the end of character k-1, so the first offset beyond the available width
        // means offset-1 characters fit. At a line start at least one character is kept so the
        // line never stays empty. For example, offsets {0,6,12,18} with xOffset 13 stop at index
        // 3, so the first 2 characters fit.
        offset = offset <= 1 ? 1 : offset - 1;
        int start = view.getStartOffset();
        // The computed split lies beyond the view's own text, so there is nothing to split.
        if( offset > view.getEndOffset() - start )
        {
          return null;
        }
        BoxView[] result = new BoxView[2];
        result[0] = (BoxView)view.createFragment( start, start + offset );
        result[1] = (BoxView)view.createFragment( start + offset, view.getEndOffset() );
        return result;
      }
    }
    return null;
  }

  /**
   * Returns the next visible view after the current one. The position of the iterator is not changed.
   * @param iterator the iterator
   * @return the next visible view or null
   */
  private BoxView getNextVisibleView( ViewIterator iterator )
  {
    // Look-ahead only: the iterator position is restored in finally.
    iterator.freeze();
    try
    {
      // The current view itself is skipped.
      iterator.next();
      while( iterator.hasNext() )
      {
        BoxView v = iterator.next();
        if( v.isVisible() )
        {
          return v;
        }
      }
      return null;
    }
    finally
    {
      iterator.unfreeze();
    }
  }

  private int justification( int start, int startTab, int end, int width, int currentWidth, boolean isLastLine, boolean isPre )
  {
    if( end == 0 )
    {
      return end;
    }
    if( bidiList != null )
    {
      bidiList.reorder( childPositions, start, end - start );
    }
    PositionInfo endPosInfo = childPositions.get( end - 1 );
    // A break at the line end gets width 1 except in center and right alignment.
    if( endPosInfo.isVarSpace && endPosInfo.view != null && view.getJustification() != StyleConstants.ALIGN_CENTER
        && view.getJustification() != StyleConstants.ALIGN_RIGHT && endPosInfo.view.isBreak() )
    {
      VariableSpaceView spaceView = (VariableSpaceView)endPosInfo.view;
      spaceView.setWidth( 1 );
    }

    // A full line needs no alignment.
    if( width == currentWidth )
    {
      return end;
    }
    endPosInfo = null;

    switch( view.getJustification() )
    {
      case StyleConstants.ALIGN_CENTER : {
        int offset = ( width - currentWidth ) / 2;
        if( offset > 0 )
        {
          // Adjust each PositionInfo in the current row
          for( int i = start; i < end; i++ )
          {
            PositionInfo pos = childPositions.get( i );
            pos.x += offset;
          }
        }
      }
        break;

      case StyleConstants.ALIGN_RIGHT : {
        // Right alignment leaves a 1-pixel margin at the line end.
        int offset = width - currentWidth - 1;
        int alignEnd = end;
        if( view.isLTR() )
        {
          // the trailing spaces of the line are moved to the line end and get no width
          for( int i = alignEnd - 1; i >= start; i-- )
          {
            PositionInfo posInfo = childPositions.get( i );
            if( !posInfo.isVarSpace || posInfo.isFixed )
            {
              break;
            }
            if( posInfo.view != null )
            {
              alignEnd--;
              posInfo.x = width;
              if( posInfo.view.isBreak() )
              {
                ( (VariableSpaceView)posInfo.view ).setWidth( 0 );
              }
              else
              {
                offset += posInfo.view.getContentWidth();
                ( (VariableSpaceView)posInfo.view ).setWidth( 0 );
              }
            }
          }
        }
        for( int i = start; i < alignEnd; i++ )
        {
          PositionInfo pos = childPositions.get( i );
          pos.x += offset;
          // Children never move left of the block.
          if( pos.x < 0 )
          {
            pos.x = 0;
          }
        }
      }
        break;

      case StyleConstants.ALIGN_JUSTIFIED : {
        // The last line and lines ending in a break are not justified.
        if( isLastLine )
        {
          break;
        }

        // Justification starts at the last tab, so tab stops keep their place.
        return justify( startTab, end, width, currentWidth );
      }
    }
    return end;
  }

  private int justify( int start, int end, int width, int currentWidth )
  {
    int spaces = 0;
    // Only the spaces before the last item are counted, because the last item keeps its width and
    // is only moved.
    for( int i = start; i < end - 1; i++ )
    {
      PositionInfo pos = childPositions.get( i );
      if( pos.isVarSpace && !pos.isFixed && pos.view != null )
      {
        spaces++;
      }
    }

    // Get how much we need to add to each space
    float portion = spaces > 0 ? (float)( width - currentWidth ) / spaces : 0;
    float offset = 0;
    float offsetBefore = 0;
    for( int i = start; i < end - 1; i++ )
    {
      PositionInfo pos = childPositions.get( i );
      // Every view after a widened space moves right by the whole extra width given to the spaces
      // before it.
      pos.x += offset;
      if( pos.isVarSpace && !pos.isFixed && pos.view != null )
      {
        VariableSpaceView space = (VariableSpaceView)pos.view;
        offset += portion;
        // The fractional extra width is accumulated as a float, and each space gets the difference
        // of the truncated running totals. Rounding therefore never loses pixels. For example, 10
        // spare pixels over 3 spaces (3.33 each) give +3, +3 and +4.
        space.setWidth( space.getContentWidth() + (int)offset - (int)offsetBefore );
        offsetBefore = offset;
      }
    }

    // Justify the last item
    PositionInfo info = childPositions.get( end - 1 );
    info.x += offset;
    return end;
  }

  /**
   * Adjust each PositionInfo in the current row to it's base line
   */
  private void verticalAlign( int start, int end, List<Layout.PositionInfo> positions )
  {
    for( int i = start; i < end; i++ )
    {
      Layout.PositionInfo pos = positions.get( i );
      switch( pos.vAlign )
      {
        // Middle, text-top and top are not shifted in the first pass.
        case VerticalAlign.MIDDLE :
        case VerticalAlign.TEXT_TOP :
        case VerticalAlign.TOP :
          break;
        case VerticalAlign.SUB :
          if( pos.view != null )
          {
            // for sub-scripts
            // adjust the y by a third of font size
            pos.y += preferredBaseline - pos.baseline + pos.view.getFontSize() / 3.0F;
            setPreferredHeight( Math.max( getPreferredHeight(), pos.y + pos.view.getContentHeight() ) );
          }
          break;
        case VerticalAlign.SUPER :
          if( pos.view != null )
          {
            // for super-scripts
            // adjust the y by a third of font size
            pos.y += preferredBaseline - pos.baseline - pos.view.getFontSize() / 3.0F;
            setPreferredHeight( Math.max( getPreferredHeight(), pos.y + pos.view.getContentHeight() ) );
          }
          break;
        case VerticalAlign.TEXT_BOTTOM :
        case VerticalAlign.BOTTOM :
          setPreferredHeight( Math.max( getPreferredHeight(), pos.y + pos.view.getContentHeight() ) );
          break;
        default :
          pos.y += preferredBaseline - pos.baseline;
          if( pos.view != null )
          {
            setPreferredHeight( Math.max( getPreferredHeight(), pos.y + pos.view.getContentHeight() ) );
          }
      }
    }
    // This pass needs the final line height from the first pass, so it runs after it.
    for( int i = start; i < end; i++ )
    {
      Layout.PositionInfo pos = positions.get( i );
      switch( pos.vAlign )
      {
        case VerticalAlign.MIDDLE :
          if( pos.view != null )
          {
            // Middle centres the view in the line height. Text-bottom and bottom put it at the
            // bottom.
            pos.y = ( getPreferredHeight() - pos.view.getOuterHeight() ) / 2;
          }
          break;
        case VerticalAlign.TEXT_BOTTOM :
        case VerticalAlign.BOTTOM :
          pos.y = getPreferredHeight() - pos.view.getOuterHeight();
          break;
        default :
          break;
      }
    }
  }

  @Override
  public Shape modelToView( int pos, Shape a, Position.Bias b ) throws BadLocationException
  {
    Rectangle rect = a.getBounds();
    if( view.getVisibility() != VisibilityValue.VISIBLE )
    {
      throw new BadLocationException( "Location is within a unvisible Element", pos );
    }
    int boxX = rect.x + view.getLeftInset();
    int boxY = rect.y + view.getTopInset() + view.getContentVerticalOffset();
    Shape returnValue = null;
    StackManager floatManager = ( (BlockView)view ).getPositionManager( false );
    if( floatManager != null )
    {
      // Floating views and positioned views with a non-negative z-index are tested before the
      // inline children. Those with a negative z-index are tested after them.
      returnValue = floatManager.modelToView( pos, a, b, StackManager.MODE_ALL_NON_NEGATIVE );
      if( returnValue != null )
      {
        return returnValue;
      }
    }

    /*
     * For the case of identical position (list mark and at the start of text)
     * the list marker is skipped, so the text at this position is taken.
     */
    boolean childIsBR = false;
    boolean isListMarker = blockView.isListItemWithMarker();
    List<Layout.PositionInfo> children = getChildren();
    // The marker shares its start offset with the text, so skipping it maps the position into the
    // text.
    for( int i = isListMarker ? 1 : 0; i < children.size(); i++ )
    {
      Layout.PositionInfo child = children.get( i );
      if( child.view == null )
      {
        continue;
      }
      int startOffset = child.view.getStartOffset();
      int endOffset = child.view.getEndOffset();
      childIsBR = child.view.isBreak();

      /*
       * 1. a normal view contains the position if it ends behind it
       * 2. a break contains only its start position
       * 3. the last child and the backward bias also accept the end position
       */
      boolean upperEndCondition = ( !childIsBR && endOffset > pos ) || ( childIsBR && startOffset == pos )
          || ( ( i == children.size() - 1 || b == Position.Bias.Backward ) && endOffset >= pos && !childIsBR );

      // Empty views (start equals end), such as border spaces, never contain a position.
      if( startOffset < endOffset && startOffset <= pos && upperEndCondition )
      {
        rect.x = child.x + boxX;
        rect.y = child.y + boxY;
        rect.width = child.view.getOuterWidth();
        rect.height = child.view.getOuterHeight();
        returnValue = child.view.modelToView( pos, rect, b );
        break;
      }
    }
    if( floatManager != null )
    {
      returnValue = ( returnValue != null ) ? returnValue : floatManager.modelToView( pos, a, b, StackManager.MODE_NEGATIVE );
    }
    return returnValue;
  }

  /**
   * Distance of a point from an interval, 0 when inside. For example, point 5 to [10,20] gives 5
   * and point 25 gives 5.
   */
  private int getDistance( int point, int refPoint, int refLen )
  {
    if( refPoint <= point && refPoint + refLen >= point )
    {
      return 0;
    }
    if( point < refPoint )
    {
      return refPoint - point;
    }
    return point - refPoint - refLen;
  }

  @Override
  public int viewToModel( float x, float y, Shape a, Position.Bias[] biasReturn )
  {
    Rectangle rect = a.getBounds();
    if( view.getVisibility() != VisibilityValue.VISIBLE )
    {
      return -1;
    }

    int boxX = rect.x + view.getLeftInset();
    int boxY = rect.y + view.getTopInset() + view.getContentVerticalOffset();
    int returnValue = -1;
    // the child with the smallest distance to the point
    Layout.PositionInfo nearest = null;
    int nearestDistance = Integer.MAX_VALUE;
    int nearestDistanceY = Integer.MAX_VALUE;
    StackManager floatManager = ( (BlockView)view ).isPositionRoot() ? ( (BlockView)view ).getPositionManager( false ) : null;
    if( floatManager != null )
    {
      returnValue = floatManager.viewToModel( x, y, a, biasReturn, StackManager.MODE_ALL_NON_NEGATIVE );
      if( returnValue >= 0 )
      {
        return returnValue;
      }
    }

    boolean skipFirst = hasMarker;
    // skip the list marker
    for( Layout.PositionInfo pos : getChildren() )
    {
      // The first child is the list marker when hasMarker is set. Null views are also skipped.
      if( skipFirst || pos.view == null )
      {
        skipFirst = false;
        continue;
      }
      rect.setBounds( pos.x + boxX, pos.y + boxY, pos.view.getOuterWidth(), pos.view.getOuterHeight() );
      if( rect.contains( new Point2D.Float( x, y ) ) )
      {
        returnValue = pos.view.viewToModel( x, y, rect, biasReturn );
        break;
      }
      int newYdistance = getDistance( (int)y, rect.y, rect.height );
      int newDist = getDistance( (int)x, rect.x, rect.width );
      // A smaller vertical distance always wins, and the horizontal distance only decides within
      // the same vertical distance. This favours the line the point is on.
      if( ( newDist < nearestDistance && newYdistance == nearestDistanceY ) || newYdistance < nearestDistanceY )
      {
        nearestDistance = newDist;
        nearestDistanceY = newYdistance;
        nearest = pos;
      }
    }

    if( returnValue == -1 && floatManager != null )
    {
      returnValue = floatManager.viewToModel( x, y, a, biasReturn, StackManager.MODE_NEGATIVE );
    }

    // A point outside every child is clamped into the nearest child, so a model position is found
    // whenever a child exists.
    if( returnValue == -1 && nearest != null && nearest.view != null )
    {
      rect.setBounds( nearest.x + boxX, nearest.y + boxY, nearest.view.getOuterWidth(), nearest.view.getOuterHeight() );
      x = ViewUtils.mapPositionToArea( (int)x, rect.x, rect.width );
      y = ViewUtils.mapPositionToArea( (int)y, rect.y, rect.height );
      returnValue = nearest.view.viewToModel( x, y, rect, biasReturn );
    }
    return returnValue;
  }

  @Override
  public void preLayout()
  {
    updateBidi();
    try
    {
      // Children are split into words only once. resetPreLayouted clears the flag after editing.
      if( !reflowed )
      {
        boolean[] keepViewArray = new boolean[blockView.getViewCount()];
        List<BoxView> replaced = reflow( new ChildIterator( blockView ), blockView, view.getRenderContext().allowTabs(), keepViewArray );
        blockView.replace( 0, blockView.getViewCount(), replaced.toArray( new View[replaced.size()] ), keepViewArray );
        reflowed = true;
      }
    }
    catch( Throwable th )
    {
      Logger.critical( th );
    }

    // Views created by reflow do not have their direction yet.
    if( bidiList != null )
    {
      /*
       * After reflow the new views must get the bidi information too.
       */
      setBidiOnChildren();
    }
    preferredWidth = 0;
    setPreferredHeight( 0 );
    preferredBaseline = 0;
    minimumWidth = 0;
    minimumHeight = 0;
    // A very large width stands for no limit, so the preferred width is the longest unbroken line
    // unless a fixed width is set.
    width = 2146483647;

    boolean fixedWidth = false;
    LengthUnit l = view.getWidthUnit();
    if( l != null && !l.isAuto() && l.isAbsolute() )
    {
      preferredWidth = Math.round( l.calculateValue( 0, blockView ) );
      width = preferredWidth;
      fixedWidth = true;
    }
    /* The current x in pixels */
    int currentX = 0;
    int currentY = 0;

    int whiteSpace = blockView.getWhiteSpace();
    boolean canWrapOnOverflow = whiteSpace == WhiteSpace.NORMAL || whiteSpace == WhiteSpace.AUTOWRAP || whiteSpace == WhiteSpace.PREWRAP || whiteSpace == WhiteSpace.PRELINE;

    ViewIterator i = new ViewIterator();
    if( blockView.isListItemWithMarker() )
    {
      i.step();
    }
    while( i.hasNext() )
    {
      SegmentInfo size = getSegmentSize( i, true );

      // A single null view or break ends the line.
      if( size.segmentLen == 1 )
      {
        BoxView v = i.peek();
        if( v == null || v.isBreak() )
        {
          currentX = 0;
          currentY = getPreferredHeight();
          i.step();
          continue;
        }
        // Floating blocks get one extra pixel in the preferred width.
        if( v.isBlock() && v.isFloating() )
        {
          /*
           * floating block elements get one pixel more width in the pre-layout
           */
          size.width++;
        }
      }

      int prefX = size.width;
      // An overflow starts a new line only if something is already on it and wrapping is allowed.
      if( currentX + prefX > width && currentX > 0 && canWrapOnOverflow )
      {
        currentX = 0;
        currentY = getPreferredHeight();
      }
      if( !fixedWidth )
      {
        currentX += prefX > 0 ? prefX : 0;
        minimumWidth = Math.max( minimumWidth, size.minWidth );
        int gainX = view.getBox().getTotalWidthGain();
        minimumOuterWidth = minimumWidth + gainX;
        preferredWidth = Math.max( preferredWidth, currentX );
      }
      int prefY = size.height;
      setPreferredHeight( Math.max( getPreferredHeight(), currentY + prefY ) );
      minimumHeight = Math.max( minimumHeight, prefY );

      // Steps over the whole segment. A pushed-back view counts as one step.
      i.step( size.segmentLen );
    }

    setPreLayouted();
  }

  /**
   * Checks if bidi levels are required for this element. If so the levels are created.
   */
  private void updateBidi()
  {
    if( view.getRenderContext().requiresBidiCheck() )
    {
      ParagraphIterator paragraph = new ParagraphIterator( (BlockView)getView() );
      int startIdx = paragraph.getContentStart();
      int endIdx = paragraph.getContentEnd();
      // Bidi levels are rebuilt only when the trimmed content length changes. Edits that keep the
      // length keep the old levels.
      if( lastSyncLen == endIdx - startIdx )
      {
        return;
      }
      lastSyncLen = endIdx - startIdx;
      int pStart = paragraph.start;
      int pEnd = paragraph.end;
      // offset converts positions within the trimmed content to positions within the whole
      // paragraph.
      int offset = startIdx - pStart;

      // update the paragraph to the content start and end
      paragraph = new ParagraphIterator( (BlockView)getView(), startIdx, endIdx );

      if( startIdx < endIdx
          && ( Bidi.requiresBidi( paragraph.array, paragraph.offset, paragraph.offset + paragraph.count ) || isBidiByAttributes() ) )
      {
        Bidi bidi = new Bidi( paragraph );
        rtl = bidi.isRightToLeft();
        boolean mixed = bidi.isMixed();
        if( mixed )
        {
          int runs = bidi.getRunCount();
          bidiList = new LevelList( view.getStartOffset() );
          for( int run = 0; run < runs; run++ )
          {
            bidiList.add( new LevelInfo( bidi.getRunLevel( run ), bidi.getRunStart( run ) + offset, bidi.getRunLimit( run ) + offset,
                bidiList ) );
          }
          view.setIsNativeLTR( bidiList.isPrimaryLTR() );
          bidiList.compile();
          // if set to RTL, then the whitespace around the content is RTL too
          if( view.getDirection() == Direction.RTL )
          {
            // For right-to-left blocks the leading and trailing whitespace outside the content
            // gets an RTL level too.
            if( pStart < startIdx )
            {
              bidiList.add( 0, new LevelInfo( 1, 0, offset, bidiList ) );
            }
            if( pEnd > endIdx )
            {
              bidiList.add( new LevelInfo( 1, endIdx - pStart, pEnd - pStart, bidiList ) );
            }
            bidiList.compile();
          }
        }
        else
        {
          /*
           * The text is not mixed, the whole paragraph gets one RTL level.
           */
          bidiList = new LevelList( view.getStartOffset() );
          // Unmixed text that needs bidi is right to left as a whole, so one level-1 run covers
          // the paragraph.
          bidiList.add( new LevelInfo( 1, 0, pEnd - pStart, bidiList ) );
          view.setIsNativeLTR( !rtl );
        }
      }
    }
  }

  /**
   * Tests if a leaf with RTL direction and a unicode-bidi other than normal is present.
   * @return true if such a leaf is present within the inline text element
   */
  private boolean isBidiByAttributes()
  {
    int pos = view.getStartOffset();
    int end = view.getEndOffset();
    while( pos < end )
    {
      BoxView leaf = ViewUtils.getLeafView( (BlockView)view, pos, true );
      if( leaf == null )
      {
        pos++;
        continue;
      }
      if( leaf.getDirection() == Direction.RTL && leaf.getUnicodeBidi() != UnicodeBidi.NORMAL )
      {
        return true;
      }
      pos = leaf.getEndOffset();
    }
    return false;
  }

  /**
   * Sets the bidi info on the immediate children.
   */
  private void setBidiOnChildren()
  {
    // Nothing is set when no levels exist and the block is left to right.
    if( bidiList == null && !rtl )
    {
      return;
    }
    int count = view.getViewCount();
    for( int i = 0; i < count; i++ )
    {
      BoxView child = (BoxView)view.getView( i );
      if( bidiList != null )
      {
        // An even level means left to right.
        child.setIsNativeLTR( bidiList.getLevel( child ) % 2 == 0 );
      }
      else
      {
        child.setIsNativeLTR( false );
      }
    }
  }

  /**
   * Assigns the preferred width of the element
   */
  @Override
  public void predictWidth( int width )
  {
    this.width = width;
    currentWidth = width;
  }

  @Override
  public void layoutVerticalAlign( int align, int baselineOffset )
  {
    int availableHight = view.getContentHeight();
    // The content is only moved when the view is taller than its content. Otherwise the offset is
    // 0.
    int diff = availableHight - contentHeight;
    if( diff > 0 )
    {
      switch( align )
      {
        case VerticalAlign.MIDDLE : {
          view.setContentVerticalOffset( diff / 2 );
        }
          break;
        case VerticalAlign.TOP : {
          view.setContentVerticalOffset( 0 );
        }
          break;
        case VerticalAlign.BOTTOM : {
          view.setContentVerticalOffset( diff );
        }
          break;
        default :
          break;
      }
    }
    else
    {
      view.setContentVerticalOffset( 0 );
    }
  }

  /**
   * Used to restore the reflow after the sytem has changed because of editing
   */
  public void resetPreLayouted()
  {
    reflowed = false;
  }

  /**
   * Breaks the given children into words and spaces to allow wrapping of the lines.
   * 
   * @param children the children to reflow
   * @param parentView The view to replace the children
   * @param checkTabs if true tabs are split into own views
   * @param keepViewArray array of boolean to indicate which of the original views are kept
   * 
   * @return list containing the needed elemnts
   */
  public static List<BoxView> reflow( Iterator<BoxView> children, BlockView parentView, boolean checkTabs, boolean[] keepViewArray )
      throws BadLocationException
  {
    LevelList bidiList = null;
    if( parentView.getLayout() instanceof InlineLayout )
    {
      InlineLayout layout = (InlineLayout)parentView.getLayout();
      layout.updateBidi();
      bidiList = layout.bidiList;
    }
    int parentStart = parentView.getStartOffset();
    int parentEnd = parentView.getEndOffset();

    /*
     * get first the text of the content
     */
    Segment segment = new Segment();
    parentView.getDocument().getText( parentStart, parentEnd - parentStart, segment );

    RenderContext rc = parentView.getRenderContext();
    /*
     * iterate over the text and find the word breaks
     */
    Locale wordBreakLocale = rc.getLocale();
    BreakIterator line = BreakIterator.getWordInstance( wordBreakLocale );
    line.setText( segment );
    if( bidiList != null )
    {
      line = new BidiDualIterator( line, bidiList, parentStart, parentEnd - parentStart );
    }
    /*
     * diff is the offset between the segment index and the document offset
     */
    int idx1 = line.first();
    int diff = parentStart - idx1;

    InetHtmlFactory viewFactory = (InetHtmlFactory)parentView.getViewFactory();
    Element parentElement = parentView.getElement();
    // For an implied element the borders are collected up to its parent, because the implied
    // element has no box of its own.
    if( parentElement.getAttributes().getAttribute( StyleConstants.NameAttribute ) == HTML.Tag.IMPLIED )
    {
      /*
       * the borders of the inline elements are collected up to the parent of the implied element
       */
      parentElement = parentElement.getParentElement();
    }
    List<BoxView> newChildren = new ArrayList<BoxView>();
    int childIndex = -1;

    /* idx2 is the next word break and idx1 the last one, both as index in the segment */
    int idx2 = line.next();
    /*
     * some words can consist of more of one child 
     * (H1 with super-/sub-script, e.g. H<sub>2</sub>O)
     */
    int idxLastBreak = idx1;
    while( children.hasNext() )
    {
      childIndex++;
      BoxView child = children.next();
      Object tag = child.getElement().getAttributes().getAttribute( StyleConstants.NameAttribute );
      if( child.getClass() != ContentView.class || tag != HTML.Tag.CONTENT )
      {
        // A break after other children gets no width, and a single wrappable space just before it
        // may get no width too, so no blank space is left before the line end.
        if( childIndex > 0 && newChildren.size() > 0 && child.getClass() == VariableSpaceView.class && child.isBreak() )
        {
          BoxView prev = newChildren.get( newChildren.size() - 1 );
          if( parentView.getRenderContext().collapseTailingBreak() && prev.getClass() == VariableSpaceView.class && !prev.isBreak()
              && prev.isBreakable() && prev.getEndOffset() - prev.getStartOffset() == 1 )
          {
            /*
             * remove wrapable spaces just in front of the br
             */
            ( (VariableSpaceView)prev ).setWidth( 0 );
          }
          ( (VariableSpaceView)child ).setWidth( 0 );
        }

        // Marks which original views are reused, so replace does not drop them.
        if( keepViewArray != null )
        {
          keepViewArray[childIndex] = true;
        }
        newChildren.add( child );
      }
      else
      {
        int start = child.getStartOffset();
        int end = child.getEndOffset();

        // skip the word breaks in front of the child
        while( idx2 != -1 && idx2 + diff <= start )
        {
          idx1 = idx2;
          idxLastBreak = idx1;
          idx2 = line.next();
        }
        // A child that starts inside a word begins at its own offset, not at the earlier word
        // start.
        idx1 = Math.max( idx1, start - diff );

        addInlineBorders( parentView, viewFactory, parentElement, newChildren, (ContentView)child, start, true );

        // The child lies within one word. It is kept as it is unless it has spaces at its ends or
        // tabs that need their own views.
        if( idx2 + diff >= end || idx2 == -1 )
        {
          /*
           * the child is within one word and can be kept if it doesn't start or end with a space
           */
          char startChar = segment.array[start - diff];
          char endChar = segment.array[end - diff - 1];

          if( startChar != SPACE && endChar != SPACE && startChar != NBSP && endChar != NBSP
              && ( !rc.allowTabs() || !hasTab( segment, idx1, idx2 ) ) )
          {
            // Some children must be recreated so the fragment can get a fitting font.
            if( requiresFontReplace( (ContentView)child ) )
            {
              child = (BoxView)child.createFragment( start, end );
            }
            ( (ContentView)child ).setCJKType( getCJKType( segment.array, start - diff ) );
            newChildren.add( child );
            if( keepViewArray != null )
            {
              keepViewArray[childIndex] = true;
            }
            // The child ends exactly at a break, so the break is used up here.
            if( end == idx2 + diff )
            {
              idx1 = idx2;
              idxLastBreak = idx1;
              idx2 = line.next();
            }
            addInlineBorders( parentView, viewFactory, parentElement, newChildren, (ContentView)child, end, false );
            continue;
          }
        }

        // split the child at the word breaks
        while( idx2 != -1 && idx1 + diff < end )
        {
          // The last word of a child may continue into the next child. It is clipped at the child
          // end, and the rest is handled with the next child.
          int idx2local = Math.min( idx2, end - diff );

          char startChar = segment.array[idx1];
          char endChar = segment.array[idx2local - 1];
          int stringLength = getContentLength( segment.array, idx1, idx2local );

          if( stringLength > 0 )
          {
            BoxView view;

            // A space run that contains non-breaking spaces is split after each non-breaking space
            // followed by a space. Only those positions, and a run not ending in a non-breaking
            // space, allow a break.
            if( startChar == SPACE && endChar == SPACE && ( idx2local - idx1 ) > 1 )
            {
              /*
               * spaces with non breakable spaces inside, a break is possible
               * after a non breakable space followed by a space
               */
              char prevChar = startChar;
              int startIndex = idx1;
              for( int index = idx1 + 1; index < idx2local; index++ )
              {
                char chr = segment.array[index];
                if( prevChar == NBSP && chr == SPACE )
                {
                  VariableSpaceView space = createVarSpace( child, parentView, viewFactory, startIndex, diff, index, true );
                  newChildren.add( space );
                  startIndex = index;
                }
                prevChar = chr;
              }
              view = createVarSpace( child, parentView, viewFactory, startIndex, diff, idx2local, prevChar != NBSP );
            }
            else if( startChar != NBSP && endChar != NBSP )
            {
              if( child.getParent() == null )
              {
                /* for recently created child helper elements the parent isn't set */
                child.setParent( parentView );
              }
              BoxView newFragment = (BoxView)child.createFragment( idx1 + diff, idx1 + stringLength + diff );
              if( newFragment.getClass() == ContentView.class )
              {
                // A single character from BREAK_CHARS, which must stay sorted for binarySearch,
                // becomes breakable so long strings like paths can wrap.
                if( stringLength == 1 && Arrays.binarySearch( BREAK_CHARS, startChar ) >= 0 )
                {
                  /* make the single char breakable */
                  ( (ContentView)newFragment ).setBreakable( true );
                }
                else
                {
                  /*
                   * a word break between letters or digits of the same type doesn't separate the word,
                   * the fragment is marked as breakable
                   */
                  if( idx2local + diff < parentEnd && idx2local == idx2 )
                  {
                    char nextChar = segment.array[idx2local];
                    if( Character.isLetterOrDigit( endChar ) && Character.getType( endChar ) == Character.getType( nextChar ) )
                    {
                      ( (ContentView)newFragment ).setBreakable( true );
                    }
                  }
                  // The same test for the start of the fragment, but only when idx1 is a real
                  // break position and not the start of the child.
                  if( idx1 + diff > parentStart && idxLastBreak == idx1 )
                  {
                    char prevChar = segment.array[idx1 - 1];
                    if( Character.isLetterOrDigit( startChar ) && Character.getType( startChar ) == Character.getType( prevChar ) )
                    {
                      ( (ContentView)newFragment ).setBreakable( true );
                    }
                  }
                }
              }
              ( (ContentView)newFragment ).setCJKType( getCJKType( segment.array, idx1 ) );
              view = newFragment;
            }
            else
            {
              // non breakable space is to be handled
              view = createVarSpace( child, parentView, viewFactory, idx1, diff, idx2local, startChar != NBSP || endChar != NBSP );
            }
            newChildren.add( view );
          }
          else
          {
            // A line feed or carriage return gets its own wrap space, separate from the whitespace
            // before it.
            boolean isWrap = endChar == '\n' || endChar == '\r';
            if( isWrap && idx2local - idx1 > 1 )
            {
              /*
               * the whitespace in front of the line feed gets an own space,
               * the line feed gets an own wrap space
               */
              VariableSpaceView space = createVarSpace( child, parentView, viewFactory, idx1, diff, idx2local - 1, false );
              newChildren.add( space );
              space = viewFactory.createSpace( child.getElement(), true );
              space.setParent( parentView );
              space.setStartAndEndOffset( idx2local + diff - 1, idx2local + diff );
              newChildren.add( space );
            }
            else
            {
              int spaceStart = idx1;
              // More than one whitespace character keeps its full length. A single one becomes a
              // one-character space.
              boolean isPre = ( idx2local - idx1 ) > 1;

              if( checkTabs )
              {
                /*
                 * tabs get own views, the spaces in front of them are breakable
                 */
                char ch;
                while( idx1 < idx2local )
                {
                  ch = segment.array[idx1];
                  idx1++;
                  if( ch == '\t' )
                  {
                    // The whitespace before a tab gets its own breakable space, so the tab can be
                    // aligned to the tab stops.
                    if( idx1 - spaceStart > 1 )
                    {
                      VariableSpaceView space = createSpace( child, parentView, viewFactory, spaceStart + diff, idx1 - 1 + diff, isPre, isWrap );
                      space.setBreakable( true );
                      newChildren.add( space );
                    }
                    VariableSpaceView tab = createSpace( child, parentView, viewFactory, idx1 - 1 + diff, idx1 + diff, isPre, isWrap );
                    tab.setTab( true );
                    newChildren.add( tab );
                    spaceStart = idx1;
                  }
                }
              }
              if( spaceStart < idx2local )
              {
                newChildren.add( createSpace( child, parentView, viewFactory, spaceStart + diff, idx2local + diff, isPre, isWrap ) );
              }
            }
          }
          // The word goes on past this child. idx1 keeps its start inside that word for the next
          // child.
          if( idx2local < idx2 )
          {
            idx1 = idx2local;
            break;
          }
          idx1 = idx2;
          idx2 = line.next();
        }
        // Text after the last word break of the last child is split into content and a trailing
        // space view.
        if( idx1 + diff < parentEnd && !children.hasNext() )
        {
          idx2 = Math.min( line.last(), end - diff );
          int length = idx2 - idx1;
          int contentLength = getContentLength( segment.array, idx1, idx2 );
          if( contentLength > 0 )
          {
            if( child.getParent() == null )
            {
              child.setParent( parentView );
            }
            BoxView newFragment = (BoxView)child.createFragment( idx1 + diff, idx1 + contentLength + diff );
            newChildren.add( newFragment );
          }
          if( contentLength != length )
          {
            // the trailing whitespace gets a space view
            VariableSpaceView space = viewFactory.createSpace( child.getElement(), false );
            space.setParent( parentView );
            space.setStartAndEndOffset( idx1 + diff + contentLength, idx2 + diff );
            newChildren.add( space );
          }
        }

        addInlineBorders( parentView, viewFactory, parentElement, newChildren, (ContentView)child, end, false );
      }
    }
    return newChildren;
  }

  private static boolean hasTab( Segment s, int start, int end )
  {
    for( int i = start; i < end; i++ )
    {
      if( s.array[i] == '\t' )
      {
        return true;
      }
    }
    return false;
  }

  private static boolean requiresFontReplace( ContentView child )
  {
    // For some spans this must be done
    RenderContext rc = child.getRenderContext();
    if( rc != null && rc.isRefreshFontRequiredOnSplit() )
    {
      return true;
    }

    Segment s = new Segment();
    try
    {
      child.getDocument().getText( child.getStartOffset(), child.getTextLength(), s );
      // required for symbol transformation or if the font can't display the whole text and a fallback is allowed
      return s.count > 0 && ( child.isUseSymbolTransform() || ( rc != null && rc.isFontFallbackAllowed()
          && child.getFont().canDisplayUpTo( s, s.offset, s.offset + s.count ) >= 0 ) );
    }
    catch( BadLocationException e )
    {
      return false;
    }
  }

  /**
   * Appends the empty span elements before or behind the text (word).
   * They paint the border or decoration of the enclosing inline elements.
   *
   * @param parentView the parentView used for the creation of the inline span elements
   * @param viewFactory the factory for the creation of the inline span elements
   * @param parentElement the stop for the list of ancestors to be processed
   * @param newChildren the list of child resulting from reflow
   * @param child the child element, which is processed
   * @param index the index, which is the position of the left or right side
   * @param left true for the left side
   */
  protected static void addInlineBorders( BlockView parentView, InetHtmlFactory viewFactory, Element parentElement,
      List<BoxView> newChildren, ContentView child, int index, boolean left )
  {
    int paintMode = left ? 1 : 3;
    Element node = child.getElement();
    List<BoxView> borders = null;
    // Walks up through the ancestors that start (left) or end (right) exactly at index. Each one
    // whose painter is relevant gets a zero-length space that paints its border.
    while( node != parentElement && ( left ? node.getStartOffset() : node.getEndOffset() ) == index )
    {
      /*
       * iteration over all ancestors which start or end at the index. Those with
       * a relevant border or decoration get a space for painting it.
       */
      if( BoxPainter.createBoxPainter( child, node ).isRelevant() )
      {
        VariableSpaceView space = viewFactory.createSpace( node, paintMode );
        space.setParent( parentView );
        space.setStartAndEndOffset( index, index );
        // A space with no width has nothing to paint and is dropped.
        if( space.getContentWidth() > 0 )
        {
          if( borders == null )
          {
            borders = new ArrayList<BoxView>();
          }
          borders.add( space );
        }
      }
      node = node.getParentElement();
    }
    if( borders != null )
    {
      if( left )
      {
        // Ancestors are found inside out. On the left the outermost border comes first, so the
        // list is reversed.
        Collections.reverse( borders );
      }
      newChildren.addAll( borders );
    }
  }

  protected static VariableSpaceView createVarSpace( BoxView child, BlockView parentView, InetHtmlFactory viewFactory, int idx1, int diff,
      int idx2, boolean breakable )
  {
    VariableSpaceView space = viewFactory.createSpace( child.getElement(), false );
    space.setParent( parentView );
    space.setStartAndEndOffset( idx1 + diff, idx2 + diff );
    // Every space made here is marked pre and keeps the full character range.
    space.setPre( true );
    space.setBreakable( breakable );
    return space;
  }

  /**
   * Test for CJK
   * @param c the characters
   * @param index the index of the character to test
   * @return the CJK type: none, CJK punctuation or CJK characters
   */
  private static int getCJKType( char[] c, int index )
  {
    // Classifies by code point into non-CJK, CJK punctuation and CJK letters. Code points below
    // 0x1100 are never CJK.
    int codePoint = Character.codePointAt( c, index );
    if( codePoint < 0x1100 )
    {
      return ContentView.CJK_TYPE_NONE;
    }
    if( codePoint >= 0x3000 && codePoint <= 0x303F )
    {
      return ContentView.CJK_TYPE_PUNCTUATION;
    }
    if( codePoint == 0xFF0C )
    {
      return ContentView.CJK_TYPE_PUNCTUATION;
    }
    if( codePoint >= 0x1100 && codePoint <= 0x11FF ) // Hangul Jamo
    {
      return ContentView.CJK_TYPE_CHARACTER;
    }
    if( codePoint >= 0x3040 && codePoint <= 0x318F ) // Hiragana, Katakana, Bopomofo, Hangul Compatibility Jamo
    {
      return ContentView.CJK_TYPE_CHARACTER;
    }
    if( codePoint >= 0x3400 && codePoint <= 0x4DBF ) // CJK Ideographs Extension A
    {
      return ContentView.CJK_TYPE_CHARACTER;
    }
    if( codePoint >= 0x4C00 && codePoint <= 0xD7AF ) // CJK Ideographs, Yi, Hangul Syllables
    {
      return ContentView.CJK_TYPE_CHARACTER;
    }
    if( codePoint >= 0x20000 && codePoint <= 0x2A6DF ) // CJK Ideographs Extension B
    {
      return ContentView.CJK_TYPE_CHARACTER;
    }
    if( codePoint >= 0x2A700 && codePoint <= 0x2B73F ) // CJK Ideographs Extension C
    {
      return ContentView.CJK_TYPE_CHARACTER;
    }
    if( codePoint >= 0x2B740 && codePoint <= 0x2B81F ) // CJK Ideographs Extension D
    {
      return ContentView.CJK_TYPE_CHARACTER;
    }
    if( codePoint >= 0x2B820 && codePoint <= 0x2F7FF ) // CJK Ideographs Extension E and following
    {
      return ContentView.CJK_TYPE_CHARACTER;
    }
    return ContentView.CJK_TYPE_NONE;
  }

  private static VariableSpaceView createSpace( BoxView child, BoxView boxView, InetHtmlFactory viewFactory, int start, int end, boolean pre, boolean isWrap )
  {
    VariableSpaceView tab = viewFactory.createSpace( child.getElement(), isWrap );
    tab.setBreakable( true );
    tab.setParent( boxView );
    tab.setPre( pre );
    // A space that is not pre covers only one character, however long the whitespace run is.
    tab.setStartAndEndOffset( start, pre ? end : start + 1 );
    return tab;
  }

  private static int getContentLength( char[] text, int start, int end )
  {
    char c;
    // An empty or inverted range has no content.
    if( start >= end )
    {
      return 0;
    }
    // The end is clamped to the array so a range running past the text cannot read beyond it.
    end = end > text.length ? text.length : end;
    // Leading characters with codes up to the space character are skipped. The loop stops when
    // start reaches end, so an all-whitespace range yields 0.
    for( c = text[start]; c <= ' '; c = text[start] )
    {
      start++;
      if( start >= end )
      {
        break;
      }
    }
    // Trailing characters with codes up to the space character are dropped. For example, "  ab "
    // gives start 2, end 4 and length 2.
    for( c = text[end - 1]; start < end; c = text[end - 1] )
    {
      if( c > ' ' )
      {
        break;
      }
      end--;
    }
    return end - start;
  }

  /**
   * Collects the size of the next segment, which can't be broken.
   */
  private SegmentInfo getSegmentSize( ViewIterator iterator, boolean preLayout )
  {
    // A segment is a run of views that must stay together on one line. It ends before a breakable
    // view, at an out-of-flow view, or around CJK characters.
    int maxHeight = 0;
    int width = 0;
    int minwidth = 0;
    int offset = 0;

    // The iterator is only looked ahead. unfreeze in finally restores its position even on return
    // or exception.
    iterator.freeze();

    try
    {
      if( !iterator.hasNext() )
      {
        // An empty iterator gives a segment of length 1 and no size, so callers still advance.
        return new SegmentInfo( 1, 0, 0, 0, null );
      }
      else
      {
        BoxView v = iterator.next();
        boolean isContentInFlow = v == null || v.isInFlow();
        boolean isNotABreakable = v == null || !( v instanceof ContentView ) || !( (ContentView)v ).isBreakable();

        // In pre-layout only absolutely positioned views are skipped. In layout every view outside
        // the flow is skipped, and floats are placed by the position manager.
        if( v != null && ( ( preLayout && v.isAbsolutePositioned() ) || ( !preLayout && !v.isInFlow() ) ) )
        {
          /*
           * views outside of the flow are a segment of their own
           */
          return new SegmentInfo( 1, 0, 0, 0, null );
        }
        do
        {
          if( v == null )
          {
            // Null children count toward the segment length so the caller steps over them.
            offset++;
            if( !iterator.hasNext() )
            {
              break;
            }
          }
          else
          {
            int cjkTpye = v instanceof ContentView ? ( (ContentView)v ).getCJKType() : ContentView.CJK_TYPE_NONE;
            // A CJK character after other views starts a new segment, because a break is allowed
            // in front of it.
            if( cjkTpye >= ContentView.CJK_TYPE_CHARACTER && offset > 0 )
            {
              // a CJK character starts a new segment
              break;
            }

            // Heights are rounded up so fractional spans never make the line too small.
            maxHeight = Math.max( maxHeight, (int)Math.ceil( v.getPreferredSpan( View.Y_AXIS ) ) );

            // we have good information only if the child element has ILayouted class
            int prefX;
            int minX;
            if( v instanceof ILayouted )
            {
              Layout layout = ( (ILayouted)v ).getLayout();
              prefX = (int)Math.ceil( layout.getPreferredSpan( View.X_AXIS ) );
              minX = (int)Math.ceil( layout.getMinimumSpan( View.X_AXIS ) );
            }
            else
            {
              prefX = (int)Math.ceil( v.getPreferredSpan( View.X_AXIS ) );
              minX = (int)Math.ceil( v.getMinimumSpan( View.X_AXIS ) );
            }

            // add margins and paddings
            Insets margins = v.getBox().getMargins();
            // Margins and insets count toward the width, because they take line space too.
            int hInsets = v.getLeftInset() + v.getRightInset() + margins.left + margins.right;
            prefX += hInsets;
            minX += hInsets;

            minwidth += minX;
            width += prefX;

            // A breakable view at the start of a segment forms a segment of its own.
            if( ++offset == 1 && v instanceof ContentView && ( (ContentView)v ).isBreakable() )
            {
              // finish the segement
              v = null;
              break;
            }
            if( !iterator.hasNext() )
            {
              v = null;
              break;
            }

            v = iterator.next();
            // CJK punctuation ends the segment after itself.
            if( cjkTpye == ContentView.CJK_TYPE_PUNCTUATION )
            {
              break;
            }
            if( cjkTpye == ContentView.CJK_TYPE_CHARACTER )
            {
              cjkTpye = v instanceof ContentView ? ( (ContentView)v ).getCJKType() : ContentView.CJK_TYPE_NONE;
              // After a CJK character only following CJK punctuation joins the segment, so
              // punctuation never starts a line.
              if( cjkTpye != ContentView.CJK_TYPE_PUNCTUATION )
              {
                // only CJK punctuation stays in the segment of the character
                break;
              }
            }
            isContentInFlow = v == null || v.isInFlow();
            isNotABreakable = v == null || !v.isBreakable();
          }
        }
        while( iterator.hasNext() && isContentInFlow && isNotABreakable );
        // next is the first view not in this segment. layout compares against it to know when a
        // new segment begins.
        return new SegmentInfo( offset, width, minwidth, maxHeight, v );
      }
    }
    finally
    {
      iterator.unfreeze();
    }
  }

  /**
   * Result of getSegmentSize. segmentLen is the number of views covered, including nulls, and next
   * is the view after the segment, or null.
   */
  private class SegmentInfo
  {

    private int width;

    private int height;

    private int segmentLen;

    private View next;

    private int minWidth;

    public SegmentInfo( int segmentLen, int width, int minWidth, int height, View next )
    {
      this.width = width;
      this.minWidth = minWidth;
      this.height = height;
      this.segmentLen = segmentLen;
      this.next = next;
    }

  }

  @Override
  public ViewPositionInfo getViewForPosition( Point position, Rectangle a )
  {
    Rectangle rect = a.getBounds();
    if( view.getVisibility() != VisibilityValue.VISIBLE )
    {
      return null;
    }
    int boxX = rect.x + view.getLeftInset();
    int boxY = rect.y + view.getTopInset() + view.getContentVerticalOffset();
    ViewPositionInfo returnValue = null;
    StackManager floatManager = ( (BlockView)view ).isPositionRoot() ? ( (BlockView)view ).getPositionManager( false ) : null;
    if( floatManager != null )
    {
      returnValue = floatManager.getViewForPosition( position, a, StackManager.MODE_ALL_NON_NEGATIVE );
      if( returnValue != null )
      {
        return returnValue;
      }
    }

    ViewPositionInfo fallback = null;

    for( Layout.PositionInfo child : getChildren() )
    {
      if( child.view == null )
      {
        continue;
      }
      rect.setBounds( child.x + boxX, child.y + boxY, child.view.getOuterWidth(), child.view.getOuterHeight() );
      if( rect.contains( position ) )
      {
        returnValue = child.view.getViewForPosition( position, rect );
        if( returnValue == null )
        {
          return new ViewPositionInfo( rect, child.view, child.view.getViewCount() != 0 );
        }
        else if( returnValue.isFallback() )
        {
          // other elements in the row can provide an exact match, these are preferred
          fallback = returnValue;
        }
        else
        {
          return returnValue;
        }
      }
    }

    if( fallback != null )
    {
      return fallback;
    }

    if( floatManager != null )
    {
      returnValue = floatManager.getViewForPosition( position, a, StackManager.MODE_NEGATIVE );
      if( returnValue != null )
      {
        return returnValue;
      }
    }

    return null;
  }

  @Override
  protected boolean getVisibileNormalFlowElements( Rectangle2D clip, DOMUtils.ResultMap result )
  {
    int currentX = 0;
    int startY = 0;
    int currentY = 0;
    int lineHeight = 0;
    PositionInfo recentInfo = null;
    boolean hasVisibleElements = false;
    boolean wholeLineVisible = true;
    boolean wasBreak = false;
    DOMUtils.ResultMap lineElements = new DOMUtils.ResultMap( result.getBaseClip() );
    // Clipping state is carried over from previous blocks, so only the first rendered line overall
    // may be clipped.
    boolean isFirstLine = !Boolean.TRUE.equals( result.getProperty( DOMUtils.ClippingProperty.FirstLineRendered ) );
    for( DOMUtils.ClippingProperty p : DOMUtils.ClippingProperty.values() )
    {
      if( result.isSet( p ) )
      {
        lineElements.setProperty( p, Boolean.TRUE );
      }
    }

    List<PositionInfo> positionsToCheck = this.childPositions;
    if( view.isListItemWithMarker() )
    {
      // The list marker at index 0 is not part of the visible text lines.
      positionsToCheck = this.childPositions.subList( 1, this.childPositions.size() );
    }
    for( Layout.PositionInfo info : positionsToCheck )
    {
      if( !info.paintInFlow )
      {
        continue;
      }
      Rectangle2D subClip = new Rectangle2D.Double( clip.getX() - info.getX(), clip.getY() - info.getY(), clip.getWidth(), clip.getHeight() );
      Rectangle span = info.view.getSpan();
      int elementY = info.y + info.view.getContentHeight();

      Element element = info.view.getElement();
      DOMUtils.DOMVisibilityResult viewResult = lineElements.get( element );
      if( viewResult == null )
      {
        viewResult = new DOMUtils.DOMVisibilityResult();
        lineElements.put( element, viewResult );
      }

      // Views above the clip, or views already painted, count only as fill lines that keep the
      // vertical space.
      if( span.y + span.height < subClip.getMinY() || skippedByPainter( info.view ) )
      {
        // hidden view, it is collected as fill line
        if( recentInfo == null )
        {
          startY = info.y;
          currentY = Math.max( elementY, currentY );
          lineHeight = getViewLineHeight( info.view );
          recentInfo = info;
          wasBreak = info.view.isBreak();
        }
        else if( currentY < elementY && ( !info.view.isBreak() || wasBreak ) )
        {
          // a new hidden line starts; the previous line is added as fill line
          addFillLine( Math.max( lineHeight, currentY - startY ), recentInfo, lineElements, element, viewResult );
          // A CR marker ends the hidden area without starting a fill line of its own.
          if( info.view instanceof VariableSpaceView && ( (VariableSpaceView)info.view ).isCRmarker() )
          {
            recentInfo = null;
            continue;
          }
          startY = info.y;
          currentY = Math.max( elementY, currentY );
          lineHeight = getViewLineHeight( info.view );
        }
        else
        {
          // the view is on the same line
          startY = Math.min( info.y, startY );
          lineHeight = Math.max( getViewLineHeight( info.view ), lineHeight );
        }
        wasBreak = info.view.isBreak();

        recentInfo = info;
        continue;
      }

      // A visible view below the collected hidden views closes them as one fill line.
      if( recentInfo != null && currentY < elementY )
      {
        // the hidden views in front of this view are added as fill line
        addFillLine( lineHeight, recentInfo, lineElements, element, viewResult );
        recentInfo = null;
      }

      boolean isTransparent = isTransparentContent( info.view );
      boolean isBRonContentLine = info.view.isBreak() && !wasBreak;
      // With WholeContentOnly a view counts only if its bottom fits the clip. A break on a content
      // line is tested by its top.
      int checkY = (int)( result.isSet( DOMUtils.ClippingProperty.WholeContentOnly ) && !isBRonContentLine ? span.getMaxY() : span.y );

      // A new line is recognised when x goes back, when x is the same but y goes down, or when the
      // view lies below the clip. Views below the clip count only after the first line and when
      // they are not transparent.
      if( info.x < currentX || ( info.x == currentX && info.y > currentY ) || checkY > subClip.getMaxY() && !isTransparent && !isFirstLine )
      {
        // A line is reported only when all of its views are visible, so partly clipped lines are
        // left out.
        if( wholeLineVisible )
        {
          if( hasVisibleElements )
          {
            result.setProperty( DOMUtils.ClippingProperty.FirstLineRendered, Boolean.TRUE );
            lineElements.setProperty( DOMUtils.ClippingProperty.FirstLineRendered, Boolean.TRUE );
            isFirstLine = false;
          }
          result.merge( lineElements );
        }
        lineElements.clear();
        viewResult = new DOMUtils.DOMVisibilityResult();
        lineElements.put( element, viewResult );
        wholeLineVisible = true;
      }
      currentX = info.x;
      currentY = info.y;
      boolean visible = false;
      wasBreak = info.view.isBreak();
      if( checkY <= subClip.getMaxY() || isFirstLine || isTransparent )
      {
        visible = info.view.getVisibleDOM( subClip, lineElements );
      }
      else
      {
        result.setFirstClippedContentLocation( -subClip.getY() );
      }
      // A break on a content line never decides whether the line is visible.
      if( !isBRonContentLine )
      {
        wholeLineVisible &= visible;
        hasVisibleElements |= visible;
      }
    }
    // Trailing hidden views count only when nothing visible was found.
    if( recentInfo != null && !hasVisibleElements )
    {
      //only if line fill is last line
      result.put( recentInfo.view.getElement(), new DOMUtils.DOMVisibilityResult().addFillLine( recentInfo.view, lineHeight ) );
    }

    if( lineElements.size() > 0 && wholeLineVisible )
    {
      result.merge( lineElements );
    }
    if( hasVisibleElements )
    {
      result.setProperty( DOMUtils.ClippingProperty.FirstLineRendered, Boolean.TRUE );
      lineElements.setProperty( DOMUtils.ClippingProperty.FirstLineRendered, Boolean.TRUE );
    }
    return hasVisibleElements;
  }

  private void addFillLine( int lineHeight, PositionInfo recentInfo, DOMUtils.ResultMap lineElements, Element element,
      DOMUtils.DOMVisibilityResult viewResult )
  {
    Element recentElement = recentInfo.view.getElement();
    DOMUtils.DOMVisibilityResult partResult;
    if( recentElement == element )
    {
      partResult = viewResult;
    }
    else
    {
      partResult = lineElements.get( recentElement );
      if( partResult == null )
      {
        partResult = new DOMUtils.DOMVisibilityResult();
        lineElements.put( recentElement, partResult );
      }
    }
    partResult.addFillLine( recentInfo.view, lineHeight );
  }

  private int getViewLineHeight( BoxView view )
  {
    Insets margins = view.getMargins();
    int marginTopBottom = margins.top + margins.bottom;
    int viewHeight = view.getOuterHeight() + marginTopBottom;
    if( view instanceof ContentView )
    {
      /*
       * We're in a paragraph, get the line height of the view
       */
      viewHeight = view.getLineHeight() > 0 ? view.getLineHeight()
          : Math.max( viewHeight, (int)Math.round( InlineLayout.DEFAULT_LINE_HEIGHT * view.getFontSize() ) );
    }
    return viewHeight;
  }

  private boolean skippedByPainter( BoxView view )
  {
    return view.getPainter() != null && view.getPainter().wasPainted();
  }

  private boolean isTransparentContent( BoxView view )
  {
    return view instanceof VariableSpaceView && !view.isBreak();
  }

  @Override
  public Rectangle getSpan()
  {
    return span;
  }

  private static class ParagraphIterator extends Segment implements AttributedCharacterIterator
  {

    private final BlockView block;

    private Set<AttributedCharacterIterator.Attribute> set;

    private int start;

    private int end;

    private Document doc;

    private static final NumericShaper SHAPER = NumericShaper.getShaper( NumericShaper.EUROPEAN );

    /**
     * Constructor for the ParagraphIterator class.
     * 
     * @param block   The element to create an iterator for
     */
    public ParagraphIterator( BlockView block )
    {
      this( block, block.getStartOffset(), block.getEndOffset() );
    }

    public ParagraphIterator( BlockView view, int startIdx, int endIdx )
    {
      this.block = view;
      this.start = startIdx;
      this.end = endIdx;
      try
      {
        doc = block.getDocument();
        doc.getText( start, Math.max( 0, end - start ), this );
      }
      catch( BadLocationException e )
      {
        Logger.error( e );
      }
    }

    /**
     * Gets the beginning index of the paragraph content 
     * skipping over whitespace if necessary
     * @return The beginning index of the paragraph content,
     * skipping over whitespace if necessary
     */
    public int getContentStart()
    {
      int startIdx;
      for( startIdx = offset; startIdx < array.length - 1; startIdx++ )
      {
        if( !Character.isWhitespace( array[startIdx] ) )
        {
          break;
        }
      }

      // Converts the array index back to a document offset. Stops at the last character, so an
      // all-whitespace text gives its end.
      return startIdx + ( start - offset );
    }

    /**
     * Gets the ending index of the paragraph content
     * skipping over whitespace, if necessary
     * @return the ending index of the paragraph content
     * skipping over whitespace, if necessary
     */
    public int getContentEnd()
    {
      int endIdx;
      // Scans back over trailing whitespace. Without content it returns the segment start.
      for( endIdx = offset + count; endIdx > 0; endIdx-- )
      {
        if( !Character.isWhitespace( array[endIdx - 1] ) )
        {
          break;
        }
      }

      return endIdx + ( start - offset );
    }

    /**
     * Gets the set of annotation keys
     * @return  The set of annotation keys
     */
    private Set<Attribute> getSet()
    {
      if( set == null )
      {
        set = new HashSet<Attribute>();
        set.add( TextAttribute.BIDI_EMBEDDING );
        set.add( TextAttribute.RUN_DIRECTION );
      }

      return set;
    }

    /**
     * Gets the iterator's annotation keys
     * @return the iterator's annotation keys
     */
    @Override
    public Set<Attribute> getAllAttributeKeys()
    {
      return getSet();
    }

    /**
     * Gets the value of a named annotation key
     * @param key   The annotation key
     * @return      The value of an annotation key,
     * or null if the key is not supported
     */
    @Override
    public Object getAttribute( Attribute key )
    {
      AtomicInteger level = new AtomicInteger();
      Element leaf = getLeafView( block, getIndex(), level );
      if( key == TextAttribute.BIDI_EMBEDDING )
      {
        return level.get();
      }
      else if( key == TextAttribute.NUMERIC_SHAPING )
      {
        return SHAPER;
      }
      else if( key == TextAttribute.RUN_DIRECTION )
      {
        // The run direction comes from the CSS direction of the leaf.
        return StyleResolver.getAttributeValue( leaf, AttributeFinder.DIRECTION ).getValue() == Direction.LTR
            ? TextAttribute.RUN_DIRECTION_LTR
            : TextAttribute.RUN_DIRECTION_RTL;
      }

      return null;
    }

    /**
     * Gets a map containing the annotations at the current
     * character position
     * @return a map containing the annotations at the current
     * character position
     */
    @Override
    public Map<Attribute, Object> getAttributes()
    {
      HashMap<Attribute, Object> map = new HashMap<Attribute, Object>( 2 );
      for( Attribute att : getSet() )
      {
        map.put( att, getAttribute( att ) );
      }
      return map;
    }

    /**
     * Gets the leaf element from the given element that contains 
     * the given position.
     *
     * @param parent the parent to search
     * @param position the position to search for >= 0.
     * @param level receives the embedding level of the leaf
     * @return the element
     */
    private Element getLeafView( BlockView parent, int position, AtomicInteger level )
    {
      Element elem = parent.getElement();
      int lvl = 0;
      while( elem != null && !elem.isLeaf() )
      {
        int bidi = StyleResolver.getAttributeValue( elem, AttributeFinder.UNICODEBIDI ).getValue();
        int dir = StyleResolver.getAttributeValue( elem, AttributeFinder.DIRECTION ).getValue();
        // The sign from an enclosing element must not take part in the even/odd arithmetic below,
        // so only the magnitude is used.
        lvl = Math.abs( lvl );
        if( bidi != UnicodeBidi.NORMAL )
        {
          if( dir == Direction.LTR )
          {
            // Raises the level to the next even (left-to-right) embedding level above the current
            // one. For example, 0 becomes 2 and 1 becomes 2.
            lvl = lvl + 2 - lvl % 2;
          }
          else
          {
            // Raises the level to the next odd (right-to-left) embedding level above the current
            // one. For example, 0 becomes 1 and 1 becomes 3.
            lvl = lvl + 1 + lvl % 2;
          }
          if( bidi == UnicodeBidi.OVERRIDE )
          {
            // A negative level marks unicode-bidi override for this element. Math.abs at the
            // top of the loop restores the magnitude before a deeper ancestor adds its own
            // embedding.
            lvl = -lvl;
          }
        }
        int index = elem.getElementIndex( position );
        if( index < 0 )
        {
          return elem;
        }
        elem = elem.getElement( index );
      }
      if( level != null )
      {
        level.set( lvl );
      }
      return elem;
    }

    /**
     * Gets the embedding level of the leaf element at the given position.
     * @return the embedding level of the leaf element at the given position.
     */
    private int getBidiStatus( int position )
    {
      AtomicInteger level = new AtomicInteger();
      getLeafView( block, position, level );
      return level.get();
    }

    /**
     * Gets the limit of the run that the current character is part of.
     * @return The limit of the run in the text that the current character
     * is part of
     */
    @Override
    public int getRunLimit()
    {
      int end = getEndIndex();
      int localPosition = getIndex();
      int startLevel = getBidiStatus( localPosition );
      int currentLevel = startLevel;
      // The run limit is found by testing each following position, which costs one tree walk per
      // character.
      while( startLevel == currentLevel && localPosition < end )
      {
        localPosition++;
        currentLevel = getBidiStatus( localPosition );
      }
      return localPosition;
    }

    /**
     * Gets the limit of the run that the current character is part of.
     * @param   attribute
     * @return The limit of the run in the text that the current character
     * is part of
     */
    @Override
    public int getRunLimit( Attribute attribute )
    {
      return getRunLimit();
    }

    /**
     * Gets the limit of the run that the current character is part of.
     * @param   attributes 
     * @return The limit of the run in the text that the current character
     * is part of
     */
    @Override
    public int getRunLimit( Set<? extends Attribute> attributes )
    {
      return getRunLimit();
    }

    /**
     * Gets the starting index of a run
     * @return The starting index of the run that the current character
     * is part of
     */
    @Override
    public int getRunStart()
    {
      int start = block.getStartOffset();
      int localPosition = getIndex();
      int startLevel = getBidiStatus( localPosition );
      int currentLevel = startLevel;
      while( startLevel == currentLevel && localPosition > start )
      {
        localPosition--;
        currentLevel = getBidiStatus( localPosition );
      }
      return localPosition;
    }

    /**
     * Gets the starting index of a run
     * @param   attribute
     * @return The starting index of the run that the current character
     * is part of
     */
    @Override
    public int getRunStart( Attribute attribute )
    {
      return getRunStart();
    }

    /**
     * Gets the starting index of a run
     * @param   attributes 
     * @return The starting index of the run that the current character
     * is part of
     */
    @Override
    public int getRunStart( Set<? extends Attribute> attributes )
    {
      return getRunStart();
    }

    /**
     * Creates a clone
     * @return The clone
     */
    @Override
    public Object clone()
    {
      // The clone covers the whole block again, starting at its first character.
      return new ParagraphIterator( block );
    }
  }

  private static class LevelList extends ArrayList<LevelInfo>
  {

    private static final long serialVersionUID = 1L;

    private int maxLevel = 0;

    private boolean[] levelUsed;

    private final int offset;

    /**
     * Create a new LevelList.
     * 
     * @param offset the document offset the level positions are relative to
     */
    public LevelList( int offset )
    {
      super();
      this.offset = offset;
    }

    /**
     * Reorders the child elements starting at the given position and spanning
     * the given length according to the Bidi information stored in the LevelList.
     *
     * @param positions the positions of the child elements
     * @param start the start index
     * @param length the length of the elements
     */
    public void reorder( List<PositionInfo> positions, int start, int length )
    {
      // Zero or one child cannot be reordered.
      if( length <= 1 )
      {
        return;
      }
      // A trailing view defined as "CR" keeps its place at the line end and is excluded from
      // reordering.
      if( positions.get( start + length - 1 ).view.getAttributes().isDefined( "CR" ) )
      {
        length--;
      }

      int startX = Integer.MAX_VALUE;
      int endX = Integer.MIN_VALUE;
      byte[] levels = new byte[length];
      for( int i = 0; i < length; i++ )
      {
        PositionInfo child = positions.get( start + i );
        startX = Math.min( child.x, startX );
        endX = Math.max( child.x + child.width, endX );
        // get the bidi levels
        levels[i] = (byte)getLevel( child.view );
      }

      // reorder using Bidi algorithm
      PositionInfo[] children = positions.subList( start, start + length ).toArray( new PositionInfo[length] );
      // The PositionInfo objects are permuted into visual order by their bidi levels. The array is
      // a copy, so the list is rewritten below.
      Bidi.reorderVisually( levels, 0, children, 0, length );

      // reassign coordinates according to the rearranged order
      int position = startX;
      for( int i = 0; i < length; i++ )
      {
        PositionInfo info = children[i];
        info.x = position;
        position += info.width;
        positions.set( start + i, info );
      }
    }

    @Override
    public boolean add( LevelInfo o )
    {
      // maxLevel must cover every added level because the usage tables are sized maxLevel + 1.
      maxLevel = Math.max( maxLevel, o.level );
      return super.add( o );
    }

    /**
     * @return true if the lowest used level is LTR or
     * if no levels are present.
     */
    public boolean isPrimaryLTR()
    {
      if( levelUsed == null )
      {
        levelUsed = new boolean[maxLevel + 1];
        for( LevelInfo info : this )
        {
          levelUsed[info.level] = true;
        }
      }
      for( int i = 0; i < maxLevel; i++ )
      {
        if( levelUsed[i] )
        {
          // The lowest level that is used decides the primary direction. An even level means left
          // to right.
          return ( i % 2 == 0 ) ? true : false;
        }
      }
      return true;
    }

    /**
     * Simplifies the list of levels: unused levels are removed and
     * neighbours with the same level are merged.
     */
    public void compile()
    {
      if( levelUsed == null )
      {
        levelUsed = new boolean[maxLevel + 1];
        for( LevelInfo info : this )
        {
          levelUsed[info.level] = true;
        }
      }
      boolean allUsed = true;
      for( int i = 0; i < levelUsed.length; i++ )
      {
        allUsed = allUsed && levelUsed[i];
      }
      if( allUsed )
      {
        // nothing can be simplified
        return;
      }

      // levels above an unused level are shifted down
      boolean changedLevel = false;
      // Levels are shifted down by 2 rather than 1 so their parity, and with it the direction,
      // stays the same.
      for( int level = maxLevel; level > 1; level-- )
      {
        // The level directly below has no run, so runs at this level can move down without
        // changing the visual order.
        if( !levelUsed[level - 1] )
        {
          for( LevelInfo info : this )
          {
            if( info.level == level )
            {
              info.level -= 2;
              changedLevel = true;
            }
          }
        }
      }

      // When no level changed, merging only makes sense if two neighbouring runs share a level.
      if( !changedLevel )
      {
        int last = -1;
        boolean mergePossible = false;
        for( LevelInfo info : this )
        {
          if( last == info.level )
          {
            mergePossible = true;
            break;
          }
          last = info.level;
        }
        if( !mergePossible )
        {
          // no sense compressing further
          return;
        }
      }
      else
      {
        // The levels were shifted, so the usage table is rebuilt for the new values.
        levelUsed = new boolean[maxLevel + 1];
        for( LevelInfo info : this )
        {
          levelUsed[info.level] = true;
        }
      }

      List<LevelInfo> compiled = new ArrayList<LevelInfo>( this.size() );
      LevelInfo last = null;
      for( LevelInfo info : this )
      {
        if( last == null )
        {
          last = info;
          compiled.add( info );
        }
        else
        {
          if( last.level == info.level )
          {
            // Neighbouring runs with the same level are merged into the first one, extending its
            // end.
            last.end = info.end;
          }
          else
          {
            compiled.add( info );
            last = info;
          }
        }
      }
      clear();
      addAll( compiled );
    }

    /**
     * Fetches the level for the given child according to
     * the Bidi information stored in this LevelList.  If there is no
     * matching level, the primary direction is used.
     *
     * @param child the view of the child
     * @return the level >= 0
     */
    public int getLevel( View child )
    {
      // The runs are stored relative to the block start offset, so the child's document offset is
      // converted first.
      int start = child.getStartOffset() - offset;
      for( LevelInfo info : this )
      {
        if( info.start <= start && info.end > start )
        {
          return info.level;
        }
      }
      // A child outside every run gets the primary direction: level 0 for left to right, 1 for
      // right to left.
      return isPrimaryLTR() ? 0 : 1;
    }

  }

  /**
   * Represents the use of a range of characters 
   * with a given bidi level.
   */
  private static class LevelInfo
  {

    /**
     * Level of the characters.
     */
    private int level;

    /**
     * Start of the character interval (offset).
     */
    private int start;

    /**
     * End of the character interval (exclusive).
     */
    private int end;

    /**
     * Constructs information about a range of characters
     * and their level.
     */
    public LevelInfo( int level, int start, int end, LevelList parent )
    {
      this.level = level;
      this.start = start;
      this.end = end;
    }

    /**
     * Stringizes this object.
     */
    @Override
    public String toString()
    {
      return "Bidi-level " + level + ", location(" + start + ":" + end + ")";
    }

  }

  private class ViewIterator
  {

    private int position;

    private BoxView stack;

    private int positionFreeze;

    private BoxView stackFreeze;

    public boolean hasNext()
    {
      // The pushed-back view comes before the remaining children.
      return stack != null || position < view.getViewCount();
    }

    public int getRemainingCount()
    {
      // A pushed-back view counts as one extra remaining view.
      return view.getViewCount() - position + ( stack != null ? 1 : 0 );
    }

    public BoxView next()
    {
      if( stack != null )
      {
        BoxView temp = stack;
        stack = null;
        return temp;
      }
      return (BoxView)view.getView( position++ );
    }

    public BoxView peek()
    {
      return stack != null ? stack : position < view.getViewCount() ? (BoxView)view.getView( position ) : null;
    }

    public void step()
    {
      if( stack != null )
      {
        stack = null;
      }
      else
      {
        position++;
      }
    }

    public void step( int steps )
    {
      if( stack != null )
      {
        // A pushed-back view takes up one of the steps without moving the child position.
        steps--;
        stack = null;
      }
      position += steps;
    }

    /**
     * Only one snapshot exists, so freeze and unfreeze cannot be nested. The look-ahead methods
     * restore it in a finally block.
     */
    public void freeze()
    {
      positionFreeze = position;
      stackFreeze = stack;
    }

    public void unfreeze()
    {
      position = positionFreeze;
      stack = stackFreeze;
    }

    /**
     * Pushback has one slot. A second push before the next step or next replaces the first view.
     */
    public void push( BoxView view )
    {
      stack = view;
    }

  }

  private static class BidiDualIterator extends BreakIterator
  {

    private int currentBase;

    private int currentLevel;

    private int currentIndex;

    /**
     * the offset from parent.. 
     */
    private int offset;

    private int startIndex;

    private final LevelList levels;

    private final BreakIterator base;

    private final int length;

    /**
     * If the text of the base iterator starts at 0, the level positions are shifted by this offset
     */
    private int baseOffset = 0;

    public BidiDualIterator( BreakIterator base, LevelList levels, int offset, int length )
    {
      this.base = base;
      this.levels = levels;
      this.length = length;
      startIndex = 0;
      // Skips the levels that end before the paragraph offset, so the first level boundary lies
      // inside the paragraph.
      while( startIndex < levels.size() && offset >= levels.get( startIndex ).end + levels.offset )
      {
        startIndex++;
      }
      this.offset = offset;
      // A text whose begin index is 0 is indexed relative to the paragraph. The level positions
      // are shifted by the paragraph offset so both sequences use the same coordinates.
      if( base.getText().getBeginIndex() == 0 )
      {
        baseOffset = offset;
        this.offset = 0;
      }
    }

    @Override
    public int first()
    {
      currentBase = base.first();
      currentIndex = startIndex - 1;
      nextLevel();
      return current();
    }

    @Override
    public int last()
    {
      currentBase = base.last();
      currentLevel = -1;
      currentIndex = levels.size() - 1;
      while( currentIndex >= 0 )
      {
        int pos = levels.get( currentIndex ).end + levels.offset - baseOffset;
        // Only a level boundary strictly inside the text counts as a last break. Otherwise the
        // word iterator's last position is used.
        if( pos > offset && pos < offset + length )
        {
          currentLevel = pos;
          break;
        }
        currentIndex--;
      }
      return Math.max( currentBase, currentLevel );
    }

    @Override
    public int next( int n )
    {
      int result = -1;
      for( int i = 0; i < n; i++ )
      {
        result = next();
        if( result == -1 )
        {
          return result;
        }
      }
      return result;
    }

    @Override
    public int next()
    {
      if( currentBase == -1 )
      {
        return nextLevel();
      }
      // Both break sequences reached the same offset, so both advance to avoid reporting the
      // offset twice.
      if( currentBase == currentLevel )
      {
        nextBase();
        nextLevel();
      }
      else if( ( currentBase < currentLevel ) || ( currentLevel == -1 ) )
      {
        nextBase();
      }
      else
      {
        if( currentLevel != -1 )
        {
          nextLevel();
        }
      }
      return current();
    }

    private int nextBase()
    {
      currentBase = base.next();
      return currentBase;
    }

    private int nextLevel()
    {
      if( currentLevel != -1 )
      {
        currentIndex++;
        if( currentIndex < levels.size() )
        {
          currentLevel = levels.get( currentIndex ).end + levels.offset - baseOffset;
          // Level boundaries at or beyond the end of the text are not breaks, so the level
          // sequence ends there.
          if( currentLevel >= length + offset )
          {
            currentLevel = -1;
          }
        }
        else
        {
          currentLevel = -1;
        }
      }
      return currentLevel;
    }

    @Override
    public int previous()
    {
      // Only forward iteration is supported, because both sequences are merged forward.
      throw new IllegalStateException( "previous cannot be used on the dual iterator" );
    }

    @Override
    public int following( int offset )
    {
      throw new IllegalStateException( "following cannot be used on the dual iterator" );
    }

    @Override
    public int current()
    {
      // A value of -1 marks a finished sequence, and then the other sequence decides alone.
      if( currentBase == -1 )
      {
        return currentLevel;
      }
      if( currentLevel == -1 )
      {
        return currentBase;
      }
      // The next break is the nearer one of the word break and the level boundary, so a fragment
      // never crosses a bidi run.
      return Math.min( currentBase, currentLevel );
    }

    @Override
    public CharacterIterator getText()
    {
      return base.getText();
    }

    @Override
    public void setText( CharacterIterator newText )
    {
      throw new IllegalStateException( "setText cannot be used on the dual iterator" );
    }
  }

  private static class ChildIterator implements Iterator<BoxView>
  {

    private BlockView parent;

    private int index;

    public ChildIterator( BlockView parent )
    {
      this.parent = parent;
    }

    @Override
    public boolean hasNext()
    {
      return index < parent.getViewCount();
    }

    @Override
    public BoxView next()
    {
      if( index < parent.getViewCount() )
      {
        return (BoxView)parent.getView( index++ );
      }

      return null;
    }

    @Override
    public void remove()
    {
      throw new UnsupportedOperationException();
    }
  }
}
