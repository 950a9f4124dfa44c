package com.inet.html.views.layouts;

import com.inet.html.InetHtmlDocument;
import com.inet.html.css.StyleResolver;
import com.inet.html.finder.AttributeFinder;
import com.inet.html.parser.converter.DisplayValue;
import com.inet.html.parser.converter.LengthUnit;
import com.inet.html.utils.DOMUtils;
import com.inet.html.views.BlockView;
import com.inet.html.views.BoxView;
import com.inet.html.views.HtmlRootView;
import com.inet.html.views.IBoxPainter;
import com.inet.html.views.MinMaxControl;
import com.inet.html.views.VariableSpaceView;
import com.inet.html.views.ViewPositionInfo;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.Position;
import javax.swing.text.View;

/**
 * A Layout is responsible to layout a div or similar. It fills the baseviews with the values.
 *
 */
public abstract class Layout {

    /**
     * Class containing the final bounds and baseview of a view. This is a simple data class.
     */
    public static class ViewPosition extends Rectangle {

        private static final long serialVersionUID = 1L;

        @SuppressWarnings("javadoc")
        public BoxView             view;

    }

    /**
     * An extension of ViewPosition additionally containing layout information about the positioned view. A single
     * view may occur multiple times in a parent.
     */
    public class PositionInfo extends ViewPosition {

        private static final long serialVersionUID = 1L;

        /**
         * The distance between top of the element and the base line. Note, that this value may become negative, if the
         * element overlaps the lines baseline (most important, if it does not contain text).
         */
        public short              baseline;

        /**
         * vertical align value.
         */
        public byte               vAlign;

        /**
         * True, if this view is a space view. These objects are special, containing one or more blocks. They represent
         * float areas of the current line. Their heights may vary and therefore their heights are stored in an extra
         * list.
         */
        public boolean            isVarSpace  = false;

        /**
         * True, if this view position cannot be changed among lines. If true, this is a flow element. Those objects are
         * filled horizontally and therefore cannot move to other lines or floating areas.
         */
        public boolean            isFixed     = false;

        /**
         * True, if this view has its own layout.
         */
        public boolean            isLayouted = false;

        /**
         * True, if this view should paint its childs in flow.
         */
        public boolean paintInFlow = true;

        /**
         * @param viewToPosition the view to position
         */
        public PositionInfo( BoxView viewToPosition ) {
            // Stores the view before the type checks so that the inherited view field is never
            // null for a position built here.
            view = viewToPosition;
            if( view instanceof VariableSpaceView ) {
                isVarSpace = true;
                // A variable space view counts as fixed when it reports itself fixed or is a line
                // break, so such entries are never moved to other lines or float areas.
                isFixed = ((VariableSpaceView)view).isFixed() || view.isBreak();
            }
            // The check uses the interface rather than a concrete view class, so any view that
            // owns a layout is marked, whatever its type.
            if( viewToPosition instanceof ILayouted) {
                isLayouted = true;
            }
        }

        /**
         * @see java.awt.Rectangle#toString()
         */
        @Override
        public String toString() {
            return "Position for " + view+" is "+x+":"+y+" width:"+width;
        }
    }

    /**
     * Used only when the CSS font yields metrics with a height of 0. The size and style are taken
     * from the original font.
     */
    private static final Font FALLBACK_FONT = new Font( "Sans Serif", Font.PLAIN, 12 );

    /**
     * Marker offset in pixel, typically added to the left inset of list items
     */
    public static final int MARKER_OFFSET = (int)new LengthUnit("7pt").getValue();
    
    /**
     * The current div's view. It store every information of the div itself an its content. This view is updated with
     * its position and size.
     */
    protected final BoxView            view;

    /**
     * The final width of this view.
     */
    protected int                      width;

    /**
     * Minimum width need, to layout every child (but child floating elements are not allowed to affect this value).
     * Note, that the parent may use a larger width.
     */
    protected int                      preferredWidth;
    /**
     * The preferred height of this view.
     */
    private int                        preferredHeight;

    /**
     * The minimum width of all childs.
     */
    protected int                      minimumOuterWidth;

    /**
     * The minimum height of all childs.
     */
    protected int                      minimumOuterHeight;

    /**
     * The minimum width of a box. This value is only a helper. In case of an absolute value define, this is the minimum
     * width value. Otherwise it helps to define the minimum of an flowing object.
     */
    protected int                      minimumWidth;

    /**
     * The minimum height of a box.
     */
    protected int                      minimumHeight;

    /**
     * The distance from top of the father frame or body.
     */
    protected int                      currentTop;

    /**
     * The distance from left of the father frame or body.
     */
    protected int                      currentLeft;

    /**
     * The current width.
     */
    protected int                      currentWidth;

    /**
     * The current height.
     */
    protected int                      currentHeight;

