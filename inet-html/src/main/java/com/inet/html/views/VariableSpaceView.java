package com.inet.html.views;

import com.inet.html.ViewPainter;
import com.inet.html.parser.converter.WhiteSpace;
import com.inet.html.utils.DOMUtils;
import com.inet.html.utils.ElementUtils;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;

import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.Position;
import javax.swing.text.Segment;
import javax.swing.text.View;

/**
 * A view used to ensure the preferred size of a <code>ContentView</code>.
 */
public class VariableSpaceView extends ContentView {

    /**
     * One shared single-space segment for every instance, so text measurement always sees exactly
     * one space, whatever characters the element holds.
     */
    private static final Segment SPACE_SEGMENT = new Segment( new char[] { ' ' }, 0, 1 );

    /**
     * -1 means no predicted size. A width of 0 or more is used only while isFixed is true; a
     * height of 0 or more is used by getOuterHeight even when the view is not fixed.
     */
    private int predictedWidth = -1;
    private int predictedHeight = -1;
    private byte type = IBoxPainter.PAINT_MODE_CENTER;
    private boolean isFixed = false;
    private boolean isBreakChar = false;
    private boolean isPre = false;
    private boolean isBorderPart = false;
    private boolean breakable = true;
    private boolean isCRmarker = false;
    private boolean isTab = false;
    private boolean isPreLayouted = false;

    /**
     * Creates a new VariableSpaceView.
     *
     * @param elem the element
     */
    public VariableSpaceView( Element elem ) {
        super( elem );
    }

    /**
     * Creates a new <code>VariableSpaceView</code>.
     *
     * @param elem the element
     * @param isBreakChar flag to set that this instance is a break character
     */
    public VariableSpaceView( Element elem, boolean isBreakChar ) {
        super( elem );
        this.isBreakChar = isBreakChar;
    }

    /**
     * Creates a new <code>VariableSpaceView</code>.
     *
     * @param elem the element
     * @param paintMode the paint mode (LINE, BLOCK, INLINE)
     */
    public VariableSpaceView( Element elem, int paintMode ) {
        super( elem );
        type = (byte)paintMode;
    }

    /**
     * Creates a new VariableSpaceView.
     *
     * @param elem the element
     * @param painter the painter to be used
     */
    public VariableSpaceView( Element elem, ViewPainter painter ) {
        super( elem, painter );
    }

    /**
     * Creates a new <code>VariableSpaceView</code>.
     *
     * @param elem the element
     * @param isBreakChar flag to set that this instance is a break character
     * @param painter the painter to be used
     */
    public VariableSpaceView( Element elem, boolean isBreakChar, ViewPainter painter ) {
        super( elem, painter );
        this.isBreakChar = isBreakChar;
    }

    /**
     * Creates a new VariableSpaceView.
     *
     * @param elem the element
     * @param paintMode the paint mode (LINE, BLOCK, INLINE)
     * @param painter the painter to be used
     */
    public VariableSpaceView( Element elem, int paintMode, ViewPainter painter ) {
        super( elem, painter );
        type = (byte)paintMode;
    }

