package com.inet.html.views.layouts;

import com.inet.html.css.HTML;
import com.inet.html.css.StyleResolver;
import com.inet.html.finder.AttributeFinder;
import com.inet.html.parser.converter.FloatValue;
import com.inet.html.parser.converter.LengthUnit;
import com.inet.html.parser.converter.VisibilityValue;
import com.inet.html.parser.converter.ZIndexValue;
import com.inet.html.utils.DOMUtils;
import com.inet.html.views.BlockView;
import com.inet.html.views.BoxView;
import com.inet.html.views.ViewPositionInfo;

import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.Position;
import javax.swing.text.StyleConstants;

/**
 * Takes care of the z-index and floated objects
 */
public class StackManager {

    /**
     * No need to clear float left or right objects.
     */
    public static final byte CLEAR_NONE=0;
    /**
     * Space for a left float is searched, below it the text continues to the
     * right.
     */
    public static final byte CLEAR_LEFT=1;
    /**
     * Space for a right float is searched, below it the text continues to the
     * left.
     */
    public static final byte CLEAR_RIGHT=2;
    /**
     * Space for a right and left float is searched, below it the text continues
     * normal
     */
    public static final byte CLEAR_BOTH=3;

    /**
     * This value marks that there is no float below, meaning there is unlimited vertical room.
     */
    private static final int NO_MORE_FLOATS_BELOW=2146483647;
    private static final Integer AUTO_POSITION=new Integer( Integer.MIN_VALUE );
    private static final Insets IGNORE_MARGIN=new Insets( 0, 0, 0, 0 );

    private static final Iterator<PositionInfo> EMPTY_ITERATOR=new EmptyIterator();

    /**
   	 * Iterate over all positioned elements with z-index < 0
     */
    public final static int MODE_NEGATIVE=0;
    /**
     * Iterate over all floated elements
     */
    public final static int MODE_FLOATING=1;
    /**
   	 * Iterate over all positioned elements with z-index =auto and no z-index at all
     */
    public final static int MODE_NEUTRAL=2;
    /**
   	 * Iterate over all positioned elements with z-index >= 0
     */
    public final static int MODE_POSITIVE=3;
    /**
     * Iterate over all positioned elements and floats
     */
    private final static int MODE_ALL=4;

    /**
     * Iterate over all non negative elements with z-index >= 0
     */
    public final static int MODE_ALL_NON_NEGATIVE=5;

    /**
     * Layout data for one float or positioned view; x, y, width and height are kept relative to
     * the stacking root, and for floats they include the margins.
     */
    private class PositionInfo extends Layout.ViewPosition {

        private static final long serialVersionUID=1L;

        private boolean layouted=false;

        private boolean pos_relative=false;

        private boolean typeLeft;

        PositionInfo( BoxView box ) {
            this.pos_relative=box.getPosition()==com.inet.html.parser.converter.Position.RELATIVE;
            this.view=box;
        }

        PositionInfo( BoxView box, boolean typeLeft ) {
            this( box );
            this.typeLeft=typeLeft;
        }

        public int getLeft() {
            return this.x;
        }

        public int getRight() {
            return this.x+this.width;
        }

        public int getTop() {
            return this.y;
        }

        public int getBottom() {
            // A zero or negative height still counts as one pixel tall, so an empty float covers
            // its own top row and stays visible to the overlap tests that use top <= y < bottom.
            return height>0 ? this.y+this.height : this.y+1;
        }

        @Override
        public String toString() {
            return "Floated: "+this.view.toString();
        }

    }

    /**
     * Holds the size information of an line within floated elements
     */
    public static class LineSpaceInfo {

        private int x;

        private int y;

        private int maxWidth;

        private int maxHeightOnMaxWidth;

        private int maxHeightOnReqWidth;

        /**
         * @return the x coordinate of this line space
         */
        public int getX() {
            return this.x;
        }

        /**
         * @return the y coordinate of this line space
         */
        public int getY() {
            return this.y;
        }

        /**
         * @return the maximal width of this space (right - left)
         */
        public int getMaxWidth() {
            return this.maxWidth;
        }

        /**
         * @return the height if you us all the maxWidth
         */
        public int getMaxHeightOnMaxWidth() {
            return this.maxHeightOnMaxWidth;
        }

        /**
         * @return the height if you use only the requested width
         */
        public int getMaxHeightOnReqWidth() {
            return this.maxHeightOnReqWidth;
        }

    }

    private Rectangle spanNegative=new Rectangle();

    private Rectangle spanPositive=new Rectangle();

    private Rectangle spanNeutral=new Rectangle();

    private Rectangle spanFloated=new Rectangle();

    private boolean hasObjects=false;

    private BlockView root;

    private List<PositionInfo> floated;

    private SortedMap<Integer, List<PositionInfo>> positionedNegative;

    private List<PositionInfo> positionedNeutral;

    private SortedMap<Integer, List<PositionInfo>> positionedPositive;

    private List<PositionInfo> recentFloats;

    public StackManager( BlockView root ) {
        super();
        this.root=root;
    }

    /**
     * Gets the offsets of the view on the z-Stack.
     * @param child the child
     * @return the point with the offsets or <code>null</code> if no information
     * about this view was found.
     */
    public Point getPositionInfo( BoxView child ) {
        if( !hasViews() ) {
            return null;
        }

        if( this.floated!=null ) {
            for( PositionInfo fi : this.floated ) {
                if( fi.view==child ) {
                    return new Point( fi.x, fi.y );
                }
            }
        }
        // Besides floats, the positioned views are searched from bottom to top, and the first
        // match is returned.
        PositionIterator i=new PositionIterator( MODE_ALL, true );
        while( i.hasNext() ) {
            PositionInfo next=i.next();
            if( next.view==child ) {
                return next.getLocation();
            }
        }

        return null;
    }

    /**
     * Add a view to the stackmanager
     * @param box view
     * @param x current x position
     * @param y current y position
     */
    public FloatChange addView( BoxView box, int x, int y ) {
        this.hasObjects=true;
        if( box.isFloating() ) {
            BoxView parent=(BoxView)box.getParent();

            Object tag=parent.getTag();
            PositionInfo info=new PositionInfo( box, box.getFloat()==FloatValue.LEFT );

            // Floats inside P or PRE are only queued here. They are placed at the next line start
            // by notifyNewLine, so they do not split the line of text being laid out.
            if( tag==HTML.Tag.P||tag==HTML.Tag.PRE ) {
                if( this.recentFloats==null ) {
                    this.recentFloats=new ArrayList<PositionInfo>();
                }
                this.recentFloats.add( info );
            } else {
                if( floatView( y, info, x ) ) {
                    // The returned width is the float's outer width including its margins, so the
                    // caller can shrink its line by that much.
                    return new FloatChange( info.typeLeft, info.width );
                }
            }
        } else {
            PositionInfo pos=new PositionInfo( box );
            pos.y=y;
            pos.x=x;
            // Only absolutely positioned views wait for layout in notifyBlockFinished. Other
            // positioned views count as already laid out.
            pos.layouted=!box.isAbsolutePositioned();
            ZIndexValue zindexValue=StyleResolver.getAttributeValue( box.getElement(), AttributeFinder.ZINDEX );
            Integer zindex;
            if( zindexValue==null||zindexValue.isAuto() ) {
                zindex=AUTO_POSITION;
            } else {
                zindex=zindexValue.getInt();
            }
            addToStack( zindex, pos );
        }

        return null;
    }

