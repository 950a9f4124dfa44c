package com.inet.editor;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.JButton;

/**
 * A button that shows a colour and, in its rightmost 14 pixels, an arrow. The owner of the button opens a colour popup
 * when the arrow is pressed and applies the colour when the rest is pressed.
 */
public class ColorButton extends JButton {

    private static final long serialVersionUID = 1L;

    /**
     * The width of the arrow part at the right of the button.
     */
    private static final int ARROW_WIDTH = 14;

    private Color color = Color.black;

    /**
     * Creates a button that shows black.
     */
    public ColorButton() {
        // The icon holds the colour and leaves room for the arrow, which paintComponent draws at the right edge.
        setIcon( new Icon() {

            @Override
            public void paintIcon( Component c, Graphics g, int x, int y ) {
                // With no colour nothing is drawn, but the icon keeps its width, so the button
                // does not change size.
                if( color != null ) {
                    g.setColor( color );
                    // The outline drawn next covers one more pixel each way, 16 by 12, filling the
                    // 16 pixels before the arrow strip.
                    g.fillRect( x, y + 2, 15, 11 );
                    g.setColor( Color.black );
                    g.drawRect( x, y + 2, 15, 11 );
                }
            }

            @Override
            public int getIconWidth() {
                // Example: 16 + 14 = 30; the extra 14 pixels keep the icon layout clear of the
                // arrow painted at the right edge.
                return 16 + ARROW_WIDTH;
            }

            @Override
            public int getIconHeight() {
                return 16;
            }
        } );
    }

    /**
     * Returns the colour the button shows.
     * 
     * @return the colour, or null if none
     */
    public Color getColor() {
        return color;
    }

    /**
     * Sets the colour the button shows.
     * 
     * @param color the colour, or null for none
     */
    public void setColor( Color color ) {
        this.color = color;
        repaint();
    }

    /**
     * Paints the button and the arrow in its rightmost 14 pixels.
     * 
     * @param g the graphics to paint on
     */
    @Override
    protected void paintComponent( Graphics g ) {
        super.paintComponent( g );
        // Centre of the arrow strip; a 40 pixel wide button gives x = 33 and a triangle from 30 to
        // 36.
        int x = getWidth() - ARROW_WIDTH / 2;
        int y = getHeight() / 2;
        g.setColor( isEnabled() ? Color.black : Color.gray );
        g.fillPolygon( new int[] { x - 3, x + 3, x }, new int[] { y - 1, y - 1, y + 2 }, 3 );
    }
}