    /**
     * The list containing position info objects of all childs. In case of divisions, this list contain all div childs
     * and base views (images, frames etc.). In case of a line, this list contain all childs inside the line.
     */
    protected List<PositionInfo>       childPositions;

    /**
     * Starts false and is only ever set to true by setPreLayouted, never reset, so the flag cannot
     * reverse once set.
     */
    private boolean isPreLayouted = false;

    /** handels min-width max-width min-height max-height */
    private MinMaxControl minMaxControl;

    /**
     * Create a layout for the given view.
     *
     * @param view target view.
     */
    public Layout( BoxView view ) {
        this.childPositions = new ArrayList<PositionInfo>();
        this.view = view;
        // The control is dropped when the view has no width or height constraint. Every user must
        // therefore handle a null minMaxControl, as adjustWidth and applyMinMaxValue do.
        minMaxControl = new MinMaxControl(view);
        if(!minMaxControl.hasWHConstraint()) {
            minMaxControl = null;
        }
    }

    /**
     * @param axis the axis.
     * @return span along the axis
     */
    public float getCurrentSpan( int axis ) {
        // Both the current and the preferred span report preferredWidth on the X axis. Any other
        // axis value is treated as the Y axis.
        if( axis == View.X_AXIS ) {
            return preferredWidth;
        }
        return getPreferredHeight();
    }

    /**
     * @param axis the axis.
     * @return preffered span along the axis
     */
    public float getPreferredSpan( int axis ) {
        if( axis == View.X_AXIS ) {
            return preferredWidth;
        }
        return getPreferredHeight();
    }

    /**
     * @param axis the axis.
     * @return minimal span along the axis
     */
    public float getMinimumSpan( int axis ) {
        if( axis == View.X_AXIS ) {
            return minimumWidth;
        }
        return minimumHeight;
    }

    /**
     * Maps a model position to its bounds in the view.
     *
     * @param pos the location in the model
     * @param shape the region acting as the allocation to layout the child
     * @param b the direction of the Caret (forward, backward)
     * @return the bounding box of the given position
     * @exception BadLocationException thrown for an invalid location
     */
    public abstract Shape modelToView( int pos, Shape shape, Position.Bias b ) throws BadLocationException;

    /**
     * Maps a view location to a model position.
     *
     * @param x the horizontal location to look up in the view model
     * @param y the vertical location to look up in the view model
     * @param shape the region acting as the allocation to layout the child
     * @param biasReturn the Caret of this model position.
     * @return the location within the model that best represents the given graphics point
     */
    public abstract int viewToModel( float x, float y, Shape shape, Position.Bias[] biasReturn );

    /**
     * Gets the allocation for a child. It return the children of the layouted view, not its ascendants. In case of
     * floating elements, use the {@link #getViewForPosition(Point, Rectangle)}.
     *
     * @param i the index of the child
     * @param rect the allocated region for the child (e.g. result rectangle)
     */
    public void getChildAllocation( int i, Rectangle rect ) {
        // Throws IndexOutOfBoundsException for an index outside childPositions. The size comes
        // from the view's outer width and height, not from the stored rectangle.
        PositionInfo pos = childPositions.get( i );
        rect.setLocation( pos.x, pos.y );
        rect.setSize( pos.view.getOuterWidth(), pos.view.getOuterHeight() );
    }

    /**
     * Gets the child position infos.
     *
     * @return the child position infos
     */
    public List<PositionInfo> getChildren() {
        // Returns the live list, so callers that change it change this layout's children.
        return childPositions;
    }

    /**
     * @return the number of child positions
     */
    public int getViewCount() {
        return childPositions.size();
    }

    /**
     * Prepares the layout before the width is calculated.
     */
    public abstract void preLayout();

    /**
     * Layout the div and its children. This method must be overwritten by the final classes.
     *
     * @param negativeLimitation layout flag
     * @return the span of the layouted view
     */
    public abstract Rectangle layout( boolean negativeLimitation );

    /**
     * Calculate positions of all children and their width. Based on the current width. You must call {@link
     * #predictWidth(int)} before.
     */
    public void layoutWidth() {
        // Margins are collapsed before the width is adjusted. Swapping these steps would run
        // adjustWidth on uncollapsed margins.
        calculateCollapsedMargins();
        width = adjustWidth();
        // The same width is written to the current width and to the view's content width, so the
        // two agree after this call.
        setCurrentWidth( width );
        view.setContentWidth( width );
    }

    /**
     * calculates all collapsed margins. It set the currentTop and margins. It should be called once afer preLayout has
     * been called. This method should handle collapsing with first child, last child, inner childs and empty childs. It
     * also has to calculate the current height.
     */
    protected abstract void calculateCollapsedMargins();

