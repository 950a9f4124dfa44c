/*
 * Works out and paints the borders of a table cell. The constructor runs once per cell. It records
 * which padding sides the cell's own style sets, and fills the other sides from the parent table's
 * cell padding. If the table has an HTML border and the cell has no border width at all, it gives
 * the cell a 1-pixel solid border. paintBorders then draws each side from the resulting
 * paintInsets, clipped to a corner-mitred band. The table layout code feeds in, through the
 * setters, whether collapse mode is active and which sides lie on the table's outer edge.
 */
package com.inet.html.views;

import com.inet.html.CssDocument;
import com.inet.html.css.StyleResolver;
import com.inet.html.finder.AttributeFinder;
import com.inet.html.parser.converter.BorderStyleValue;
import com.inet.html.parser.converter.ColorValue;
import com.inet.html.parser.converter.IntegerValue;
import com.inet.html.parser.converter.MultiIntegerValue;
import com.inet.html.utils.ColorUtils;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Area;
import java.util.List;

import javax.swing.text.Element;

/**
 * BoxPainter for table cells. The padding of a cell is taken from the cell padding of the table if the cell
 * defines no own padding, and a default border is used if the table has an HTML border but the cell has none.
 */
public class TableBoxPainter extends BoxPainter {

    /**
     * Set through setCollapseMode; when true, paintBorders widens the box so inner borders are
     * shared with neighbouring cells.
     */
    private boolean isCollapseMode;
    /**
     * Border widths used for painting, per side; a separate Insets from the one getBorderInsets
     * returns, because it is cloned in the constructor.
     */
    private Insets paintInsets;
    /**
     * Each side is 1 if the cell's own style sets that padding side and 0 otherwise; only such
     * sides keep their padding instead of the table's cell padding.
     */
    private Insets paddingDefined;
    /**
     * These four flags mark sides that lie on the outer table edge; in collapse mode those sides
     * are not shifted outward by half a border width.
     */
    private boolean leftIsTableBorder;
    private boolean rightIsTableBorder;
    private boolean topIsTableBorder;
    private boolean bottomIsTableBorder;
    