    /**
     * Paint all layered objects.
     * @param g graphic
     * @param allocation allocation of the root.
     * @param mode select the z-layer which should be paint: <code>MODE_NEGATIVE</code>
     *  <code>MODE_FLOATING</code>, <code>MODE_NEUTRAL</code> or <code>
     *   MODE_POSITIVE</code>
     */
    public void paint( Graphics g, Shape allocation, int mode ) {
        Rectangle parentRef=(Rectangle)allocation;

        Rectangle clip=g.getClipBounds();

        if( this.floated!=null&&mode==MODE_FLOATING ) {
            // The floats are painted from a copy, because painting a float can run layout that
            // adds to or removes from the floated list.
            List<PositionInfo> clone=new ArrayList<PositionInfo>( this.floated.size() );
            clone.addAll( this.floated );
            for( PositionInfo f : clone ) {
                paintView( parentRef, clip, f, g );
            }
        }
        switch( mode ) {
        case MODE_NEGATIVE:
            if( this.positionedNegative!=null ) {
                for( PositionInfo f : new PositionIterable( mode, true ) ) {
                    paintView( parentRef, clip, f, g );
                }
            }
            break;
        case MODE_POSITIVE:
            if( this.positionedNeutral!=null ) {
                for( PositionInfo f : this.positionedNeutral ) {
                    paintView( parentRef, clip, f, g );
                }
            }
            if( this.positionedPositive!=null ) {
                for( PositionInfo f : new PositionIterable( mode, true ) ) {
                    paintView( parentRef, clip, f, g );
                }
            }
            break;
        }
    }

    private void paintView( Rectangle parentRef, Rectangle clip, PositionInfo f, Graphics g ) {
        // Relatively positioned views that are not floats use zero margins here. Their stored x
        // and y already place the border box, so adding margins again would shift them.
        Insets margins=f.pos_relative&&!f.view.isFloating() ? IGNORE_MARGIN : f.view.getMargins();
        Rectangle span=f.view.getSpan();

        Rectangle r=new Rectangle( parentRef.x+f.x+margins.left, parentRef.y+f.y+margins.top, f.view.getOuterWidth(),
                f.view.getOuterHeight() );
        r.width=Math.max( 1, r.width );
        r.height=Math.max( 1, r.height );
        Rectangle spanTest=r;
        // When the view's span is larger than its box, a rectangle of the span's size is used
        // instead of the box.
        if( clip!=null&&(span.width>r.width||span.height>r.height) ) {
            spanTest=new Rectangle( r );
            spanTest.width=span.width;
            spanTest.height=span.height;
        }

        // if the item is not in the clipping section we don't paint it
        if( clip==null||r.intersects( spanTest ) ) {
            f.view.paint( g, r );
        }
    }

    /**
     * Convert a point to the model offset
     * @param x offset
     * @param y offset
     * @param a allocation
     * @param biasReturn bias
     * @param mode z mode
     * @return model offset
     */
    public int viewToModel( float x, float y, Shape a, Position.Bias[] biasReturn, int mode ) {
        Rectangle rect=a.getBounds();

        for( PositionInfo f : new PositionIterable( mode, false ) ) {
            Rectangle r=getBoundingRect( rect, f, x, y );
            if( r!=null ) {
                // The first view under the point whose conversion gives a valid offset wins.
                // Because the layers are reversed, the topmost view is tried first.
                int result=f.view.viewToModel( x, y, r, biasReturn );
                if( result>=0 ) {
                    f.view.viewToModel( x, y, r, biasReturn );
                    return result;
                }
            }
        }
        return -1;
    }

    private Rectangle getBoundingRect( Rectangle bounds, PositionInfo f, float x, float y ) {
        Rectangle span=f.view.getSpan();
        Rectangle spanRect=new Rectangle( bounds.x+f.x+span.x, bounds.y+f.y+span.y, span.width, span.height );
        if( spanRect.contains( x, y ) ) {
            Rectangle r=new Rectangle( bounds.x+f.x+f.view.getMargins().left, bounds.y+f.y+
                    f.view.getMargins().top, f.view.getOuterWidth(), f.view.getOuterHeight() );
            return r;
        }
        return null;
    }

    /**
     * Convert a model offset to a point.
     * @param pos offset
     * @param a allocation
     * @param bias
     * @param mode z-mode
     * @return point as shape
     */
    public Shape modelToView( int pos, Shape a, Position.Bias bias, int mode ) throws BadLocationException {
        Rectangle rect=a.getBounds();
        for( PositionInfo f : new PositionIterable( mode, false ) ) {
            Shape result=modelToViewSingular( pos, bias, rect, f );
            if( result!=null ) {
                return result;
            }
        }
        return null;
    }

    private Shape modelToViewSingular( int pos, Position.Bias bias, Rectangle rect, PositionInfo f )
            throws BadLocationException {
        int startOffset=f.view.getStartOffset();
        int endOffset=f.view.getEndOffset();
        // With forward bias the end offset itself is excluded, and with backward bias the start
        // offset is excluded. This way a position on a shared edge belongs to only one view.
        if( bias==Position.Bias.Forward ) {
            endOffset--;
        } else {
            startOffset++;
        }
        if( startOffset<=pos&&endOffset>=pos ) {
            // This changes the rectangle passed in by the caller. modelToView hands each view the
            // same rectangle, which then keeps the offsets added by earlier calls.
            rect.x+=f.x+f.view.getMargins().left;
            rect.y+=f.y+f.view.getMargins().top;
            rect.width=f.view.getOuterWidth();
            rect.height=f.view.getOuterHeight();

            return f.view.modelToView( pos, rect, bias );
        }
        return null;
    }

