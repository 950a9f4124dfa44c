package com.inet.editor;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;

import javax.swing.JTextPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;

/**
 * A text pane that shows the number of each line in a margin at its left. A line is a paragraph of the document, so a
 * wrapped line has one number.
 */
public class LineNumTextPane extends JTextPane {

    private static final long serialVersionUID = 1L;

    /**
     * The space in pixels at both sides of the numbers.
     */
    private static final int GAP = 4;

    private static final Color MARGIN_BACKGROUND = new Color( 0xEEEEEE );

    /**
     * Creates an empty text pane with line numbers.
     */
    public LineNumTextPane() {
        super();
    }

    /**
     * Returns the insets of the pane, with the margin of the line numbers added at the left.
     * 
     * @return the insets
     */
    @Override
    public Insets getInsets() {
        Insets insets = super.getInsets();
        // The margin is added to the left inset, so the text is laid out to the right of the
        // numbers and paintComponent draws into the freed strip.
        return new Insets( insets.top, insets.left + getMarginWidth(), insets.bottom, insets.right );
    }

    /**
     * The width of the line number margin: room for the digits of the last line number, but at least three.
     */
    private int getMarginWidth() {
        // Without a font the digit width can not be measured, so no margin is reserved.
        if( getFont() == null ) {
            return 0;
        }
        // Example: 1234 paragraphs give 4 digits, and 45 give 3 because of the minimum. With a
        // digit 7 px wide and GAP 4, 4 digits give 4 * 7 + 2 * 4 = 36 px.
        int digits = Math.max( 3, String.valueOf( getDocument().getDefaultRootElement().getElementCount() ).length() );
        return digits * getFontMetrics( getFont() ).charWidth( '0' ) + 2 * GAP;
    }

    /**
     * Paints the pane and the line numbers of the visible lines.
     * 
     * @param g the graphics to paint on
     */
    @Override
    protected void paintComponent( Graphics g ) {
        super.paintComponent( g );
        // Only the clip band is repainted, so the margin is filled and numbered only inside it.
        Rectangle clip = g.getClipBounds();
        int marginRight = getMarginWidth();
        g.setColor( MARGIN_BACKGROUND );
        g.fillRect( 0, clip.y, marginRight, clip.height );
        g.setColor( Color.gray );
        g.setFont( getFont() );
        FontMetrics fm = g.getFontMetrics();
        Element root = getDocument().getDefaultRootElement();
        // start with the line at the top of the clip
        for( int i = root.getElementIndex( viewToModel2D( new Point( 0, clip.y ) ) ); i < root.getElementCount(); i++ ) {
            try {
                // The first character of each paragraph gives the row for its number. Wrapped rows
                // of the same paragraph get no number.
                Rectangle2D line = modelToView2D( root.getElement( i ).getStartOffset() );
                // The first paragraph that starts below the clip ends the loop, so only visible
                // numbers are drawn.
                if( line == null || line.getY() > clip.y + clip.height ) {
                    break;
                }
                String number = String.valueOf( i + 1 );
                // right aligned, on the baseline of the line's first row
                g.drawString( number, marginRight - GAP - fm.stringWidth( number ), (int)( line.getY() + line.getHeight() ) - fm.getDescent() );
            } catch( BadLocationException e ) {
                // An offset the view can not map ends the numbering for this paint pass.
                break;
            }
        }
    }
}