    public TableBoxPainter( BoxView view ) {
        super( view );
        
        this.isCollapseMode = false;
        this.leftIsTableBorder = false;
        this.rightIsTableBorder = false;
        this.topIsTableBorder = false;
        this.bottomIsTableBorder = false;
        
        // With a CssDocument, the non-inherit lookup is used, so padding inherited from the row or
        // table does not count as defined on the cell.
        if( view.getDocument() instanceof CssDocument ) {
            StyleResolver styleResolver = ((CssDocument)view.getDocument()).getStyleResolver();
            this.paddingDefined = new Insets( 
                    styleResolver.getAttributeValueNonInherit( getView().getElement(), AttributeFinder.PADDING_TOP ) != null ? 1 : 0, 
                    styleResolver.getAttributeValueNonInherit( getView().getElement(), AttributeFinder.PADDING_LEFT ) != null ? 1 : 0, 
                    styleResolver.getAttributeValueNonInherit( getView().getElement(), AttributeFinder.PADDING_BOTTOM ) != null ? 1 : 0, 
                    styleResolver.getAttributeValueNonInherit( getView().getElement(), AttributeFinder.PADDING_RIGHT ) != null ? 1 : 0 );
        } else {
            this.paddingDefined = new Insets( 
                    StyleResolver.getAttributeValue( getView().getElement(), AttributeFinder.PADDING_TOP ) != null ? 1 : 0, 
                    StyleResolver.getAttributeValue( getView().getElement(), AttributeFinder.PADDING_LEFT )!= null ? 1 : 0, 
                    StyleResolver.getAttributeValue( getView().getElement(), AttributeFinder.PADDING_BOTTOM ) != null ? 1 : 0, 
                    StyleResolver.getAttributeValue( getView().getElement(), AttributeFinder.PADDING_RIGHT ) != null ? 1 : 0 );
        }      
        
        // Cloned so that the paintInsets.set call below changes only this copy.
        paintInsets =  (Insets)getBorderInsets().clone(); 
        if( view.getParent() instanceof TableView ){
            final TableView parentTable = (TableView)view.getParent();
            Element table = view.getParent().getElement();
            // Despite the variable name, this reads the table's CELL_PADDING attribute.
            MultiIntegerValue cellSpacingValue = StyleResolver.getAttributeValue( table, AttributeFinder.CELL_PADDING );
            if( cellSpacingValue != null ){
                List<IntegerValue> values = cellSpacingValue.getValues();
                int minTopBorderSize = 0;
                int minBottomBorderSize = 0;
                int minRightBorderSize =  0;
                int minLeftBorderSize =  0;
                // One value applies to all sides. Two values mean left/right then top/bottom, so
                // "4 8" gives left=right=4 and top=bottom=8. Four values run left, right, top,
                // bottom. Any other count leaves all four at 0.
                switch(values.size()){
                    case 1:
                        minBottomBorderSize = values.get( 0 ).getInt();
                        minTopBorderSize = minBottomBorderSize;
                        minLeftBorderSize = minBottomBorderSize;
                        minRightBorderSize = minBottomBorderSize;
                        break;
                    case 2:
                        minLeftBorderSize = values.get( 0 ).getInt();
                        minRightBorderSize = minLeftBorderSize;
                        minTopBorderSize = values.get( 1 ).getInt();
                        minBottomBorderSize = minTopBorderSize;
                        break;
                    case 4:
                        minLeftBorderSize = values.get( 0 ).getInt();
                        minRightBorderSize = values.get( 1 ).getInt();
                        minTopBorderSize = values.get( 2 ).getInt();
                        minBottomBorderSize = values.get( 3 ).getInt();
                        break;
                }
                // Writes into the insets returned by setPadding, but only for sides the cell's own
                // style does not set.
                if( paddingDefined.left != 1 )
                    setPadding().left = minLeftBorderSize;
                if( paddingDefined.right != 1 )
                    setPadding().right = minRightBorderSize;
                if( paddingDefined.top != 1 )
                    setPadding().top = minTopBorderSize;
                if( paddingDefined.bottom != 1 )
                    setPadding().bottom = minBottomBorderSize;
            }            

            // The default border is applied only when the table's HTML border is positive and the
            // cell has zero border width on every side. A cell with any border of its own keeps it
            // unchanged.
            if( parentTable.getHTMLBorderValue() > 0 && paintInsets.left == 0 && paintInsets.right == 0 && paintInsets.top == 0 && paintInsets.bottom == 0 ){
                paintInsets.set( 1, 1, 1, 1 );
                setBorderInsets( new Insets( 1, 1, 1, 1 ) );
                setBorderStyles( new Insets( BorderStyleValue.SOLID, BorderStyleValue.SOLID, BorderStyleValue.SOLID, BorderStyleValue.SOLID ) );
                // Colours are set only where none is already given. Top and left are dark. Bottom
                // and right are also dark for a collapsed table with border exactly 1, giving a
                // flat single line. Otherwise they are light, for a 3D look; a border of 2 in
                // separate mode, for example, gets light bottom and right.
                boolean singleLine = parentTable.getLayout().isBorderCollapse() && parentTable.getHTMLBorderValue() == 1;
                if( getBorderTopColor() == null )
                    setBorderTopColor( new ColorValue( ColorUtils.get3DDark() ) );
                if( getBorderLeftColor() == null )
                    setBorderLeftColor( new ColorValue( ColorUtils.get3DDark() ) );
                if( getBorderBottomColor() == null )
                    setBorderBottomColor( new ColorValue( singleLine ? ColorUtils.get3DDark() : ColorUtils.get3DLight() ) );
                if( getBorderRightColor() == null )
                    setBorderRightColor( new ColorValue( singleLine ? ColorUtils.get3DDark() : ColorUtils.get3DLight() ) );
            }
        }
    }

    /**
     * Returns the live paint insets, not a copy, so callers share this object.
     */
    public Insets getPaintInsets(){
        return paintInsets;
    }
    