    private PositionInfo getMostOuterFloat( int top, boolean typeLeft ) {
        PositionInfo mostOuter=null;
        for( PositionInfo f : this.floated ) {
            // Only floats whose vertical range contains top count, with the bottom exclusive. Of
            // those, the left float that reaches furthest right, or the right float that reaches
            // furthest left, is the outermost.
            if( f.getTop()<=top&&f.getBottom()>top&&f.typeLeft==typeLeft ) {
                if( mostOuter!=null ) {
                    if( typeLeft ) {
                        if( f.getRight()>mostOuter.getRight() ) {
                            mostOuter=f;
                        }
                    } else {
                        if( f.getLeft()<mostOuter.getLeft() ) {
                            mostOuter=f;
                        }
                    }
                } else {
                    mostOuter=f;
                }
            }
        }
        return mostOuter;
    }

    private PositionInfo findMostOuterFloat( int top, int bottom, boolean typeLeft ) {
        PositionInfo mostOuter=null;
        for( PositionInfo f : this.floated ) {
            // A float is in range when it covers the top, covers the bottom, or spans both ends of
            // the range.
            boolean inRange=f.getTop()<=top&&f.getBottom()>top
                    ||f.getTop()<=bottom&&f.getBottom()>bottom||f.getTop()<top&&f.getBottom()>bottom;

            if( inRange&&f.typeLeft==typeLeft ) {
                if( mostOuter!=null ) {
                    if( typeLeft ) {
                        if( f.getRight()>mostOuter.getRight() ) {
                            mostOuter=f;
                        }
                    } else {
                        if( f.getLeft()<mostOuter.getLeft() ) {
                            mostOuter=f;
                        }
                    }
                } else {
                    mostOuter=f;
                }
            }
        }
        return mostOuter;
    }

    /**
     * Gets the first float below the given position that overlaps the given horizontal range.
     * @param y current position
     * @param leftX left border of the range
     * @param rightX right border of the range
     * @param typeleft <code>true</code> to search left floats, <code>false</code> for right floats
     * @return the float below, or <code>null</code> if there is none.
     */
    public PositionInfo getNextFloatBelow( int y, int leftX, int rightX, boolean typeleft ) {
        for( PositionInfo f : this.floated ) {

            // The first match in list order is returned. That is the next one below only if the
            // floats were added in top-down order.
            if( f.typeLeft==typeleft&&f.getRight()>leftX&&f.getLeft()<rightX&&f.y>y ) {
                return f;
            }
        }
        return null;
    }

    /**
     * Gets the distance to the next float below the given position within the horizontal range.
     * @param y current position
     * @param leftX left border of the range
     * @param rightX right border of the range
     * @return the available vertical space
     */
    public int getAvailableVSpace( int y, int leftX, int rightX ) {
        for( PositionInfo f : this.floated ) {
            if( f.getRight()>leftX&&f.getLeft()<rightX&&f.y>y ) {
                // This gives the distance from y down to the first float in list order that
                // overlaps the strip. If no such float exists, it gives NO_MORE_FLOATS_BELOW.
                return f.y-y;
            }
        }
        return NO_MORE_FLOATS_BELOW;
    }

    /**
     * Calculate the line width and height considering floats.
     * @param minRequired rectangle with the required min width and height fo the line.
     * @param bounds the draw bound of the line (e.g. the view.getSpan())
     * @param clear float clear value: <code>CLEAR_NONE</code>, <code>CLEAR_LEFT
     * </code>, <code>CLEAR_RIGHT</code> or <code>CLEAR_BOTH</code>.
     * @return the line space
     */
    public LineSpaceInfo findLineSpace( Rectangle minRequired, Rectangle bounds, int clear, int textAlign ) {
        LineSpaceInfo line=new LineSpaceInfo();
        int leftX=bounds.x;
        int rightX=bounds.x+bounds.width;
        line.y=bounds.y;

        if( this.floated!=null&&this.floated.size()!=0 ) {
            PositionInfo leftEnd=findMostOuterFloat( line.y, line.y+minRequired.height, true );
            PositionInfo rightEnd=findMostOuterFloat( line.y, line.y+minRequired.height, false );

            int leftFloatX=0;
            int leftFloatXend=0;
            int leftFloatBottom=0;

            int rightFloatX=0;
            int rightFloatBottom=0;

            int spaceH=0;

            boolean doStep=false;
            do {
                doStep=false;
                if( leftEnd==null||leftEnd.getRight()<=leftX ) {
                    leftFloatX=leftX;
                    leftFloatXend=leftX;
                    PositionInfo next=getNextFloatBelow( line.y, leftX, rightX, true );
                    if( next!=null ) {
                        leftFloatBottom=next.y;
                    } else {
                        leftFloatBottom=leftEnd==null ? NO_MORE_FLOATS_BELOW : leftEnd.getBottom();
                    }
                } else {
                    leftFloatX=leftEnd.x;
                    leftFloatXend=leftEnd.getRight();
                    leftFloatBottom=leftEnd.getBottom();
                }

                if( rightEnd==null||rightEnd.x>=rightX ) {
                    rightFloatX=rightX;
                    PositionInfo next=getNextFloatBelow( line.y, leftX, rightX, false );
                    if( next!=null ) {
                        rightFloatBottom=next.y;
                    } else {
                        rightFloatBottom=rightEnd==null ? NO_MORE_FLOATS_BELOW : rightEnd.getBottom();
                    }
                } else {
                    rightFloatX=rightEnd.x;
                    rightFloatBottom=rightEnd.getBottom();
                }

                // The free width depends on how the two edges relate. When the left edge is left
                // of the right edge, it runs from the end of the left float to the right edge.
                // Otherwise it runs from leftX. For example, with a left float ending at 120 and a
                // right edge at 400, the width is 280.
                spaceH=leftFloatX<rightFloatX ? rightFloatX-leftFloatXend : rightFloatX-leftX;
                // Stepping down only pays off while some float edge lies below; once both sides
                // report NO_MORE_FLOATS_BELOW, the too-narrow space is accepted as it stands, so
                // the loop cannot run forever.
                doStep=spaceH<minRequired.width&&(rightFloatBottom!=NO_MORE_FLOATS_BELOW||leftFloatBottom!=NO_MORE_FLOATS_BELOW)
                        ||(clear==CLEAR_LEFT||clear==CLEAR_BOTH)&&leftEnd!=null
                        ||(clear==CLEAR_RIGHT||clear==CLEAR_BOTH)&&rightEnd!=null;
                if( doStep ) {
                    if( leftFloatBottom<rightFloatBottom ) {
                        line.y=leftFloatBottom;
                    } else {
                        line.y=rightFloatBottom;
                    }
                    leftEnd=findMostOuterFloat( line.y, line.y+minRequired.height, true );
                    rightEnd=findMostOuterFloat( line.y, line.y+minRequired.height, false );
                }
            } while( spaceH<minRequired.width&&doStep );
            line.x=leftFloatX<rightFloatX ? leftFloatXend : leftX;
            line.maxWidth=spaceH;
            line.maxHeightOnMaxWidth=getAvailableVSpace( line.y, line.x, line.x+spaceH );

            // if the text aligned center the final required space is between
            //   line.x+totalAvailableSpace-required.x and line.x+totalAvailableSpace.
            if( textAlign==StyleConstants.ALIGN_LEFT ) {
                line.maxHeightOnReqWidth=getAvailableVSpace( line.y, line.x, line.x+minRequired.width );
            } else {
                // For alignments other than left, the required width is taken at the right end of
                // the free space, so the vertical room is checked under that strip.
                line.maxHeightOnReqWidth=getAvailableVSpace( line.y, line.x+spaceH-minRequired.width,
                        line.x+spaceH );
            }
            return line;

        }
        line.maxWidth=bounds.width;
        line.x=leftX;
        line.maxHeightOnMaxWidth=NO_MORE_FLOATS_BELOW;
        line.maxHeightOnReqWidth=NO_MORE_FLOATS_BELOW;
        return line;
    }