    /**
     * Hook to relayout during adjust width. This allow conditional relayouting.
     *
     * @return true, if readjusting is required
     */
    protected boolean isReadjustRequired() {
        // Only a view with no CSS width that is out of flow can ask for a relayout.
        if(view.getWidthUnit()==null && !view.isInFlow()) {
            // With no block parent there is no width to compare against, so a readjust is always
            // requested.
            if(view.getParent() == null || !(view.getParent() instanceof BlockView)) {
                return true;
            }
            int parentWidth = ((BlockView)view.getParent()).getLayout().getCurrentWidth();
            // Relayout is needed when the parent offers more room than the preferred width. For
            // example, parent 300 and preferred 200 gives true.
            if(parentWidth>preferredWidth)
                return true;
        }
        return false;
    }

    /**
     * adjust height. <li>Use the absolute values from height css attributes. <li>Use the percentage of the height css
     * attribute, based on the parent that defines a height. If none is found, the percentage is ignored.
     *
     * @return the new content height or Integer.MIN_VALUE if no height is defined
     */
    protected int adjustHeight() {
        LengthUnit l = view.getHeightUnit();
        if( l != null && !l.isAuto() ) {
            // use the absolute number value
            if( l.isAbsolute() ) {
                // Absolute lengths ignore the reference size, so 1 is passed as a neutral base.
                return Math.round( l.calculateValue(1, view) );
            }
            else if(l.getType()!=LengthUnit.REALTIVE) {
                // Non-absolute units other than percentages are also computed against 1. Only
                // percentages go on to use a reference height.
                return Math.round( l.calculateValue(1, view) );
            }
            else {
                // Starts at 1, which stays the base when the position switch sets no other value.
                float refSize = 1;
                switch (view.getPosition()) {
                    case com.inet.html.parser.converter.Position.ABSOLUTE:{
                        // if no parent definition is given, the height percentage should be ignored
                        return Integer.MIN_VALUE;
                    }
                    case com.inet.html.parser.converter.Position.FIXED:{
                        // For fixed position the reference is the root height less the insets of
                        // root and body.
                        refSize = getRootHeight(view);
                        break;
                    }
                    default:{
                        BoxView heightParent = getHeightParent(view);
                        // A null height parent counts as defined and leads to the root height
                        // through getHeight.
                        if(hasDefinedHeight(heightParent)) {
                            // The padding of the parent is excluded here, unlike the reference
                            // height in setFinalHight.
                            refSize = getHeight(view, heightParent, false);
                        } else {
                            // percentage values with an auto height parent are ignored
                            return Integer.MIN_VALUE;
                        }
                    }
                }
                
                // A negative reference, possible when root insets exceed the root height, leaves
                // the height undefined.
                if(refSize>=0) {
                    switch (getView().getDisplay()) {
                        // Table rows and cells never take a percentage height. setFinalHight
                        // applies the same rule.
                        case DisplayValue.TABLE_ROW:
                        case DisplayValue.TABLE_CELL:
                            return Integer.MIN_VALUE;
                        default:
                            return Math.round( l.calculateValue(refSize, view) );
                    }
                }
            }
        }
        return Integer.MIN_VALUE; // no definition
    }

    /**
     * check: The given parent has a height.
     * @param v paren.
     * @return defined or not.
     */
    private boolean hasDefinedHeight(BoxView v) {
        // Null means the root is the reference, and the root always counts as having a height.
        if(v!=null)
            return v.getHeightUnit()!=null && !v.getHeightUnit().isAuto();
        return true;
    }

    /**
     * Find the parent of a view that is used as reference for percentage heights.
     * @param view the current view.
     *
     * @return the related parent or null if the root has to be used
     */
    public static BoxView getHeightParent( BoxView view ) {
        View parent = view.getParent();
        // For absolute position the search looks only for a positioned ancestor and skips the
        // height checks below.
        final boolean findAbs = view.getPosition() == com.inet.html.parser.converter.Position.ABSOLUTE;
        while( parent instanceof BoxView ) {
            BoxView parentBox = (BoxView)parent;
            // An absolute or fixed ancestor always ends the search. A relative one ends it only
            // when the start view is absolute.
            if(parentBox.getPosition() == com.inet.html.parser.converter.Position.ABSOLUTE || parentBox.getPosition() == com.inet.html.parser.converter.Position.FIXED
                    || (findAbs && parentBox.getPosition()==com.inet.html.parser.converter.Position.RELATIVE)) {
                return parentBox;
            }
            if( !findAbs ) {
                // A height unit that is not auto marks the parent as defining a height.
                if ( parentBox.getHeightUnit() != null && parentBox.getHeightUnit().getType() != LengthUnit.AUTO ) {
                    return parentBox;
                }
                // For HTML4 or higher doctypes the direct box parent is used even without its own
                // height, so the search stops after one level.
                if( ((InetHtmlDocument)view.getDocument()).getDocType().isHTML4OrHigher() ) {
                    // The document is cast to InetHtmlDocument without a check, so any other
                    // document type throws ClassCastException.
                    return parent instanceof BoxView ? (BoxView)parent : null;
                }
            }
            parent = parent.getParent();
        }
        return null;
    }
    
