package com.inet.html.views.layouts;

import com.inet.html.css.StyleResolver;
import com.inet.html.finder.AttributeFinder;
import com.inet.html.parser.converter.DisplayValue;
import com.inet.html.parser.converter.LengthUnit;
import com.inet.html.parser.converter.ListPositionValue;
import com.inet.html.parser.converter.VerticalAlign;
import com.inet.html.parser.converter.VisibilityValue;
import com.inet.html.views.BlockView;
import com.inet.html.views.BoxView;
import com.inet.html.views.HtmlRootView;
import com.inet.html.views.ImageView;
import com.inet.html.views.RenderContext;
import com.inet.html.views.TableView;
import com.inet.html.views.ViewPositionInfo;

import java.awt.FontMetrics;
import java.awt.Insets;
import java.awt.Point;

import javax.swing.JEditorPane;
import javax.swing.JViewport;
import javax.swing.text.BadLocationException;
import javax.swing.text.Position;
import javax.swing.text.StyleConstants;
import javax.swing.text.View;

/**
 * Works only for block Views, because they would be the child views
 */
public class BlockLayout extends Layout {

    private java.awt.Rectangle span = new java.awt.Rectangle();

    /**
     * Creates new BlockLayout
     * 
     * @param view
     */
    public BlockLayout( BoxView view ) {
        super( view );
        childPositions = new java.util.ArrayList<Layout.PositionInfo>( view.getViewCount() );
    }

    @Override
    protected void calculateCollapsedMargins() {
        View parent = view.getParent();
        boolean collapseTop = view.getBottomInset() == 0;
        boolean collapseBottom = view.getBottomInset() == 0;
        Insets isTB = ( (BlockView)view ).getMargins();
        if( parent != null && parent instanceof BoxView && !( parent instanceof HtmlRootView ) ) {
            BoxView boxParent = (BoxView)parent;
            if( parent instanceof ILayouted ) {
                Layout layout = ( (ILayouted)parent ).getLayout();
                if( layout instanceof BlockLayout ) {
                    if( boxParent.getTopInset() == 0 && getChild( boxParent, true ) == view ) {
                        collapseTop = false;
                        isTB.top = 0;
                    }
                    if( boxParent.getBottomInset() == 0 && getChild( boxParent, false ) == view ) {
                        collapseBottom = false;
                        isTB.bottom = 0;
                    }
                }
            }
        }
        if( collapseTop ) {
            isTB.top = getCollapsedMargin( true );
        }
        if( collapseBottom ) {
            isTB.bottom = getCollapsedMargin( false );
        }
    }

    private int getCollapsedMargin( boolean top ) {
        BoxView currentView = view;
        Insets margins = null;
        int maxMargin = Integer.MIN_VALUE;
        int minMargin = Integer.MAX_VALUE;
        do {
            margins = ( (BlockView)currentView ).getOriginalMargins();
            maxMargin = Math.max( maxMargin, top ? margins.top : margins.bottom );
            minMargin = Math.min( minMargin, top ? margins.top : margins.bottom );

            if( currentView.getTopInset() > 0 || currentView.getBottomInset() > 0 ) {
                return collapseMargin( maxMargin, minMargin );
            }
            currentView = (BoxView)getChild( currentView, top );
        } while( currentView != null && currentView instanceof BlockView && currentView.isBlock() );
        return collapseMargin( maxMargin, minMargin );
    }

    /**
     * gets the point which the span is relative to, in the parent the box has its upper left, upper right or bottom
     * corner.
     */
    private java.awt.Point getReferencePoint() {
        return ( (BlockView)view ).getLeftUpperCorner( view );
    }