    /**
     * Finds the clear space. This method will be called if a block should be appended
     * below a float.
     * @param minRequired the required space
     * @param bounds the bounds
     * @param clear the clear type
     * @return a line space info
     */
    public LineSpaceInfo findClearSpace( Rectangle minRequired, Rectangle bounds, int clear, int textAlign ) {
        LineSpaceInfo line=new LineSpaceInfo();
        int leftX=bounds.x;
        int rightX=bounds.x+bounds.width;
        line.y=bounds.y;

        if( this.floated.size()==0 ) {
            line.maxWidth=bounds.width;
            line.x=leftX;
            line.maxHeightOnMaxWidth=NO_MORE_FLOATS_BELOW;
            line.maxHeightOnReqWidth=NO_MORE_FLOATS_BELOW;
            return line;
        }

        PositionInfo leftEnd=findMostOuterFloat( line.y, line.y+minRequired.height, true );
        PositionInfo rightEnd=findMostOuterFloat( line.y, line.y+minRequired.height, false );

        int leftFloatX=0;
        int leftFloatXend=0;
        int leftFloatBottom=0;

        int rightFloatX=0;
        int rightFloatBottom=0;

        int spaceH=0;

        do {

            if( leftEnd==null ) {
                leftFloatX=leftX;
                leftFloatXend=leftX;
                PositionInfo next=getNextFloatBelow( line.y, leftX, rightX, true );
                if( next!=null ) {
                    leftFloatBottom=next.y;
                } else {
                    leftFloatBottom=NO_MORE_FLOATS_BELOW;
                }
            } else {
                leftFloatX=leftEnd.x;
                leftFloatXend=leftEnd.getRight();
                leftFloatBottom=leftEnd.getBottom();
            }

            if( rightEnd==null ) {
                rightFloatX=rightX;
                PositionInfo next=getNextFloatBelow( line.y, leftX, rightX, false );
                if( next!=null ) {
                    rightFloatBottom=next.y;
                } else {
                    rightFloatBottom=NO_MORE_FLOATS_BELOW;
                }
            } else {
                rightFloatX=rightEnd.x;
                rightFloatBottom=rightEnd.getBottom();
            }

            spaceH=leftFloatX<rightFloatX ? rightFloatX-leftFloatXend : rightFloatX-leftX;
            boolean doStep=spaceH<minRequired.width&&(rightFloatBottom!=NO_MORE_FLOATS_BELOW||leftFloatBottom!=NO_MORE_FLOATS_BELOW)
                    ||(clear==CLEAR_LEFT||clear==CLEAR_BOTH)&&leftEnd!=null
                    ||(clear==CLEAR_RIGHT||clear==CLEAR_BOTH)&&rightEnd!=null;
            if( doStep ) {
                if( leftFloatBottom<rightFloatBottom ) {
                    line.y=leftFloatBottom;
                } else {
                    line.y=rightFloatBottom;
                }
                leftEnd=findMostOuterFloat( line.y, line.y+minRequired.height, true );
                rightEnd=findMostOuterFloat( line.y, line.y+minRequired.height, false );
            }
        } while( spaceH<minRequired.width&&(rightFloatBottom!=NO_MORE_FLOATS_BELOW||leftFloatBottom!=NO_MORE_FLOATS_BELOW) );
        line.x=leftFloatX<rightFloatX ? leftFloatXend : leftX;
        line.maxWidth=spaceH;
        line.maxHeightOnMaxWidth=getAvailableVSpace( line.y, line.x, line.x+spaceH );

        // if the text aligned center the final required space is between
        //   line.x+totalAvailableSpace-required.x and line.x+totalAvailableSpace.
        if( textAlign==StyleConstants.ALIGN_LEFT ) {
            line.maxHeightOnReqWidth=getAvailableVSpace( line.y, line.x, line.x+minRequired.width );
        } else {
            line.maxHeightOnReqWidth=getAvailableVSpace( line.y, line.x+spaceH-minRequired.width, line.x+spaceH );
        }

        return line;
    }

    /**
     * Calculate the lowest y for a region which is covered by another floated item.
     * @param topY top of region
     * @param typeLeft <code>true</code> to consider left floats, <code>false</code> for right floats
     * @return the top of the last float of this type if below topY, otherwise topY
     */
    private int getMinY( int topY, boolean typeLeft ) {
        int top=topY;
        // This loop only looks at the most recently placed float of the same side. A new float may
        // never start above that float's top, which keeps floats of one side in source order.
        for( int i=this.floated.size()-1; i>=0; i-- ) {
            PositionInfo info=this.floated.get( i );
            if( info.typeLeft!=typeLeft ) {
                continue;
            }
            if( info.y>top ) {
                top=info.y;
            }
            break;
        }
        return top;
    }