    /**
     * Get the height of the parent view.
     *
     * @param current current view
     * @param v parent element
     * @param includePadding true if the padding has to be added to the height
     * @return the height of the parent
     */
    public static int getHeight( BoxView current, BoxView v, boolean includePadding ) {
        if( v != null ) {
            // A view with its own layout reports the layout's current height. Other views report
            // their content height.
            int height = (v instanceof ILayouted ? ((ILayouted)v).getLayout().getCurrentHeight() : v.getContentHeight());
            return height + (includePadding ? v.getBox().getPadding().top + v.getBox().getPadding().bottom: 0);
        }
        return getRootHeight(current);
    }

    /**
     * Get root height value
     * @param current current view
     * @return root height value
     */
    private static int getRootHeight(BoxView current) {
        HtmlRootView root = current.getHTMLRoot();
        int refSize;
        // When a text container is present the viewport height is the base. Otherwise the root
        // content height is used.
        if(current.getRenderContext().getTextContainer()!=null) {
            refSize = current.getRenderContext().getViewportHeight();
        } else {
            refSize = root.getContentHeight();
        }
        // Subtracts the insets of the root and of its first child, which is cast as the body. The
        // result may be negative.
        refSize -= root.getBox().getTotalHeightGain();
        if(root.getViewCount()>0) {
            BoxView body = (BoxView)root.getView(0);
            refSize-= body.getBox().getTotalHeightGain();
        }
        return refSize;
    }

    /**
     * adjust width. Use the absolute values from width css attributes or the percentage of the width css attribute,
     * based on the width of the parent.
     *
     * @return the new content width
     */
    protected int adjustWidth() {
        IBoxPainter box = view.getBox();
        LengthUnit l = view.getWidthUnit();
        int parentWidth = 0;
        View parent = view.getParent();
        boolean definedWidth = l != null && !l.isAuto();
        // An absolutely positioned view measures against the nearest position root block, not
        // against its direct parent.
        if(view.isAbsolutePositioned()) {
            while( parent instanceof BlockView && !((BlockView)parent).isPositionRoot()) {
                parent = parent.getParent();
            }
        }
        if( parent instanceof ILayouted ) {
            ILayouted bv = (ILayouted)parent;
            parentWidth = bv.getLayout().getCurrentWidth();
        }
        else if( parent instanceof BoxView ) {
            parentWidth = ((BoxView)parent).getContentWidth();
        }
        else {
            // With no box parent the width is left as it is and no CSS or min/max rules apply.
            return view.getContentWidth();
        }
        // use the absolute number value
        getView().updateRelativeValues(parentWidth);
        int resultWidth;
        if( definedWidth ) {
            if( l.isAbsolute() ) {
                resultWidth = Math.round( l.calculateValue(1, view) );
            }
            else {
                // Percentage widths use the parent's content width. For example, 50% of 400 gives
                // 200.
                resultWidth = Math.round( l.calculateValue(parentWidth, view) );
            }
        }
        else if( view instanceof BlockView && (view.isFloating() || view.isAbsolutePositioned()) ) {
            if( parent instanceof BlockView || parent instanceof HtmlRootView ) {
                // add 1 to round non-integer values. otherwise css-valued objects with auto width, would wrapped
                // inadvertently
                if( parentWidth > preferredWidth + 1 ) {
                    resultWidth = preferredWidth + 1;
                }
                else {
                    resultWidth = parentWidth;
                }
            }
            else {
                resultWidth = parentWidth;
            }
        }
        else if( parent instanceof BlockView && view.isBlock() ) {
            // A block in a block parent fills the parent width less its own margins, borders and
            // padding.
            int width = parentWidth - box.getTotalWidthGain();
            // Only table cells are held at their minimum width. Other blocks can become narrower
            // than their minimum.
            if( width < minimumWidth && view.isTableCell() ) {
                resultWidth = minimumWidth;
            }
            else {
                resultWidth = width;
            }
        }
        else {
            resultWidth = preferredWidth;
        }
        if( view.isAbsolutePositioned() ) {
            Element elem = view.getElement();
            LengthUnit left = StyleResolver.getAttributeValue( elem, AttributeFinder.LEFT );
            LengthUnit right = StyleResolver.getAttributeValue( elem, AttributeFinder.RIGHT );
            final boolean leftSet = left != null && left.getType() != LengthUnit.AUTO;
            final boolean rightSet = right != null && right.getType() != LengthUnit.AUTO;
            // Assumes the resolved parent is a BoxView. A null or non-box parent would have
            // returned above.
            final BoxView positionContainer = (BoxView)parent;
            int leftX = 0;
            int rightX;
            if( !leftSet && !rightSet ) {
                int margin = view.getBox().getTotalWidthGain();
                if( parent instanceof BlockView ) {
                    BlockView blockParent = (BlockView)parent;
                    Point parentPos = blockParent.getLeftUpperCorner( blockParent );
                    leftX = parentPos.x;
                }
                // With neither left nor right set, an auto width is capped by the room left in the
                // container after leftX and the margins.
                rightX = definedWidth? leftX+resultWidth:(leftX + Math.min( positionContainer.getContentWidth()-leftX-margin, resultWidth ));
            }
            else {
                // When left or right is set, rightX starts at the container's right edge.
                rightX = positionContainer.getContentWidth();
                if( leftSet ) {
                    leftX = (int)( left.calculateValue(positionContainer.getContentWidth(), view));
                    if( definedWidth ) {
                        // A defined width wins over right when left is set. For example, left 10
                        // and width 100 gives rightX 110.
                        rightX = leftX + resultWidth;
                    }
                    else if( rightSet ) {
                        rightX -= (int)( right.calculateValue(positionContainer.getContentWidth(), view) );
                    }
                }
                else {
                    rightX -= (int)( right.calculateValue(positionContainer.getContentWidth(), view) );
                    if( definedWidth ) {
                        // With only right set and a defined width, left is derived. For example,
                        // container 500, right 20 and width 100 give leftX 380.
                        leftX = rightX - resultWidth;
                    }
                }
            }
            // Without a defined width the result is the gap between the offsets, which can be
            // negative when the offsets overlap.
            resultWidth = rightX - leftX;
        }
        if (minMaxControl==null)
            return resultWidth;
        // Min and max are applied last, so they override every width chosen above.
        return minMaxControl.getMinMaxValues(true, resultWidth, 0).width;
    }