    @Override
    public java.awt.Rectangle layout( boolean hard ) {
        int cssHeight = adjustHeight();
        if( cssHeight != Integer.MIN_VALUE ) {
            setCurrentHeight( cssHeight );
        }
        // Width is clamped by min/max before the children are laid out, so every child sees the
        // constrained width; height is clamped again after the loop.
        java.awt.Dimension dim = applyMinMaxValue( true, width, 0 );
        if( dim != null ) {
            width = dim.width;
        }

        int height = 0;
        int n = view.getViewCount();
        childPositions.clear();
        PositionInfo markerPos = null;
        StackManager posManager = ( (BlockView)view ).getPositionManager( false );
        Point reference = null;
        java.awt.Rectangle minRequired = new java.awt.Rectangle();
        // The span starts at the content box and grows by union with each child span, so floats or
        // relative children outside the box widen it.
        span.setBounds( 0, 0, width, 0 );
        java.awt.Rectangle bounds = new java.awt.Rectangle( 0, 0, width, 0 );
        StackManager.LineSpaceInfo line = null;
        int prevMarginBottom = 0;
        // Loop rule: height is the bottom of the last in-flow child without its bottom margin;
        // that margin is kept in prevMarginBottom so it can collapse with the next child's top
        // margin.
        for( int i = 0; i < n; i++ ) {
            BoxView childView = (BoxView)view.getView( i );
            PositionInfo currentPos = new PositionInfo( childView );

            // The assignment inside the condition means posManager is taken from the nearest
            // positioning ancestor for out-of-flow children and stays set for the in-flow children
            // after them.
            if( !childView.isInFlow() && ( posManager = ( (BlockView)view ).getPositionManager( true ) ) != null ) {
                if( childView.isFloating() ) {
                    childView.performLayoutWidth();
                    childView.performLayout( hard );
                }
                // Out-of-flow children are placed at the current flow height including the pending
                // bottom margin, and are not added to childPositions, so hit testing reaches them
                // only through the stack manager.
                posManager.addView( childView, 0, height + prevMarginBottom );
                posManager.notifyNewLine( height + prevMarginBottom );
                // Only atomic inline-level boxes widen their own span with floating or relative
                // children; this keeps their shrink-to-fit size covering those children.
                if( ( (BlockView)view ).isAtomicInlineLevelBox()
                    && ( childView.isFloating() || childView.getPosition() == com.inet.html.parser.converter.Position.RELATIVE ) ) {
                    if( reference == null ) {
                        reference = getReferencePoint();
                    }
                    Point pos = posManager.getPositionInfo( childView );
                    // The manager returns coordinates in the position root's space; subtracting
                    // the reference corner makes them relative to this box.
                    pos.x -= reference.x;
                    pos.y -= reference.y;
                    java.awt.Rectangle childSpan = new java.awt.Rectangle( pos.x, pos.y, childView.getOuterWidth(),
                                                                      childView.getOuterHeight() );
                    union( span, childSpan );
                }
            } else {
                childView.performLayoutWidth();
                childPositions.add( currentPos );
                if( childView.isMarker() ) { // NOPMD not collapsible if
                    ListPositionValue listPos = StyleResolver.getAttributeValue( childView.getElement(),
                                                                                 AttributeFinder.LIST_STYLE_POSITION );
                    // An outside marker takes no vertical space; it is held back and placed beside
                    // the next in-flow child, and continue skips the height step for it.
                    if( listPos != null && listPos.getType() == ListPositionValue.OUTSIDE ) {
                        markerPos = currentPos;
                        continue;
                    }
                }
                // SPEC 9.5.2 clearance of floating boxes
                if( posManager != null && childView.getClear() != StackManager.CLEAR_NONE ) {
                    // Clearance asks for a one-pixel-high strip almost the full width; the y of
                    // the found line becomes the new flow height, pushing the child below the
                    // cleared floats.
                    minRequired.width = Math.max( width - 2, 1 );
                    minRequired.height = 1;
                    if( reference == null ) {
                        reference = getReferencePoint();
                    }
                    bounds.y = height + reference.y;
                    line = posManager.findLineSpace( minRequired, bounds, childView.getClear(), view.getJustification() );
                    height = line.getY() - reference.y;
                }
                Insets margin = childView.getMargins();
                // The first child's top margin is added whole; later ones collapse with the
                // previous bottom margin. Example: prev bottom 20, top 10 gives 20, not 30.
                height += ( i != 0 ? collapseMargin( margin.top, prevMarginBottom ) : margin.top );
                // make a free linespace for the inline block, and place the
                // view on that
                // position
                // once the block box is placed the bounds could be adapted
                if( posManager != null && childView.getDisplay() == DisplayValue.TABLE ) {
                    minRequired.width = childView.getOuterWidth();
                    minRequired.height = 1;
                    if( reference == null ) {
                        reference = getReferencePoint();
                    }
                    bounds.y = height + reference.y;
                    bounds.x = reference.x;
                    line = posManager.findLineSpace( minRequired, bounds, childView.getClear(), view.getJustification() );
                    height = line.getY() - reference.y;
                    int x = line.getX() - reference.x; // calc the left bounds
                    // For this display type the left and right margins are widened to the free
                    // line found next to floats. Example: width 500, line x 100, max width 300
                    // gives left +100 and right +100.
                    margin = new Insets( margin.top, x + margin.left, margin.bottom, width - x - line.getMaxWidth()
                        + margin.right ); // set it to new insets
                }
                currentPos.y = height;

                int localJustify = view.getJustification();
                if( ( childView instanceof ImageView || childView instanceof TableView )
                    && childView.getJustification() == StyleConstants.ALIGN_CENTER ) {
                    // set the justification for embedded images and tables to
                    // center...
                    localJustify = StyleConstants.ALIGN_CENTER;
                }

                int marginJustify = childView.getAutoMarginJustify();
                if( marginJustify >= 0 ) { // if there is a local auto margins attribute, take this for justify
                    localJustify = marginJustify;
                }

                switch( localJustify ) {
                    case StyleConstants.ALIGN_CENTER:
                        // Centering never puts the child left of its left margin; a child wider
                        // than the box starts at margin.left.
                        currentPos.x = Math.max( ( width - childView.getOuterWidth() ) / 2, margin.left );
                        break;
                    case StyleConstants.ALIGN_RIGHT:
                        currentPos.x = Math.max( width - childView.getOuterWidth() - margin.right, margin.left );
                        break;
                    default:
                        currentPos.x = margin.left;
                        break;
                }

                if( childView.getPosition() == com.inet.html.parser.converter.Position.RELATIVE ) { // NOPMD not collapsible if
                    // Relative offset is applied before performLayout, so the child's span is
                    // translated by the final position.
                    offsetRelative( currentPos );
                }
                java.awt.Rectangle childSpan = childView.performLayout( hard );
                if( childSpan != null && childView.getPosition() != com.inet.html.parser.converter.Position.FIXED ) { // the fixed box is outside the span
                    java.awt.Rectangle child = childSpan.getBounds();
                    child.translate( currentPos.x, currentPos.y );
                    union( span, child );
                }

                // After a block child has laid out, a stack manager may exist where none did
                // before, so later clear and inline-block checks can use it.
                if( childView.isBlock() && posManager == null ) {
                    posManager = ( (BlockView)view ).getPositionManager( false );
                }

                height += childView.getOuterHeight();
                prevMarginBottom = margin.bottom;
                // now paint the marker behind the current element
                if( markerPos != null ) {
                    if( childView.isLTR() ) {
                        // Outside markers sit before the text start: left of the child in LTR,
                        // right of it in RTL, spaced by MARKER_OFFSET.
                        markerPos.x = currentPos.x - markerPos.view.getOuterWidth() - MARKER_OFFSET;
                    } else {
                        markerPos.x = currentPos.x + currentPos.width + MARKER_OFFSET;
                    }
                    // Marker y lines up the marker's bottom with the child's first baseline,
                    // offset by the child's y position.
                    markerPos.y = currentPos.y + childView.getFirstLineBaseLine() - (int)markerPos.view.getPreferredSpan( View.Y_AXIS )
                        + childView.getTopInset();
                    markerPos = null;
                }
                // set the baseline if this view is the first one
                if( view.getFirstLineBaseLine() == 0 ) {
                    view.setFirstLineBaseLine( (short)( childView.getFirstLineBaseLine() + childView.getTopInset()
                        + childView.getMargins().top ) );
                }
                // we have to register ourself in the neartest parent
                if( childView.getPosition() == com.inet.html.parser.converter.Position.RELATIVE ) { // NOPMD not collapsible if
                    // Relative children are also registered with the positioning manager, and
                    // paintInFlow turns off so they are not drawn twice.
                    posManager = ( (BlockView)view ).getPositionManager( true );
                    if( posManager != null ) {
                        posManager.addView( childView, currentPos.x, currentPos.y );
                        currentPos.paintInFlow = false;
                    }
                }
            }
        }

        // The last bottom margin is added here because no later sibling exists to collapse it
        // with.
        int calculatedHeight = height + prevMarginBottom;
        if( view instanceof HtmlRootView ) {
            RenderContext rc = view.getRenderContext();
            int viewportHeight = rc.getViewportHeight();
            if( viewportHeight > 0 ) {
                JEditorPane text = rc.getTextContainer();
                if( text != null && text.getParent() instanceof JViewport ) {
                    // The root view fills at least the visible viewport when the editor sits in a
                    // scroll pane, so the background covers the whole visible area.
                    calculatedHeight = Math.max( calculatedHeight, viewportHeight );
                }
            }
        }
        span.height = Math.max( span.height, calculatedHeight );
        setFinalHight( cssHeight, calculatedHeight, span ); // set the final hight in case of attribute css height was not set
        if( ( (BlockView)view ).isAtomicInlineLevelBox() ) {
            setCurrentWidth( span.width );
            setCurrentHeight( span.height );
        }
        java.awt.Dimension size = applyMinMaxValue( false, getCurrentWidth(), getCurrentHeight() );
        if( size != null ) {
            setCurrentWidth( size.width );
            setCurrentHeight( size.height );
        }
        return span;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @SuppressWarnings("null")
    public java.awt.Shape modelToView( int pos, java.awt.Shape allocation, Position.Bias bias ) throws BadLocationException {
        java.awt.Rectangle rect = allocation.getBounds();
        if( view.getVisibility() != VisibilityValue.VISIBLE ) {
            throw new BadLocationException( "Location is within a unvisible Element", pos );
        }
        int boxX = rect.x + view.getLeftInset();
        int boxY = rect.y + view.getTopInset() + view.getContentVerticalOffset();
        java.awt.Shape returnValue = null;
        StackManager floatManager = ( (BlockView)view ).getPositionManager( false );
        if( floatManager != null ) { // search first in the floating managers
            // The float manager is asked first for all non-negative layers, then for the negative
            // layer only if no in-flow child matched.
            java.awt.Shape shape = floatManager.modelToView( pos, allocation, bias, StackManager.MODE_ALL_NON_NEGATIVE );
            if( shape != null ) {
                return shape;
            }
        }
        java.util.List<PositionInfo> children = getChildren();
        /*
         * The childviews are the views which are in the same level as this boxview, we just have to find the view, without getting access to the concrete document, this is
         * possible because the size of the view is known and so we know the x,y position in the document.
         */
        PositionInfo lastChild = children.size() > 0 ? children.get( children.size() - 1 ) : null;
        for( PositionInfo child : children ) {
            if( child.view.isMarker() ) continue; // marker could not be returned
            int startOffset = child.view.getStartOffset();
            int endOffset = child.view.getEndOffset();
            boolean upperEndCondition;
            // With forward bias the end offset is exclusive for all but the last child, so a
            // boundary offset goes to the following child; the last child also takes its end
            // offset.
            if( bias == Position.Bias.Forward && child != lastChild ) {
                upperEndCondition = endOffset > pos;
            } else {
                upperEndCondition = endOffset >= pos;
            }
            if( startOffset < endOffset && startOffset <= pos && upperEndCondition ) {
                rect.x = child.x + boxX;
                rect.y = child.y + boxY;
                rect.width = child.view.getOuterWidth();
                rect.height = child.view.getOuterHeight();
                returnValue = child.view.modelToView( pos, rect, bias ); // we got a view so try to find the pos within
                                                                         // the view
                break;
            }
        }
        if( floatManager != null && returnValue == null ) { // the next level is the normal flow in the same layer
            return floatManager.modelToView( pos, allocation, bias, StackManager.MODE_NEGATIVE );
        }
        if( returnValue == null && children.size() > 0 ) {
            // we may got a pos which is either before or after the described elements
            FontMetrics metrics = getFallbackFontMetrics();
            PositionInfo firstChild = children.get( 0 );
            int firstIndex = firstChild.view.getStartOffset();
            // An offset before the first child gives a one-pixel caret at the first child's left
            // edge, sized from the fallback font metrics.
            if( pos < firstIndex ) {
                // find the caret position
                int hOffset = Math.max( firstChild.view.getFirstLineBaseLine(), metrics.getAscent() );
                rect.x = firstChild.x + boxX - 1;
                rect.y = firstChild.y + boxY + firstChild.view.getFirstLineBaseLine() - hOffset;
                rect.width = 1;
                rect.height = metrics.getHeight();
                // return the caret directly, because on the caret position no additional calculation can happen
                return rect.getBounds();
            }
            int lastIndex = lastChild.view.getEndOffset();
            // An offset at or after the last child gives a caret at the right edge of the last
            // child, aligned to its bottom.
            if( pos >= lastIndex ) {
                // find the caret position
                rect.x = lastChild.x + boxX + lastChild.view.getOuterWidth();
                rect.y = lastChild.y + boxY + lastChild.view.getOuterHeight() - metrics.getHeight();
                rect.width = 1;
                rect.height = metrics.getHeight();
                // return the caret directly, because on the caret position no additional calculation can happen
                return rect.getBounds();
            }
        }
        return returnValue;
    }

    @Override
    public int viewToModel( float x, float y, java.awt.Shape allocation, Position.Bias[] biasReturn ) {
        java.awt.Rectangle rect = allocation.getBounds();
        if( view.getVisibility() != VisibilityValue.VISIBLE ) {
            return -1;
        }
        StackManager floatManager = ( (BlockView)view ).isPositionRoot() ? ( (BlockView)view ).getPositionManager( false )
                        : null;
        int boxX = rect.x + view.getLeftInset();
        int boxY = rect.y + view.getTopInset() + view.getContentVerticalOffset();
        int returnValue = -1;
        // because the floating elements must be recognized first
        if( floatManager != null ) {
            // Floats are hit tested before in-flow children because they are drawn above them.
            returnValue = floatManager.viewToModel( x, y, allocation, biasReturn, StackManager.MODE_ALL_NON_NEGATIVE );
            if( returnValue >= 0 ) {
                return returnValue;
            }
        }

        for( PositionInfo pos : getChildren() ) {
            // span is needed here, because some childviews may not intended to paint at their natural position
            java.awt.Rectangle span = pos.view.getSpan();
            // Hit testing uses each child's span, which can reach beyond its box, and spanToView
            // then turns that rectangle back into the child's own allocation.
            rect.setBounds( pos.x + boxX + span.x, pos.y + boxY + span.y, span.width, span.height );
            if( rect.contains( x, y ) ) {
                spanToView( rect, span );
                returnValue = pos.view.viewToModel( x, y, rect, biasReturn );
                break;
            }
        }
        // This overwrites any in-flow result with the negative z-index query whenever this box is
        // a position root.
        if( floatManager != null ) {
            returnValue = floatManager.viewToModel( x, y, allocation, biasReturn, StackManager.MODE_NEGATIVE ); // now the normal flow
        }
        // With no exact hit, the nearest child by y takes the point: a child whose band holds y,
        // otherwise the child above a gap, otherwise the first child or the last child.
        if( returnValue == -1 ) {
            // no exact match could be found, so search the next one
            PositionInfo prev = null;
            for( PositionInfo pos : getChildren() ) {
                rect.setBounds( pos.x + boxX, pos.y + boxY, rect.width = pos.view.getOuterWidth(), pos.view.getOuterHeight() );
                if( rect.y <= y && rect.y + rect.height >= y ) {
                    return pos.view.viewToModel( x, y, rect, biasReturn );
                } else if( rect.y > y ) { // we are behind the point, so handle it for the previous element
                    if( prev != null ) {
                        pos = prev;
                        rect.setBounds( pos.x + boxX, pos.y + boxY, rect.width = pos.view.getOuterWidth(),
                                        pos.view.getOuterHeight() );
                    }
                    return pos.view.viewToModel( x, y, rect, biasReturn );
                }
                prev = pos;
            }
            if( prev != null ) { // the point is after the last viewelement
                rect.setBounds( boxX, boxY, view.getOuterWidth(), view.getOuterHeight() );
                return prev.view.viewToModel( x, y, rect, biasReturn );
            }
        }
        return returnValue;
    }

    /**
     * Calculates the space between two views.
     */
    private int collapseMargin( int margin1, int margin2 ) {
        // Collapse rule: both negative gives the most negative, one negative gives the sum,
        // otherwise the larger. Example: 20 and -5 gives 15.
        if( margin1 < 0 && margin2 < 0 ) {
            // two negative margins
            return Math.min( margin1, margin2 );
        } else if( margin1 < 0 ) {
            // one negative margin
            return margin2 + margin1;
        } else if( margin2 < 0 ) {
            // one negative margin
            return margin1 + margin2;
        }
        return Math.max( margin1, margin2 );
    }

    /**
     * @see com.inet.html.views.layouts.Layout#preLayout()
     */
    @Override
    public void preLayout() {
        int n = view.getViewCount();
        preferredWidth = 0;
        setPreferredHeight( 0 );
        minimumWidth = 0;
        minimumHeight = 0;
        currentWidth = 0;
        currentHeight = 0;
        width = 0;
        LengthUnit l = view.getWidthUnit();
        if( l != null && !l.isAuto() && l.isAbsolute() ) { // test if we have an absolute width
            // An absolute CSS width is a lower bound on the preferred width; the widest child can
            // still raise it.
            preferredWidth = Math.round( l.calculateValue( 1, view ) );
        }
        int prevMarginBottom = 0;
        for( int i = 0; i < n; i++ ) {
            View v = view.getView( i );
            Insets margin = v instanceof BoxView ? ( (BoxView)v ).getMargins() : new Insets( 0, 0, 0, 0 );
            if( i == 0 ) {
                setPreferredHeight( getPreferredHeight() + margin.top );
            }
            int prefWidth;
            int minWidth;
            if( v instanceof BoxView ) {
                BoxView bv = (BoxView)v;
                int widthGain = bv.getBox().getTotalWidthGain();
                if( v instanceof ILayouted ) {
                    Layout layout = ( (ILayouted)bv ).getLayout();
                    prefWidth = layout.getPreferredWidth() + widthGain;
                    minWidth = layout.getMinimumWidth() + widthGain;
                } else {
                    prefWidth = (int)v.getPreferredSpan( View.X_AXIS ) + widthGain;
                    minWidth = (int)v.getMinimumSpan( View.X_AXIS ) + widthGain;
                }
            } else {
                prefWidth = (int)v.getPreferredSpan( View.X_AXIS );
                minWidth = (int)v.getMinimumSpan( View.X_AXIS );
            }
            minimumWidth = Math.max( minimumWidth, minWidth );
            preferredWidth = Math.max( preferredWidth, prefWidth );
            // In table cells the preferred width is never below the minimum width, so column
            // sizing gets a consistent pair.
            if( view.isTableCell() && preferredWidth < minimumWidth ) {
                preferredWidth = minimumWidth;
            }
            if( view.isInFlow() ) {
                // Only views in flow remove the collapsed margin from the summed child heights.
                setPreferredHeight( getPreferredHeight() - collapseMargin( margin.top, prevMarginBottom ) );
            }
            setPreferredHeight( getPreferredHeight() + (int)v.getPreferredSpan( View.Y_AXIS ) );
            prevMarginBottom = margin.bottom;
        }
        setPreferredHeight( getPreferredHeight() + prevMarginBottom );
        minimumHeight = getPreferredHeight(); // currently we have no internals to scroll
        setPreLayouted();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void predictWidth( int width ) {
        this.width = width;
        currentWidth = width;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void layoutVerticalAlign( int align, int baselineOffset ) {
        int availableHight = view.getContentHeight();
        // Only positive slack moves the content; if the content is taller, the offset is reset to
        // 0.
        int diff = availableHight - currentHeight;
        currentHeight = view.getContentHeight();
        if( diff > 0 ) {
            switch( align ) {
                case VerticalAlign.MIDDLE:
                    view.setContentVerticalOffset( diff / 2 );
                    break;
                case VerticalAlign.TOP:
                    view.setContentVerticalOffset( 0 );
                    break;
                case VerticalAlign.BOTTOM:
                    view.setContentVerticalOffset( diff );
                    break;
                default:
                    // no changes
                    break;
            }
        } else {
            view.setContentVerticalOffset( 0 );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ViewPositionInfo getViewForPosition( java.awt.Point position, java.awt.Rectangle a ) {
        java.awt.Rectangle rect = a.getBounds();
        if( view.getVisibility() != VisibilityValue.VISIBLE ) {
            return null;
        }
        int boxX = rect.x + view.getLeftInset();
        int boxY = rect.y + view.getTopInset() + view.getContentVerticalOffset();
        ViewPositionInfo returnValue = null;
        StackManager floatManager = ( (BlockView)view ).isPositionRoot() ? ( (BlockView)view ).getPositionManager( false )
                        : null;
        // because the floating elements must be recognized first
        if( floatManager != null ) { // search first in the floating managers
            returnValue = floatManager.getViewForPosition( position, a, StackManager.MODE_ALL_NON_NEGATIVE );
            if( returnValue != null ) {
                return returnValue;
            }
        }
        ViewPositionInfo fallback = null;
        java.util.List<PositionInfo> children = getChildren();
        // Children are walked last to first so later, possibly positioned, views win over earlier
        // ones; a fallback match is kept only until a non-fallback hit is found.
        for( int i = children.size() - 1; i >= 0; i-- ) {
            // switch the order of the queries, because a positioned view may be between normal views.
            // so first query the positioned views, and afterwards the normal views
            PositionInfo pos = children.get( i );
            // span is needed here, because some childviews may not intended to paint at their natural position
            java.awt.Rectangle span = pos.view.getSpan();
            rect.setBounds( span.x + boxX + pos.x, span.y + boxY + pos.y, span.width, span.height );
            if( rect.contains( position ) ) {
                spanToView( rect, span );
                returnValue = pos.view.getViewForPosition( position, rect );
                if( returnValue == null ) {
                    fallback = new ViewPositionInfo( rect, pos.view, pos.view.getViewCount() != 0 );
                } else if( !returnValue.isFallback() ) {
                    return returnValue; // return the first found
                } else {
                    fallback = returnValue;
                }
            }
        }
        if( fallback != null ) {
            // no child was the better choose, so return this view
            return fallback;
        }
        if( floatManager != null ) { // now the normal flow
            returnValue = floatManager.getViewForPosition( position, a, StackManager.MODE_NEGATIVE );
            if( returnValue != null ) {
                return returnValue; // return the first found
            }
        }
        return null;
    }

    /**
     * adapts a viewRect with a expanded viewSpan
     * 
     * @param viewRect View
     * @param viewSpan SPan
     */
    private void spanToView( java.awt.Rectangle viewRect, java.awt.Rectangle viewSpan ) {
        // A negative span origin means the span reaches past the view; moving the rect back by it
        // and growing the size gives the view's own bounds again.
        if( viewSpan.x != 0 ) {
            viewRect.x -= viewSpan.x;
            viewRect.width += viewSpan.x;
        }
        if( viewSpan.y != 0 ) {
            viewRect.y -= viewSpan.y;
            viewRect.height += viewSpan.y;
        }
    }

    @Override
    public java.awt.Rectangle getSpan() {
        return span;
    }

}