    /*
     * Find the location for the float.
     * The algorithm is not really efficient. Especially the top down approach
     * is not that good there are much better solutions. But its better than
     * nothing.
     */
    private void findLocation( PositionInfo floatData, Point reference, int width ) {
        int leftX=reference.x;
        int rightX=reference.x+width;

        floatData.y=getMinY( reference.y, floatData.typeLeft );

        PositionInfo leftEnd=getMostOuterFloat( floatData.y, true );
        PositionInfo rightEnd=getMostOuterFloat( floatData.y, false );

        if( floatData.typeLeft ) {
            floatData.x=reference.x;
        } else {
            floatData.x=rightX-floatData.width;
        }
        // The 10 000 cap on passes stops the loop when placements keep moving the float back and
        // forth. On that cap the float is left at its last tried position.
        int limit=0;
        boolean newCycle=false;
        do {
            newCycle=false;
            if( floatData.typeLeft ) {
                if( leftEnd!=null&&floatData.getLeft()<leftEnd.getRight() ) {
                    // A left float first moves right past the left float beside it. If it then
                    // sticks out past the right edge, it moves back to leftX and down below that
                    // float.
                    floatData.x=leftEnd.getRight();
                    if( floatData.getRight()>rightX ) {
                        floatData.x=leftX;
                        floatData.y=leftEnd.getBottom();

                        leftEnd=getMostOuterFloat( floatData.y, true );
                        rightEnd=getMostOuterFloat( floatData.y, false );

                        newCycle=true;
                    }
                }
                if( rightEnd!=null&&floatData.getRight()>rightEnd.getLeft() ) {
                    // If the float collides with a right float, it moves down below whichever side
                    // ends first, and on the left side it also resets x. Every move starts another
                    // pass.
                    if( leftEnd!=null&&leftEnd.getBottom()<=rightEnd.getBottom() ) {
                        floatData.y=leftEnd.getBottom();
                        floatData.x=leftX;
                    } else {
                        floatData.y=rightEnd.getBottom();
                    }
                    leftEnd=getMostOuterFloat( floatData.y, true );
                    rightEnd=getMostOuterFloat( floatData.y, false );

                    newCycle=true;
                }
            } else {
                if( rightEnd!=null&&floatData.getRight()>rightEnd.getLeft() ) {
                    floatData.x=rightEnd.getLeft()-floatData.width;
                    if( floatData.getLeft()<leftX ) {
                        floatData.x=rightX-floatData.width;
                        floatData.y=rightEnd.getBottom();

                        rightEnd=getMostOuterFloat( floatData.y, false );
                        leftEnd=getMostOuterFloat( floatData.y, true );
                    }

                    newCycle=true;
                }
                if( leftEnd!=null&&floatData.getLeft()<leftEnd.getRight() ) {
                    if( rightEnd!=null&&leftEnd.getBottom()>=rightEnd.getBottom() ) {
                        floatData.y=rightEnd.getBottom();
                        floatData.x=rightX-floatData.width;
                    } else {
                        floatData.y=leftEnd.getBottom();
                    }

                    rightEnd=getMostOuterFloat( floatData.y, false );
                    leftEnd=getMostOuterFloat( floatData.y, true );

                    newCycle=true;
                }
            }
        } while( ++limit<10_000&&newCycle );
    }

    /**
     * Notificatin about a new line during the layout proces.
     * @param y top of new line
     */
    public void notifyNewLine( float y ) {
        if( this.recentFloats!=null&&this.recentFloats.size()>0 ) {
            for( PositionInfo f : this.recentFloats ) {
                // A line length of -1 skips the fit test, so a deferred float is always placed now
                // and is not queued again.
                floatView( y, f, -1 );
            }
        }
        // The queue is dropped after the loop and not while iterating it, because floatView only
        // appends to it when the line length is zero or more.
        this.recentFloats=null;
    }

    /**
     * Float a view.
     * @param topY y of the top
     * @param f FloatingInfo
     * @param currentLineLength length of current line in pixel
     * @return <code>true</code> if it could be placed in the current line.
     */
    public boolean floatView( float topY, PositionInfo f, int currentLineLength ) {
        // While earlier floats are still deferred, later ones queue behind them instead of being
        // placed, so floats keep their document order.
        if( currentLineLength>=0&&this.recentFloats!=null&&this.recentFloats.size()>0 ) {
            this.recentFloats.add( f );
            return false;
        }

        BlockView parent=(BlockView)f.view.getParent();

        Point reference=parent.getLeftUpperCorner( parent );
        reference.y+=topY;
        int width=parent.getContentWidth();

        if( this.floated==null ) {
            this.floated=new ArrayList<PositionInfo>();
        }
        Insets margin=f.view.getMargins();
        f.width=f.view.getOuterWidth()+margin.left+margin.right;
        f.height=f.view.getOuterHeight()+margin.top+margin.bottom;

        if( currentLineLength>=0 ) {
            /*
             * Safty test: If the current line is not empty we have to look if
             * the next floating object fits to the line. If yes, we have to float
             * it there. If not we have to move it two the recent list and float ist
             * with next line or after block finished.
             */
            int leftX=reference.x;
            int rightX=reference.x+width;
            f.y=getMinY( reference.y, f.typeLeft );
            PositionInfo leftEnd=getMostOuterFloat( f.y, true );
            PositionInfo rightEnd=getMostOuterFloat( f.y, false );
            leftX=Math.max( leftEnd!=null ? leftEnd.x+leftEnd.width : 0, leftX );
            rightX=Math.min( rightEnd!=null ? rightEnd.x : Integer.MAX_VALUE, rightX );

            // If the float does not fit in the free width left next to the current line's content,
            // it is deferred to the next line. For example, with 300 free, 200 already used and a
            // 150 wide float, 150 > 100, so it waits.
            if( f.width>(rightX-leftX)-currentLineLength ) {
                if( this.recentFloats==null ) {
                    this.recentFloats=new ArrayList<PositionInfo>();
                }
                this.recentFloats.add( f );
                return false;
            }
        }

        findLocation( f, reference, width );
        if( f.view.getPosition()==com.inet.html.parser.converter.Position.RELATIVE ) {
            Layout.offsetRelative( f );
        }

        Layout.union( this.spanFloated, f.x, f.y, f.width, f.height );
        this.floated.add( f );

        return true;

    }

    /**
     * Calculate the bottom greatest value from all floats.
     * @param parent parent
     * @return the bottom
     */
    public int getBottomPosition( BlockView parent ) {
        int bottom=0;

        Point reference=parent.getLeftUpperCorner( parent );

        if( this.floated!=null&&this.floated.size()>0 ) {
            for( PositionInfo f : this.floated ) {
                int fbottom=f.y+f.height;
                if( fbottom>bottom ) {
                    bottom=fbottom;
                }
            }
        }

        // The result is measured from the parent's top. It is 0 minus that top when there are no
        // floats.
        return bottom-reference.y;
    }

    /**
     * Clears all informations and floats.
     */
    public void clear() {
        if( this.floated!=null ) {
            this.floated.clear();
        }
        if( this.positionedNegative!=null ) {
            this.positionedNegative.clear();
        }
        if( this.positionedNeutral!=null ) {
            this.positionedNeutral.clear();
        }
        if( this.positionedPositive!=null ) {
            this.positionedPositive.clear();
        }
        this.hasObjects=false;
        this.recentFloats=null;
        this.spanFloated.setBounds( 0, 0, 0, 0 );
        this.spanNegative.setBounds( 0, 0, 0, 0 );
        this.spanNeutral.setBounds( 0, 0, 0, 0 );
        this.spanPositive.setBounds( 0, 0, 0, 0 );
    }