    /* (non-Javadoc)
     * @see com.inet.html.views.BoxPainter#paintBorders(java.awt.Graphics, int, int, int, int)
     */
    public void paintBorders( Graphics g, int x, int y, int w, int h ) {
        Element elem = getView().getElement();
        
        // The caller's clip is saved so it can be restored after each side has replaced it with
        // its own band.
        Shape saveClip = g.getClip();
        Area area = null;
        boolean clipIsSet = false;

        // In collapse mode the box grows outward by half the border width on each inner side, so
        // the line straddles the shared cell edge. Top and left round up, bottom and right round
        // down. With a width of 3, x moves left by 2, w grows by 3 when the right side is also 3,
        // and an odd pixel is not lost.
        if( isCollapseMode ) {
            int diffTop = topIsTableBorder ? 0 : (int)Math.ceil( (float)paintInsets.top / 2 );;
            int diffBottom = bottomIsTableBorder ? 0 : paintInsets.bottom / 2;
            int diffLeft = leftIsTableBorder ? 0 : (int)Math.ceil( (float)paintInsets.left / 2 );
            int diffRight = rightIsTableBorder ? 0 : paintInsets.right / 2;
            
            x -= diffLeft;
            y -= diffTop;
            w+=diffLeft+diffRight;
            h+=diffTop+diffBottom;
            if( saveClip != null ) {
                // The widened rectangle is intersected with the bounds of the old clip, so
                // painting never goes beyond what the caller allowed.
                Rectangle newClip = new Rectangle( x, y, w, h ).intersection( saveClip.getBounds() );
                area = new Area( newClip );
            }
        } else if( saveClip != null ) {
            area = new Area( saveClip );
        }
        // top lines
        // ---------------------------------------------------------------------------------------
        if( paintInsets.top > 0 && !isInVisibleStyle( getBorderStyles().top ) ) {
            ColorValue borderTopColor = getBorderTopColor();
            if( borderTopColor == null ) {
                // Without a border colour, the top side falls back to the view's text COLOR.
                borderTopColor = AttributeFinder.COLOR.getAttributeValue( getView() );
            }
            g.setColor( borderTopColor.getValue() );
            int borderStyle = getBorderStyles().top;
            int intLineWidth = paintInsets.top;
            float lineWidth = intLineWidth;
            {
                // Trapezoid covering the top band. Its outer edge is full length and its inner
                // edge is shortened by the left and right widths, so each corner is split
                // diagonally between the two sides meeting there.
                Polygon poly = new Polygon();
                poly.addPoint( x, y );
                poly.addPoint( x + w, y );
                poly.addPoint( x + w - paintInsets.right, y + intLineWidth );
                poly.addPoint( x + paintInsets.left, y + intLineWidth );
                Area area2 = new Area( poly );
                if( area != null )
                    area2.intersect( area );
                g.setClip( area2 );
                clipIsSet = true;
                
                // double border style: a second line
                if( borderStyle == BorderStyleValue.DOUBLE ) {
                    lineWidth /= 3;
                    drawBorderLine( (Graphics2D)g, x, y + ( lineWidth * 2.5f ), w, 0, borderStyle, lineWidth * 1.01f );
                }
                // A single line is centred at half the width from the outer edge.
                drawBorderLine( (Graphics2D)g, x, y + ( lineWidth * 0.5f ), w, 0, borderStyle, lineWidth * 1.01f );
            }
        }
        // left lines
        // ---------------------------------------------------------------------------------------
        if( paintInsets.left > 0 && !isInVisibleStyle( getBorderStyles().left ) ) {

            ColorValue borerLeftColor = getBorderLeftColor();
            if( borerLeftColor == null ) {
                // The left, bottom and right sides take their fallback colour from the element
                // through StyleResolver.
                borerLeftColor = StyleResolver.getAttributeValue( elem, AttributeFinder.COLOR );
            }
            g.setColor( borerLeftColor.getValue() );

            int borderStyle = getBorderStyles().left;
            int intLineWidth = paintInsets.left;
            float lineWidth = intLineWidth;
            {
                // Same mitred band for the left side; the inner edge is shortened by the top and
                // bottom widths.
                Polygon poly = new Polygon();
                poly.addPoint( x, y );
                poly.addPoint( x, y + h );
                poly.addPoint( x + intLineWidth, y + h - paintInsets.bottom );
                poly.addPoint( x + intLineWidth, y + paintInsets.top );
                Area area2 = new Area( poly );
                if( area != null )
                    area2.intersect( area );
                g.setClip( area2 );
                clipIsSet = true;

                if( borderStyle == BorderStyleValue.DOUBLE ) {
                    lineWidth /= 3;
                    drawBorderLine( (Graphics2D)g, x + ( lineWidth * 2.5f ), y, 0, h, borderStyle, lineWidth * 1.01f );
                }
                drawBorderLine( (Graphics2D)g, x + ( lineWidth * 0.5f ), y, 0, h, borderStyle, lineWidth * 1.01f );
            }
        }
        // bottom lines
        // -----------------------------------------------------------------------------------------
        if( paintInsets.bottom > 0 && !isInVisibleStyle( getBorderStyles().bottom ) ) {
            ColorValue borderBottomColor = getBorderBottomColor();
            if( borderBottomColor == null ) {
                borderBottomColor = StyleResolver.getAttributeValue( elem, AttributeFinder.COLOR );
            }
            g.setColor( borderBottomColor.getValue() );

            int borderStyle = getBorderStyles().bottom;
            int intLineWidth = paintInsets.bottom;
            float lineWidth = intLineWidth;
            {
                // The bottom band mirrors the top, measured up from y + h.
                Polygon poly = new Polygon();
                poly.addPoint( x, y + h );
                poly.addPoint( x + w, y + h );
                poly.addPoint( x + w - paintInsets.right, y + h - intLineWidth );
                poly.addPoint( x + paintInsets.left, y + h - intLineWidth );
                Area area2 = new Area( poly );
                if( area != null )
                    area2.intersect( area );
                g.setClip( area2 );
                clipIsSet = true;
                
                if( borderStyle == BorderStyleValue.DOUBLE ) {
                    lineWidth /= 3;
                    drawBorderLine( (Graphics2D)g, x, y + h - ( lineWidth * 2.5f ), w, 0, borderStyle, lineWidth * 1.01f );
                }
                drawBorderLine( (Graphics2D)g, x, y + h - ( lineWidth * 0.5f ), w, 0, borderStyle, lineWidth * 1.01f );
            }
        }
        // right lines
        // -----------------------------------------------------------------------------------------
        if( paintInsets.right > 0 && !isInVisibleStyle( getBorderStyles().right ) ) {
            // The right colour is read from the view rather than from this painter's own getter.
            ColorValue borderRightColor = getView().getBorderRightColor();
            if( borderRightColor == null ) {
                borderRightColor = StyleResolver.getAttributeValue( elem, AttributeFinder.COLOR );
            }
            g.setColor( borderRightColor.getValue() );

            int borderStyle = getBorderStyles().right;
            int intLineWidth = paintInsets.right;
            float lineWidth = intLineWidth;
            {
                // The right band mirrors the left, measured in from x + w.
                Polygon poly = new Polygon();
                poly.addPoint( x + w, y );
                poly.addPoint( x + w, y + h );
                poly.addPoint( x + w - intLineWidth, y + h - paintInsets.bottom );
                poly.addPoint( x + w - intLineWidth, y + paintInsets.top );
                Area area2 = new Area( poly );
                if( area != null )
                    area2.intersect( area );
                g.setClip( area2 );
                clipIsSet = true;
                
                if( borderStyle == BorderStyleValue.DOUBLE ) {
                    lineWidth /= 3;
                    drawBorderLine( (Graphics2D)g, x + w - ( lineWidth * 2.5f ) , y, 0, h, borderStyle, lineWidth * 1.01f );
                }
                drawBorderLine( (Graphics2D)g, x + w - ( lineWidth * 0.5f ) , y, 0, h, borderStyle, lineWidth * 1.01f );
            }
        }
        // The clip is restored only if a side changed it; when no side is drawn, the clip was
        // never touched.
        if( clipIsSet )
            g.setClip( saveClip );
    }