    /**
     * Creates a new VariableSpaceView.
     *
     * @param elem the element
     * @param paintMode the paint mode (LINE, BLOCK, INLINE)
     * @param painter the painter to be used
     * @param contentPainter the content painter to be used
     */
    public VariableSpaceView( Element elem, int paintMode, ViewPainter painter, ContentPainter contentPainter ) {
        super( elem, painter, contentPainter );
        type = (byte)paintMode;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setParent( View parent ) {
        // Setting the same parent again changes nothing, so the flags and widths computed below
        // are kept.
        if( getParent() != null && getParent() == parent ) {
            return;
        }
        // Cleared before the parent changes so the performPreLayout at the end runs again for the
        // new parent.
        isPreLayouted = false;
        super.setParent( parent );

        if( parent == null ) {
            return;
        }
        // End markers get a fixed zero width. isCRmarker makes later setWidth and setFixed calls
        // unable to change it.
        if( ElementUtils.isEndMarker( getElement() ) ) {
            isCRmarker = true;
            predictedWidth = 0;
            isFixed = true;
        }

        // For the left and right edge paint modes the width comes from the parent's box painter.
        // The parent must be a BoxView here. The left edge takes the left border and padding; the
        // right edge takes the rest of the total gain. For example, a gain of 12 with a left part
        // of 5 gives 7.
        if( type == IBoxPainter.PAINT_MODE_LEFTEDGE || type == IBoxPainter.PAINT_MODE_RIGHTEDGE ) {
            IBoxPainter topPainter = ( (BoxView)parent ).getBoxPainter( getElement() );
            if( topPainter == null ) {
                setWidth( 0 );
            } else {
                if( type == IBoxPainter.PAINT_MODE_LEFTEDGE ) {
                    setWidth( topPainter.getLeftBorderPadding() );
                } else {
                    setWidth( topPainter.getTotalWidthGain() - topPainter.getLeftBorderPadding() );
                }
                // Set after setWidth because setWidth ignores all calls once this flag is true.
                // From here on the width is locked.
                isBorderPart = true;
            }
            // With no painter the width is 0, but the view is not a border part, so a later
            // setWidth can still change it.
            isFixed = true;
        }
        performPreLayout();
    }

    @Override
    protected String getText() {
        return null;
    }

    /**
     * set the paint mode
     * 
     * @param paintMode the mode (Block, Line,...)
     */
    public void setPaintMode( int paintMode ) {
        type = (byte)paintMode;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public float getPreferredSpan( int axis ) {
        if( axis == X_AXIS && predictedWidth >= 0 && isFixed ) {
            return predictedWidth;
        }
        if( axis == Y_AXIS && predictedHeight >= 0 && isFixed ) {
            return predictedHeight;
        }
        // Axis value 2 goes to the superclass unchanged. Every other axis without a fixed
        // prediction falls back to the minimum span, so preferred and minimum agree.
        if( axis == 2 ) {
            return super.getPreferredSpan( axis );
        }
        return getMinimumSpan( axis );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public float getMinimumSpan( int axis ) {
        if( axis == X_AXIS ) {
            if( !isFixed ) {
                // A variable space is one painter span wide. In pre mode it is one span per
                // character: a span of 4 over offsets 10..13 gives 12.
                return getContentPainter().getSpan() * ( isPre ? getEndOffset() - getStartOffset() : 1 );
            }
            return predictedWidth;
        }
        // Vertically the minimum is the superclass's preferred span.
        return super.getPreferredSpan( axis );
    }

    /**
     * Never fail layout for variable spaces. They should never cause wrapping.
     */
    @Override
    public Rectangle performLayout( boolean hard ) {
        // Only variable spaces take on their computed width. Null is returned on every call, so
        // the layout never fails here.
        if( !isFixed ) {
            setContentWidth( getPreferredSpan( View.X_AXIS ) );
        }
        return null;
    }

    /**
     * Set the cached preferred width
     * 
     * @param width the width
     */
    public void setWidth( int width ) {
        // Border parts and end markers keep the width set in setParent.
        if( isBorderPart || isCRmarker ) {
            return;
        }
        predictedWidth = width;
        // A negative width makes the space variable again. Any width of 0 or more fixes it.
        if( width >= 0 ) {
            isFixed = true;
        } else {
            isFixed = false;
        }
        // Forces the next performPreLayout to apply the new size.
        isPreLayouted = false;
    }

    public void setHeight( int height ) {
        // Height does not change isFixed. getOuterHeight uses it anyway, but
        // getPreferredSpan(Y_AXIS) uses it only while the view is fixed.
        predictedHeight = height;
        isPreLayouted = false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getOuterHeight() {
        if( predictedHeight >= 0 ) {
            return predictedHeight;
        }
        return super.getContentHeight();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getOuterWidth() {
        if( isFixed && predictedWidth >= 0 ) {
            return predictedWidth;
        }
        return super.getContentWidth();
    }

    /**
     * Return left inset (always 0).
     */
    @Override
    public int getLeftInset() {
        return 0;
    }

    /**
     * Return right inset (always 0).
     */
    @Override
    public int getRightInset() {
        return 0;
    }

    /**
     * Returns true if the width of the view is known at construction time.
     * 
     * @return true if the view can not be expended in size
     */
    public boolean isFixed() {
        return isFixed;
    }

    /**
     * Set tha fixed state of a variable space. A space with fixed size does not change its size even.
     * 
     * @param isFixed the fixed flag of the space: true if this is a fixed size space
     */
    public void setFixed( boolean isFixed ) {
        // Border parts and end markers stay fixed whatever is passed.
        if( isBorderPart || isCRmarker ) {
            this.isFixed = true;
            return;
        }
        this.isFixed = isFixed;
        isPreLayouted = false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setSize( float newWidth, float newHeight ) {
        // Sizes are truncated to int. A negative width, as in setSize(-1, 20), turns the space
        // variable through setWidth.
        setWidth( (int)newWidth );
        setHeight( (int)newHeight );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setStartAndEndOffset( int start, int end ) {
        super.setStartAndEndOffset( start, end );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getContentWidth() {
        // The content width equals the outer width because both insets are always 0.
        return getOuterWidth();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected int getTopPainterType() {
        return type;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void performPreLayout() {
        // Setters that affect size clear this flag, so a repeat call does nothing until something
        // changes.
        if( isPreLayouted ) {
            return;
        }
        super.performPreLayout();
        // Runs only when a predicted size exists. A missing dimension is taken from the current
        // content width or the outer height.
        if( predictedWidth >= 0 || predictedHeight >= 0 ) {
            float width, height;
            if( predictedWidth >= 0 ) {
                width = predictedWidth;
            } else {
                width = getContentWidth();
            }
            if( predictedHeight >= 0 ) {
                height = predictedHeight;
            } else {
                height = getOuterHeight();
            }
            setSizeContent( width, height );
        }
        isPreLayouted = true;
    }

    /**
     * <code>toString</code> for debugging
     */
    @Override
    public String toString() {
        return "VarSpace(" + ( isFixed ? "fixed" : "variable" ) + ") " + getStartOffset() + "," + getEndOffset();
    }

    @Override
    public Shape modelToView( int pos, Shape a, Position.Bias b ) throws BadLocationException {
        Rectangle rect = a.getBounds();
        // Spaces that are neither pre nor tab use the superclass mapping. Break spaces get a caret
        // rectangle 10 pixels wide.
        if( ( !isPre && !isTab ) || rect == null ) {
            rect = (Rectangle)super.modelToView( pos, a, b );
            if( isBreak() && rect != null ) {
                rect.width = 10;
            }
            return rect;
        }
        // Pre and tab spaces spread their offsets evenly across the width. For a width of 30 over
        // 3 characters, pos = start + 2 gives x + 20 in LTR and x + 10 in RTL.
        int contentSize = getEndOffset() - getStartOffset();
        int w = getContentWidth();
        float ratio = (float)w / contentSize;
        if( isNativeLTR() ) {
            rect.x = (int)( rect.x + ratio * ( pos - getStartOffset() ) );
        } else {
            rect.x = (int)( rect.x + ( w - ratio * ( pos - getStartOffset() ) ) );
        }
        rect.width = 0;
        return rect;
    }

    @Override
    public int viewToModel( float x, float y, Shape a, Position.Bias[] biasReturn ) {
        Rectangle rect = (Rectangle)a;
        if( rect != null ) {
            int contentSize = getEndOffset() - getStartOffset();
            // This is the inverse of modelToView, rounded. For a width of 30 over 3 characters, 14
            // pixels in gives 1.4, which rounds to 1. A break maps to 0, so it lands on the start
            // offset in LTR and on the end offset in RTL.
            int pos = isBreak() ? 0 : Math.round( ( x - rect.x ) / ( (float)rect.width / contentSize ) );
            if( !isNativeLTR() ) {
                pos = contentSize - pos;
            }
            pos += getStartOffset();
            return pos;
        }
        return super.viewToModel( x, y, a, biasReturn );
    }

    /**
     * Set is pre
     * 
     * @param isPre the pre flag
     */
    public void setPre( boolean isPre ) {
        this.isPre = isPre;
        isPreLayouted = false;
    }

    @Override
    public boolean isBreak() {
        if( isBreakChar ) {
            // white-space modes in which a break character forces a line break
            switch( getWhiteSpace() ) {
                case WhiteSpace.PRE:
                case WhiteSpace.PREWRAP:
                case WhiteSpace.PRELINE:
                case WhiteSpace.AUTOWRAP:
                    return true;
            }
        }
        return super.isBreak();
    }

    public void setIsBreakChar() {
        isBreakChar = true;
        isPreLayouted = false;
    }

    @Override
    public boolean isBreakable() {
        // The view can be broken when it is a break, or when breakable is set and the text is not
        // natively pre.
        return isBreak() || ( breakable && !isNativePre() );
    }

    /**
     * Set if this space can be used in a {@link #breakView(int, int, int, float)} method for breaking a line.
     * 
     * @param isBreakable the breakable flag - false if not breakable
     */
    @Override
    public void setBreakable( boolean isBreakable ) {
        breakable = isBreakable;
    }

    @Override
    protected Segment getSegment() throws BadLocationException {
        return SPACE_SEGMENT;
    }

    public boolean isTab() {
        return isTab;
    }

    public void setTab( boolean isTab ) {
        this.isTab = isTab;
    }

    public boolean isCRmarker() {
        return isCRmarker;
    }

    @Override
    public void paint( Graphics g, Shape allocation ) {
        // Break spaces and end markers paint nothing.
        if( isBreak() || isCRmarker ) {
            return;
        }
        super.paint( g, allocation );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean getVisibleDOM( Rectangle2D visibleArea, DOMUtils.ResultMap result ) {
        // A non-leaf element with an empty range only marks its painter as painted. It counts as
        // visible when the area ends below 0.
        if( !getElement().isLeaf() && getStartOffset() == getEndOffset() ) {
            if( getPainter() != null ) {
                getPainter().markAsPainted();
            }
            return visibleArea.getMaxY() > 0;
        }

        int h = getOuterHeight();

        boolean partial = false;
        // An area with negative height, or one that does not reach exactly to the bottom h, marks
        // the view as partial. This does not happen once the first line is rendered or when only
        // whole content is allowed.
        if( ( visibleArea.getHeight() < 0 || visibleArea.getMinY() > h || visibleArea.getMaxY() < h ) ) {

            boolean canBePartial =
                            !Boolean.TRUE.equals( result.getProperty( DOMUtils.ClippingProperty.FirstLineRendered ) )
                                            && !result.isSet( DOMUtils.ClippingProperty.WholeContentOnly );
            if( canBePartial ) {
                partial = true;
            }
        }
        // One result per element, shared by all of its views and created by the first one.
        DOMUtils.DOMVisibilityResult res = result.get( getElement() );
        if( res == null ) {
            res = new DOMUtils.DOMVisibilityResult();
            result.put( getElement(), res );
        }
        res.addVisibleArea( this, partial );

        // With WholeContentOnly, true is returned only if the area reaches the full content
        // height.
        if( result.isSet( DOMUtils.ClippingProperty.WholeContentOnly ) ) {
            return visibleArea.getMaxY() >= getContentHeight();
        }
        return true;
    }
}