    /**
     * Clears all floats for the given parent.
     */
    public void clearMyFloats( BoxView parent ) {

        if( this.floated==null ) {
            return;
        }

        // Floats are removed from a copy, so the original list can be changed safely while it is
        // walked.
        List<PositionInfo> clone=new ArrayList<PositionInfo>( this.floated.size() );
        clone.addAll( this.floated );
        for( PositionInfo info : clone ) {
            if( info.view.getParent()==parent ) {
                this.floated.remove( info );
            }
        }

        // hasObjects is only reset when no floats and no positioned views are left.
        if( this.floated.size()==0&&(this.positionedNegative==null||this.positionedNegative.size()==0)
                &&(this.positionedNeutral==null||this.positionedNeutral.size()==0)
                &&(this.positionedPositive==null||this.positionedPositive.size()==0) ) {
            this.hasObjects=false;
        }
        recalculateSpan();
    }

    private void recalculateSpan() {
        this.spanFloated.setBounds( 0, 0, 0, 0 );
        this.spanNegative.setBounds( 0, 0, 0, 0 );
        this.spanNeutral.setBounds( 0, 0, 0, 0 );
        this.spanPositive.setBounds( 0, 0, 0, 0 );

        // All layers are merged into the float span. The negative, neutral and positive spans stay
        // empty until notifyBlockFinished fills them again.
        for( PositionInfo info : new PositionIterable( MODE_ALL, true ) ) {
            Layout.union( this.spanFloated, info.x, info.y, info.width, info.height );
        }
    }

    public boolean hasViews() {
        return this.hasObjects;
    }

    /**
     * Gets the informations about the position of element.
     * @param position
     * @param a
     * @return a ViewPositionInfo, or <code>null</code> if no element exists.
     */
    public ViewPositionInfo getViewForPosition( Point position, Rectangle a, int mode ) {
        Rectangle rect=a.getBounds();

        for( PositionInfo f : new PositionIterable( mode, false ) ) {
            Insets m=f.view.getMargins();
            Rectangle r=new Rectangle( rect.x+f.x+m.left, rect.y+f.y+m.top, f.view.getOuterWidth(),
                    f.view.getOuterHeight() );
            if( r.contains( position )&&f.view.getVisibility()!=VisibilityValue.HIDDEN ) {
                ViewPositionInfo location=f.view.getViewForPosition( position, r );
                if( location==null ) {
                    return new ViewPositionInfo( r, f.view, f.view.getViewCount()!=0 );
                }
                return location;
            }
        }
        return null;
    }

    /**
     * Get the bounding rectangle of all z objects.
     * @return the span of all z objects.
     */
    public Rectangle getSpan() {
        // getBounds gives a copy, so joining the other spans into it leaves the stored float span
        // unchanged.
        Rectangle span=this.spanFloated.getBounds();
        Layout.union( span, this.spanNegative );
        Layout.union( span, this.spanNeutral );
        Layout.union( span, this.spanPositive );
        return span;
    }

    /**
     * Notifys the manager about the block finishing.
     * @param hard <code>true</code> breaks with all style information.
     */
    public void notifyBlockFinished( boolean hard ) {
        if( this.positionedNegative!=null&&this.positionedNegative.size()>0 ) {
            for( Map.Entry<Integer, List<PositionInfo>> entry : this.positionedNegative.entrySet() ) {
                int zindex=entry.getKey().intValue();
                processPositioned( hard, entry.getValue(), zindex );
            }
        }
        if( this.positionedNeutral!=null&&this.positionedNeutral.size()>0 ) {
            // Neutral views are always laid out as hard.
            processPositioned( true, this.positionedNeutral, Integer.MIN_VALUE );
        }
        if( this.positionedPositive!=null&&this.positionedPositive.size()>0 ) {
            for( Map.Entry<Integer, List<PositionInfo>> entry : this.positionedPositive.entrySet() ) {
                int zindex=entry.getKey().intValue();
                processPositioned( hard, entry.getValue(), zindex );
            }
        }
    }

    private void processPositioned( boolean hard, List<PositionInfo> infoList, int zindex ) {
        for( PositionInfo info : infoList ) {
            BoxView child=info.view;
            // Out-of-flow views that are not floats have already been laid out by their caller.
            // They are laid out again only on a hard finish.
            boolean alreadyLayoutedByCaller=!child.isInFlow()&&!child.isFloating();

            // The width is laid out before placement because placePositioned reads
            // getContentWidth. The full layout follows afterwards, once the position is known.
            boolean doLayout=!info.layouted||hard&&alreadyLayoutedByCaller;
            if( doLayout ) {
                // If the width is percentage the 'hard' doesn't help to recalculate
                // that, should be fixed to. But for a layouted element we cannot recalculate the width
                child.performLayoutWidth();
            }
            placePositioned( info );
            if( doLayout ) {
                child.performLayout( hard );
            }

            // Width and height are read back after layout, so the span covers the final size of
            // the view.
            info.height=child.getOuterHeight();
            info.width=child.getOuterWidth();

            addSpan( zindex, info );
        }
    }

    private void addSpan( int zindex, PositionInfo info ) {
        Rectangle span=info.view.getSpan().getBounds();
        span.x+=info.x;
        span.y+=info.y;
        // Neutral views are processed with Integer.MIN_VALUE as their z-index, so that value
        // selects the neutral span here. A real negative level of the same value would also be
        // counted as neutral.
        if( zindex==Integer.MIN_VALUE ) {
            Layout.union( this.spanNeutral, span.x, span.y, span.width, span.height );
        } else if( zindex<0 ) {
            Layout.union( this.spanNegative, span.x, span.y, span.width, span.height );
        } else {
            Layout.union( this.spanPositive, span.x, span.y, span.width, span.height );
        }
    }