    /**
     * The BoxPainter is used only for border.  
     */
    public void paint(Graphics g, int x, int y, int w, int h, int p0, BoxView refView) {

    }

    /**
     * Use the collapse model for painting of outer borders.
     * 
     * @param isCollapseMode true to use the collapse model
     */
    public void setCollapseMode( boolean isCollapseMode ) {
        // The table layout must call this before painting, since paintBorders reads the flag on
        // each call.
        this.isCollapseMode  = isCollapseMode;
    }

    /**
     * Lets callers see which padding sides the cell itself sets, using the same 1/0 convention as
     * the field.
     */
    public Insets getPaddingDefined() {
        return paddingDefined;
    }

    /**
     * When true, the left side keeps its position in collapse mode, because the table's own edge
     * lies there.
     */
    public void setLeftIsTableBorder( boolean leftIsTableBorder ) {
        this.leftIsTableBorder = leftIsTableBorder;
    }

    public void setRightIsTableBorder( boolean rightIsTableBorder ) {
        this.rightIsTableBorder = rightIsTableBorder;
    }

    public void setTopIsTableBorder( boolean topIsTableBorder ) {
        this.topIsTableBorder = topIsTableBorder;
    }

    public void setBottomIsTableBorder( boolean bottomIsTableBorder ) {
        this.bottomIsTableBorder = bottomIsTableBorder;
    }
}