    /**
     * Get the view, matching to a position in the model. This method scans the tree until no child has the given
     * position inside of its borders.
     *
     * @param pos the location. CAUTION: Not, the length, but the location! therefore, the bottom location of the tree
     *            has this location included in its borders.
     * @return the view, matching the position. NULL should never be returned.
     */
    protected View getLeafViewAtPosition( int pos ) {
        View block = view;
        return getLeafViewAtPosition( block, pos );
    }

    /**
     * Get the view, matching to a position in the model.
     *
     * @param block the father view to start the search
     * @param pos the location. CAUTION: Not, the length, but the location! therefore, the bottom location of the tree
     *            has this location included in its borders.
     * @return the view, matching the position. NULL should never be returned.
     */
    private View getLeafViewAtPosition( View block, int pos ) {
        final int n = block.getViewCount();
        for( int i = 0; i < n; i++ ) {
            View v = block.getView( i );
            // The bounds are strict on both ends, so a position on a child's start or end offset
            // stays with the parent. The deepest strictly containing view is returned.
            if( v.getStartOffset() < pos && pos < v.getEndOffset() ) {
                return getLeafViewAtPosition( v, pos );
            }
        }
        // When no child contains pos, the starting view itself is returned, so the result is never
        // null.
        return block;
    }

    /**
     * Replaces a view in its parent by the given new views. If the old view isn't a child of its parent, or the
     * replacement is the old view itself, nothing is done.
     *
     * @param oldView the old view
     * @param newViews new views replacing the old one
     */
    public static void replace( View oldView, View[] newViews ) {
        View parent = oldView.getParent();
        final int n = parent.getViewCount();
        // A one-for-one replacement with the same view under the same parent is skipped, so it
        // causes no replace event.
        if( newViews != null && newViews.length == 1 && oldView == newViews[0] && parent == newViews[0].getParent() ) {
            return;
        }
        int off;
        for( off = 0; off < n; off++ ) {
            if( oldView == parent.getView( off ) ) {
                break;
            }
        }
        // An old view that is not found among its parent's children is ignored without error.
        if( off >= n ) {
            return;
        }
        //TODO: Check for an error, if the replacement has another father.
        parent.replace( off, 1, newViews );
    }

    /**
     * Determine, if a views info exists. If not, return NULL.
     *
     * @param childView view to search info for.
     * @return information for the child view.
     */
    public PositionInfo getChildPosition( BoxView childView ) {
        // Matching is by identity, and the first entry wins when one view has several positions.
        for( PositionInfo info : childPositions ) {
            if( info.view == childView ) {
                return info;
            }
        }
        return null;
    }

    /**
     * @return the view
     */
    public BoxView getView() {
        return this.view;
    }

    /**
     * @return the preferredWidth
     */
    public int getPreferredWidth() {
        return preferredWidth;
    }

    /**
     * @return the preferredHeight
     */
    public int getPreferredHeight() {
        return preferredHeight;
    }

    /**
     * @return the minimumWidth
     */
    public int getMinimumWidth() {
        return minimumWidth;
    }