    private void addToStack( Integer level, PositionInfo info ) {

        List<PositionInfo> list;
        // This is an identity comparison: only the shared AUTO_POSITION instance goes to the
        // neutral list. A z-index whose value happens to be Integer.MIN_VALUE is a different
        // Integer and goes to the negative map.
        if( level!=AUTO_POSITION ) {
            SortedMap<Integer, List<PositionInfo>> positioned;
            if( level.intValue()>=0 ) {
                if( this.positionedPositive==null ) {
                    this.positionedPositive=new TreeMap<Integer, List<PositionInfo>>();
                }
                positioned=this.positionedPositive;
            } else {
                if( this.positionedNegative==null ) {
                    this.positionedNegative=new TreeMap<Integer, List<PositionInfo>>();
                }
                positioned=this.positionedNegative;
            }
            list=positioned.get( level );
            if( list==null ) {
                list=new ArrayList<PositionInfo>();
                positioned.put( level, list );
            }
        } else {
            if( this.positionedNeutral==null ) {
                this.positionedNeutral=new ArrayList<PositionInfo>();
            }
            list=this.positionedNeutral;
        }

        list.add( info );
    }

    public BlockView getRoot() {
        return this.root;
    }

    private void placePositioned( PositionInfo pos ) {
        if( pos.view.getPosition()==com.inet.html.parser.converter.Position.RELATIVE ) {
            BlockView parent=(BlockView)pos.view.getParent();
            Point leftUpperCorner=parent.getLeftUpperCorner( parent );
            pos.x+=leftUpperCorner.x;
            pos.y+=leftUpperCorner.y;
            return;
        }

        Element elem=pos.view.getElement();
        LengthUnit top=StyleResolver.getAttributeValue( elem, AttributeFinder.TOP );
        LengthUnit bottom=StyleResolver.getAttributeValue( elem, AttributeFinder.BOTTOM );
        LengthUnit left=StyleResolver.getAttributeValue( elem, AttributeFinder.LEFT );
        LengthUnit right=StyleResolver.getAttributeValue( elem, AttributeFinder.RIGHT );
        boolean definedWidth=!pos.view.getWidthUnit().isAuto();
        // An auto length is treated as not set, the same as a missing value.
        boolean leftSet=left!=null&&left.getType()!=LengthUnit.AUTO;
        boolean rightSet=right!=null&&right.getType()!=LengthUnit.AUTO;

        // the left, right and width values are relative to the root
        BlockView positionContainer=this.root;

        // calculate x and width - this depends on the boxing, position and width
        //  attributes.
        int leftX;
        int rightX;
        BlockView blockParent=(BlockView)pos.view.getParent();
        Point parentPos=blockParent.getLeftUpperCorner( blockParent );
        // The left and right offsets are measured against the root's content width. When only one
        // side is set and there is no defined width, the other side keeps its default of 0 or the
        // full width.
        if( leftSet||rightSet ) {
            leftX=0;
            rightX=positionContainer.getContentWidth();

            if( leftSet ) {
                leftX=(int)left.calculateValue( positionContainer.getContentWidth(), pos.view );
                if( definedWidth ) {
                    rightX=leftX+pos.view.getContentWidth();
                } else if( rightSet ) {
                    rightX-=(int)right.calculateValue( positionContainer.getContentWidth(), pos.view );
                }
            } else {
                rightX-=(int)right.calculateValue( positionContainer.getContentWidth(), pos.view );
                if( definedWidth ) {
                    leftX=rightX-pos.view.getContentWidth();
                }
            }
        } else {
            int margin=pos.view.getBox().getTotalWidthGain();
            leftX=parentPos.x;
            // Without any horizontal offsets, the view starts at its parent's x. An auto width is
            // limited to the room left in the root after that x and the view's margins.
            rightX=definedWidth ? leftX+pos.view.getContentWidth() : leftX+Math.min(
                    positionContainer.getContentWidth()-parentPos.x-margin, pos.view.getContentWidth() );
        }
        pos.x=leftX;
        pos.width=rightX-leftX;

        int topY=pos.y+parentPos.y;
        int bottomY=topY+pos.view.getOuterHeight();
        if( top!=null&&top.getType()!=LengthUnit.AUTO ) {
            int offset=(int)top.calculateValue( this.root.getContentHeight(), pos.view );
            topY=offset;
            bottomY=topY+pos.view.getOuterHeight();
        }
        if( bottom!=null&&bottom.getType()!=LengthUnit.AUTO ) {
            int ref=this.root.getOuterHeight();
            // A bottom offset is measured up from the root's outer height, so 10 on a root 500
            // tall puts the bottom at 490.
            bottomY=(int)(ref-bottom.calculateValue( ref, pos.view ));
            if( top==null||top.getType()==LengthUnit.AUTO ) {
                if( pos.view.getStatus()!=BoxView.STATUS_UPTODATE ) {
                    pos.view.performLayout( false );
                }
                topY=bottomY-pos.view.getContentHeight();
            }
            // The height is never allowed to go negative.
            if( bottomY<topY ) {
                bottomY=topY;
            }
        }
        pos.y=topY;
        pos.height=bottomY-topY;

        pos.width=rightX-leftX;
        pos.view.setSize( pos.width, pos.height );

    }

    public Rectangle getSpan( int mode ) {

        switch( mode ) {
        case MODE_NEGATIVE:
            return this.spanNegative;
        case MODE_NEUTRAL:
            return this.spanNeutral;
        case MODE_POSITIVE:
            return this.spanPositive;
        case MODE_FLOATING:
            return this.spanFloated;
        default:
            return getSpan();
        }
    }

    private class PositionIterable implements Iterable<PositionInfo> {

        private Iterator<PositionInfo> iterator;

        /**
         * Create a new iterator.
         * @param mode mask with the modes (See: MODE_NEUTRAL, MODE_NEGATIVE etc.)
         * @param forward direction
         */
        public PositionIterable( int mode, boolean forward ) {
            switch( mode ) {
            case MODE_FLOATING:
                // The float mode uses the floated list directly and always iterates forward,
                // whatever the direction passed in.
                iterator=StackManager.this.floated!=null ? StackManager.this.floated.iterator() : EMPTY_ITERATOR;
                break;
            default:
                iterator=StackManager.this.hasObjects ? new PositionIterator( mode, forward ) : EMPTY_ITERATOR;
            }
        }

        @Override
        public Iterator<PositionInfo> iterator() {
            return this.iterator;
        }

    }

    private class PositionIterator implements Iterator<PositionInfo> {

        private List<List<PositionInfo>> sortedList;

        private List<PositionInfo> current;

        private PositionInfo info;

        private int level;

        private int index;

        private final boolean forward;