    /**
     * @return the minimumHeight
     */
    public int getMinimumHeight() {
        return minimumHeight;
    }

    /**
     * @return the currentTop
     */
    public int getCurrentTop() {
        return currentTop;
    }

    /**
     * @return the currentLeft
     */
    public int getCurrentLeft() {
        return currentLeft;
    }

    /**
     * @return the currentWidth
     */
    public int getCurrentWidth() {
        return currentWidth;
    }

    /**
     * @return the currentHeight
     */
    public int getCurrentHeight() {
        return currentHeight;
    }

    /**
     * @return the isPreLayouted
     */
    public boolean isPreLayouted() {
        return isPreLayouted;
    }

    /**
     * set layouter into pre layouted state
     */
    public void setPreLayouted() {
        this.isPreLayouted = true;
    }

    /**
     * @param currentHeight the currentHeight to set
     */
    public void setCurrentHeight( int currentHeight ) {
        this.currentHeight = currentHeight;
    }

    /**
     * @param currentWidth the currentWidth to set
     */
    public void setCurrentWidth( int currentWidth ) {
        this.currentWidth = currentWidth;
    }

    /**
     * Try to predict the width of a block. This value can be used for the width calculation later.
     * @param defaultValue default value
     */
    public abstract void predictWidth( int defaultValue );

    /**
     * Layout vertical alignment
     * @param parentHeight height of parent
     * @param heightWithoutPaddingAndBorder height of this without border, padding, margins
     */
    public abstract void layoutVerticalAlign( int parentHeight, int heightWithoutPaddingAndBorder );

    /**
     * Search for a view in this block at the given point. Note, that the point should be relative to this element.
     *
     * @param pt the point to look for a view
     * @param result index and location generation result holder
     * @return the view and its location
     */
    public abstract ViewPositionInfo getViewForPosition( Point pt, Rectangle result );