        /**
         * Create a new iterator.
         * @param mode mask with the modes (See: MODE_NEUTRAL, MODE_NEGATIVE etc.)
         * @param forward direction
         */
        public PositionIterator( int mode, boolean forward ) {
            this.forward=forward;
            this.sortedList=new ArrayList<List<PositionInfo>>();

            switch( mode ) {
            case MODE_NEGATIVE:
                if( StackManager.this.positionedNegative!=null ) {
                    this.sortedList.addAll( StackManager.this.positionedNegative.values() );
                }
                break;
            case MODE_NEUTRAL:
                if( StackManager.this.positionedNeutral!=null ) {
                    this.sortedList.add( StackManager.this.positionedNeutral );
                }
                break;
            case MODE_POSITIVE:
                if( StackManager.this.positionedPositive!=null ) {
                    this.sortedList.addAll( StackManager.this.positionedPositive.values() );
                }
                break;
            // MODE_ALL adds the negative layers and then falls through, so its order is negative,
            // floats, neutral, then positive, from bottom to top.
            case MODE_ALL: // MODE_NEGATIVE,  MODE_FLOATING, MODE_NEUTRAL, MODE_POSITIVE
                if( StackManager.this.positionedNegative!=null ) {
                    this.sortedList.addAll( StackManager.this.positionedNegative.values() );
                }
                //$FALL-THROUGH$
            case MODE_ALL_NON_NEGATIVE: // MODE_FLOATING, MODE_NEUTRAL, MODE_POSITIVE
                if( StackManager.this.floated!=null&&StackManager.this.floated.size()>0 ) {
                    this.sortedList.add( StackManager.this.floated );
                }
                if( StackManager.this.positionedNeutral!=null&&StackManager.this.positionedNeutral.size()>0 ) {
                    this.sortedList.add( StackManager.this.positionedNeutral );
                }
                if( StackManager.this.positionedPositive!=null&&StackManager.this.positionedPositive.size()>0 ) {
                    this.sortedList.addAll( StackManager.this.positionedPositive.values() );
                }
                break;
            }
            // Reversing the whole list of layers means a backward iteration visits the topmost
            // layer first, which is what hit testing in viewToModel, modelToView and
            // getViewForPosition needs.
            if( !forward&&this.sortedList.size()>1 ) {
                Collections.reverse( this.sortedList );
            }

            // Empty layers at the start are skipped, so info holds the first element to return, or
            // stays null when there is nothing to iterate.
            while( this.sortedList.size()>this.level&&this.sortedList.get( this.level ).size()==0 ) {
                this.level++;
            }
            this.current=this.sortedList.size()>this.level ? this.sortedList.get( this.level ) : null;
            if( this.current!=null ) {
                this.index=forward ? 0 : this.current.size()-1;
                this.info=this.current.get( this.index );
            }

        }

        @Override
        public boolean hasNext() {
            return !(this.info==null||this.current==null);
        }

        @Override
        public PositionInfo next() {
            if( this.current!=null&&this.info!=null ) {
                PositionInfo now=this.info;
                if( (this.forward ? this.index>=this.current.size()-1 : this.index<=0) ) {
                    // The post-increment moves level past the list just used and past any empty
                    // lists, so level ends on the next non-empty list or on sortedList.size() when
                    // none is left.
                    while( this.sortedList.size()>this.level&&this.sortedList.get( this.level++ ).size()==0 ) {
                        // do nothing.
                    }
                    if( this.sortedList.size()==this.level ) {
                        this.current=null;
                        this.info=null;
                    } else {
                        this.current=this.sortedList.size()>this.level ? this.sortedList.get( this.level ) : null;
                        this.index=this.forward ? 0 : this.current.size()-1;
                        this.info=this.current.get( this.index );
                    }
                } else {
                    this.index+=this.forward ? 1 : -1;
                    this.info=this.current.get( this.index );

                }
                return now;
            }
            return null;
        }

        @Override
        public void remove() {
            // can't remove because of implementation :-(
        }

    }

    private static class EmptyIterator implements Iterator<PositionInfo> {

        @Override
        public boolean hasNext() {
            return false;
        }

        @Override
        public PositionInfo next() {
            return null;
        }

        @Override
        public void remove() {
            // do nothing
        }
    }

    /**
     * Info about a floating change.
     */
    public static class FloatChange {
        private boolean left;

        private int offsetChange;

        private FloatChange( boolean left, int offsetChange ) {
            this.left=left;
            this.offsetChange=offsetChange;
        }

        /**
         * @return true if this is a left float (otherwise right).
         */
        public boolean isLeft() {
            return this.left;
        }

        /**
         * @return the offset change from the float (e.g. width)
         */
        public int getOffsetChange() {
            return this.offsetChange;
        }
    }

    /**
     * Loads all views and their dom to the result map.
     * @param clip clip
     * @param parent block parent view
     * @param zPositive <code>true</code> add all views which have a positive z-index.
     * @param result
     * @return <code>true</code> if at least one element is visible. Min one element is
     *      visible if at least its dom calls the callbacks from the client code.
     */
    public boolean getVisibleElements( Rectangle2D clip, BoxView parent, boolean zPositive, DOMUtils.ResultMap result ) {
        if( zPositive ) {
            return addForMode( StackManager.MODE_ALL_NON_NEGATIVE, clip, parent, result );
        }
        return addForMode( StackManager.MODE_NEGATIVE, clip, parent, result );
    }

    private boolean addForMode( int mode, Rectangle2D clip, BoxView parent, DOMUtils.ResultMap result ) {
        Iterator<PositionInfo> i=new PositionIterator( mode, true );
        Point parentOffset=((BlockView)parent).getLeftUpperCorner( this.root );
        // The clip is moved into root coordinates, because the stored positions are relative to
        // the root.
        if( parentOffset.x!=0||parentOffset.y!=0 ) {
            clip=new Rectangle2D.Double( clip.getX()+parentOffset.x, clip.getY()+parentOffset.y, clip.getWidth(),
                    clip.getHeight() );
        }
        boolean hasVisibleElements=false;
        while( i.hasNext() ) {
            PositionInfo next=i.next();
            if( next.view.getParent()==parent ) {
                Point offset=getViewOffset( next.view );
                Rectangle2D subClip=new Rectangle2D.Double( clip.getX()-offset.getX(),
                        clip.getY()-offset.getY(), clip.getWidth(), clip.getHeight() );
                // Views that start above the clip's bottom edge are treated as visible. Otherwise
                // only the location of the first clipped content is recorded.
                if( next.y<clip.getMaxY() ) {
                    hasVisibleElements|=next.view.getVisibleDOM( subClip, result );
                    result.setLastVisibleContentLocation( -subClip.getY() );
                } else {
                    result.setFirstClippedContentLocation( -subClip.getY() );
                }
            }
        }
        return hasVisibleElements;
    }

    private Point getViewOffset( BoxView view ) {
        Point rootPos=this.root.getLeftUpperCorner( this.root );
        Point viewPos=((BlockView)view.getParent()).getLeftUpperCorner( view );
        viewPos.x-=rootPos.x;
        viewPos.y-=rootPos.y;
        return viewPos;
    }
}