    /**
     * Returns the first or last child view of the parent that is in flow. Marker views of list items are ignored.
     * Returns NULL if no such child exists.
     *
     * @param parent the parent to search
     * @param firstOne true, if the first child should be returned or false, if the last child should be returned
     * @return resulting view
     */
    protected View getChild( BoxView parent, boolean firstOne ) {
        int startIndex = 0;
        int lowerGap = 0;
        int direction = 1;
        int viewCount = parent.getViewCount();
        // An empty parent returns null before any index is read.
        if( viewCount < 1 ) {
            return null;
        }
        if( firstOne ) {
            // list items have a special handling: the first child view is a marker view, which should be ignored.
            if( parent.isListItemWithMarker() ) {
                View v0 = parent.getView( 0 );
                // The marker is skipped only when the first child is a non-block box view.
                if( v0 instanceof BoxView && !((BoxView)v0).isBlock() ) {
                    startIndex = 1;
                }
            }
        }
        else {
            // list items have a special handling: the first child view is a marker view, which should be ignored.
            if( parent.isListItemWithMarker() ) {
                // When searching backwards in a list item with a marker, the loop stops before
                // index 0, whatever the type of that child.
                lowerGap = 1;
            }
            startIndex = viewCount - 1;
            direction = -1;
        }
        // The loop runs forward from startIndex, or backward down to lowerGap, and returns the
        // first in-flow box view it finds.
        for( int i = startIndex; i >= lowerGap && i < viewCount; i += direction ) {
            View v = parent.getView( i );
            if( v instanceof BoxView && ((BoxView)v).isInFlow() ) {
                return v;
            }
        }
        return null;
    }

    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return this.getClass().getSimpleName() + " for " + view.toString();
    }

    /**
     * Get span of this block
     * @return span
     */
    public abstract Rectangle getSpan();

    /**
     * Result including both
     *
     * @param union result view
     * @param join the joined view to join
     */
    public static void union( Rectangle union, Rectangle join ) {
        int min = ( union.x < join.x ? union.x : join.x );
        // Uses the max edges, so a rectangle with a negative width can shrink the union.
        int max = (int)Math.max( union.getMaxX(), join.getMaxX() );
        union.x = min;
        union.width = max - min;
        min = ( union.y < join.y ? union.y : join.y );
        max = (int)Math.max( union.getMaxY(), join.getMaxY() );
        union.y = min;
        union.height = max - min;
    }

    /**
     * Result including both
     *
     * @param union result view
     * @param x the X coordinate
     * @param y the Y coordinate
     * @param width the width
     * @param height the height
     */
    public static void union( Rectangle union, int x, int y, int width, int height ) {
        int min = ( union.x < x ? union.x : x );
        int max = ( union.x + union.width > x + width ? union.x + union.width : x + width );
        union.x = min;
        union.width = max - min;
        min = ( union.y < y ? union.y : y );
        max = ( union.y + union.height > y + height ? union.y + union.height : y + height );
        union.y = min;
        union.height = max - min;
    }
    
    /**
     * invert the order of all child views.
     * @param innerStart Index of first child
     * @param innerEnd Index of second child
     * @param leftBound left offset of parent
     * @param rightBound right offset of parent
     */
    protected void reverseOrder(int innerStart, int innerEnd, int leftBound, int rightBound) {
        // Mirrors each child inside the bounds, keeping its width. For example, bounds 0..100 with
        // x 10 and width 20 give x 70.
        for( int idx = innerStart; idx <= innerEnd; idx++ ) {
            PositionInfo pos = childPositions.get( idx );
            pos.x = rightBound - (pos.x + pos.width - leftBound);
        }
    }

    /**
     * Sets the current height from the computed height, adjusted for top and bottom offsets of
     * absolutely positioned views, then lets a CSS height override it and widen span.
     */
    protected void setFinalHight(int cssHeight, int calculatedHeight, Rectangle span) {
        
        if(view.isAbsolutePositioned()) {
            // set new top and height dimension, if a top and bottom attribute exist
            View parent = view.getParent();
            while( parent instanceof BlockView && !((BlockView)parent).isPositionRoot() ) {
                parent = parent.getParent();
            }
            if(parent instanceof BlockView) {
                BlockView root = (BlockView)parent;
                final Element elem = view.getElement();
                final LengthUnit top = StyleResolver.getAttributeValue( elem, AttributeFinder.TOP );
                final LengthUnit bottom = StyleResolver.getAttributeValue( elem, AttributeFinder.BOTTOM );
                int topY = 0;
                // tempHeight adds the outer-minus-content extras of the view, so the offsets below
                // work on the outer box.
                int tempHeight = calculatedHeight + view.getOuterHeight() - view.getContentHeight();
                int bottomY=tempHeight;
                if(top!=null && top.getType()!=LengthUnit.AUTO) {
                    int offset = (int)( top.calculateValue(root.getContentHeight(), view));
                    topY += offset;
                    bottomY += offset;
                }
                if(bottom!=null && bottom.getType()!=LengthUnit.AUTO) {
                    int ref = root.getContentHeight();
                    // bottom is measured up from the root's content height. For example, ref 500
                    // and bottom 50 give bottomY 450.
                    bottomY = (int)( ref - bottom.calculateValue(ref, view) );;
                    if(top==null || top.getType()==LengthUnit.AUTO) {
                        // With only bottom set, the top follows from the outer height.
                        topY = bottomY-tempHeight;
                    }
                    // The height is clamped to 0 instead of going negative when the offsets cross.
                    if(bottomY<topY) {
                        bottomY=topY;
                    }
                }
                calculatedHeight = bottomY-topY;
            }
        }
        setCurrentHeight( calculatedHeight );
        // height should always be set, because children may have a higher size than the div itself
        if( cssHeight == Integer.MIN_VALUE && view.getHeightUnit()!=null && view.getHeightUnit().getType()==LengthUnit.REALTIVE ) {
            BoxView heightParent = getHeightParent(view);
            if(hasDefinedHeight(heightParent) || view.getPosition()==com.inet.html.parser.converter.Position.ABSOLUTE) {
                int refHeight = getHeight( view, heightParent, true );
                if(getView().getHeightUnit().getType()==LengthUnit.REALTIVE) {
                    switch (getView().getDisplay()) {
                        case DisplayValue.TABLE_ROW:
                        case DisplayValue.TABLE_CELL:
                            refHeight = Integer.MIN_VALUE;
                            break;
                        default:
                            break;
                    }
                }
                if(refHeight!=Integer.MIN_VALUE) {
                    cssHeight = (int)view.getHeightUnit().calculateValue(refHeight, view);
                }
            }
        }
        if( cssHeight != Integer.MIN_VALUE ) {
            // A table cell only grows to the CSS height and never shrinks below the computed height.
            if( view.getDisplay() == DisplayValue.TABLE_CELL ) {
                if( cssHeight > calculatedHeight ) {
                    span.height = Math.max( span.height, cssHeight );
                    setCurrentHeight( cssHeight );
                }
            }
            else {
                span.height = Math.max( span.height, cssHeight );
                setCurrentHeight( cssHeight );
            }
        }
    }

    /**
     * Set x and y position if css attributes exists.
     *
     * @param info the view
     */
    public static void offsetRelative( ViewPosition info ) {
        Element elem = info.view.getElement();
        LengthUnit left = StyleResolver.getAttributeValue( elem, AttributeFinder.LEFT );
        LengthUnit right = StyleResolver.getAttributeValue( elem, AttributeFinder.RIGHT );
        // Right wins over left and bottom wins over top. Auto and percentage values are ignored,
        // and the rest resolve against the font size.
        if( right != null && right.getType() != LengthUnit.AUTO && right.getType() != LengthUnit.REALTIVE ) {
            info.x = (int)( info.x - right.calculateValue(info.view.getFontSize(), info.view) );
        }
        else {
            if( left != null && left.getType() != LengthUnit.AUTO && left.getType() != LengthUnit.REALTIVE ) {
                info.x = (int)( info.x + left.calculateValue(info.view.getFontSize(), info.view) );
            }
        }
        LengthUnit top = StyleResolver.getAttributeValue( elem, AttributeFinder.TOP );
        LengthUnit bottom = StyleResolver.getAttributeValue( elem, AttributeFinder.BOTTOM );
        if( bottom != null && bottom.getType() != LengthUnit.AUTO && bottom.getType() != LengthUnit.REALTIVE ) {
            info.y = (int)( info.y - bottom.calculateValue(info.view.getFontSize(), info.view) );
        }
        else if( top != null && top.getType() != LengthUnit.AUTO && top.getType() != LengthUnit.REALTIVE ) {
            info.y = (int)( info.y + top.calculateValue(info.view.getFontSize(), info.view) );
        }
    }

    /**
     * Adjust to the given min max css attribute values.
     * @param widthOnly true if only width has to be altered
     * @param w width to adjust
     * @param h height to adjust
     *
     * @return the with adjusted values
     */
    protected Dimension applyMinMaxValue(boolean widthOnly, int w, int h) {
        if(minMaxControl!=null) {
            return minMaxControl.getMinMaxValues(widthOnly, w, h);
        }
        // Returns null when there are no constraints, so callers must check for null.
        return null;
    }

    /**
     * Get the metrics of the CSS font, with a fallback font if the font has no height
     * @return fallback font metrics
     */
    protected FontMetrics getFallbackFontMetrics() {
        Font f = view.getRenderContext().getFont( view, false );
        Container c = view.getRenderContext().getTextContainer();
        FontMetrics metrics = c!=null? c.getFontMetrics( f ): Toolkit.getDefaultToolkit().getFontMetrics( f );
        // Falls back only when the font reports a zero height while having a positive size.
        if( metrics.getHeight() == 0 && f.getSize() > 0 ) {
            f = FALLBACK_FONT.deriveFont( f.getSize2D() ).deriveFont( f.getStyle());
            metrics = c!=null? c.getFontMetrics( f ): Toolkit.getDefaultToolkit().getFontMetrics( f );
        }
        return metrics;
    }

    /**
     * @param height the preferredHeight to set
     */
    protected void setPreferredHeight( int height ) {
        this.preferredHeight = height;
    }

    /**
     * Determines the visible elements and adds them to the result
     *
     * @param clip  Rectangle that determines the current visible area
     * @param result ResultMap
     * @return true if any child is visible
     */
    public boolean getVisibleElements( Rectangle2D clip, DOMUtils.ResultMap result ) {
        boolean hasVisibleChildren = false;
        // floating objects
        StackManager manager = getView() instanceof BlockView? ((BlockView)getView()).getPositionManager(false):null;
        if( manager != null ) {
            // The order is float elements first, then normal flow, then positioned elements over
            // the flow, which matches the paint order.
            hasVisibleChildren |= manager.getVisibleElements(clip, getView(), false, result);
        }
        int yOffset = view.getTopInset();
        int xOffset = view.getLeftInset();
        // flow
        Rectangle2D subClip = new Rectangle2D.Double( clip.getX() - xOffset, clip.getY() - yOffset, clip.getWidth(),
                clip.getHeight() );
        hasVisibleChildren |= getVisibileNormalFlowElements(subClip, result);

        // positioned objects that are over the normal flow
        if( manager != null ) {
            hasVisibleChildren |= manager.getVisibleElements(clip, getView(), true, result);
        }
        return hasVisibleChildren;
    }

    /**
     * Determines the visible elements of the child elements and adds them to the result
     *
     * @param clip old clip (caution: the new clip for child elements need to be calculated from the old one)
     * @param result ResultMap
     * @return true if any child is visible
     */
    protected boolean getVisibileNormalFlowElements(Rectangle2D clip, DOMUtils.ResultMap result) {
        boolean hasVisibleChildren = false;
        // the flow of this block
        for(PositionInfo info : childPositions) {
            if(!info.paintInFlow) {
                continue;
            }
            Rectangle2D subClip =
                    new Rectangle2D.Double( clip.getX() - info.getX(), clip.getY() - info.getY(), clip.getWidth(),
                            clip.getHeight() );
            Rectangle span = info.view.getSpan();
            // A child whose span starts below the clip is recorded as the first clipped location
            // and is not visited.
            if(span.y>subClip.getMaxY())  {
                result.setFirstClippedContentLocation(-subClip.getY());
            }
            else {
                result.setLastVisibleContentLocation(-subClip.getY());
                hasVisibleChildren |= info.view.getVisibleDOM(subClip, result);
            }
        }
        return hasVisibleChildren;
    }
}
