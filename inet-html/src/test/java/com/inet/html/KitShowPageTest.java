package com.inet.html;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;

import org.junit.jupiter.api.Test;

/**
 * Shows a page with headings, CSS from a style sheet and inline, lists, a table, a float, a background colour, a
 * form and a link in a JEditorPane through InetHtmlEditorKit, paints it and checks what is painted where the views
 * say the text is.
 */
public class KitShowPageTest {

    private static final String PAGE = "<html><head><style>"
                    + "h1 { color: #ff0000; } .box { background-color: #00ff00; }"
                    + "</style></head><body style=\"background-color:#ffffe0\">"
                    + "<h1>Heading One</h1>"
                    + "<p style=\"color:#0000ff\">Blue paragraph</p>"
                    + "<div class=\"box\">Green box</div>"
                    + "<ul><li>bullet one</li></ul>"
                    + "<ol><li>number one</li></ol>"
                    + "<table border=\"1\" cellspacing=\"4\"><tr><td colspan=\"2\">wide cell</td></tr><tr><td>c1</td><td>c2</td></tr></table>"
                    + "<div style=\"float:right;width:60px\">floater</div>"
                    + "<form><input type=\"text\" value=\"typed\"><select><option>opt</option></select><textarea>area\nline 2</textarea><input type=\"submit\" value=\"Send\"></form>"
                    + "<p><a href=\"http://127.0.0.1/x\">a link</a> tail</p>"
                    + "</body></html>";

    private JEditorPane pane;

    private String text;

    @Test
    public void transformedBlockWithOverflowHidden() throws Exception {
        BufferedImage img = new BufferedImage( 400, 200, BufferedImage.TYPE_INT_RGB );
        show( "<html><body><div style=\"overflow:hidden;height:20px;transform:translateX(2px)\">moved</div>"
                        + "<div style=\"background-color:#00ff00\">after</div></body></html>", img );

        // the block after the clipped and transformed one is painted
        Rectangle after = span( "after" );
        // 20 pixels right of the text is still inside the full-width block, so its background is
        // painted there.
        assertEquals( 0x00ff00, img.getRGB( after.x + after.width + 20, after.y + after.height / 2 ) & 0xffffff, "background after" );
    }

    @Test
    public void showPage() throws Exception {
        BufferedImage img = new BufferedImage( 600, 800, BufferedImage.TYPE_INT_RGB );
        List<Component> comps = show( PAGE, img );

        // style sheet: heading colour and div background; inline style: paragraph colour; body background
        assertTrue( contains( img, span( "Heading One" ), 0xff0000 ), "heading red" );
        Rectangle box = span( "Green box" );
        assertEquals( 0x00ff00, img.getRGB( box.x + box.width + 20, box.y + box.height / 2 ) & 0xffffff, "div background" );
        assertTrue( contains( img, span( "Blue paragraph" ), 0x0000ff ), "paragraph blue" );
        // The bottom-right corner of the 600 by 800 image lies outside all content, so it shows
        // the body background.
        assertEquals( 0xffffe0, img.getRGB( 595, 795 ) & 0xffffff, "body background" );

        // list markers are painted left of the item text
        for( String item : new String[] { "bullet one", "number one" } ) {
            Rectangle r = span( item );
            // The strip from 25 to 3 pixels left of the item text, where the marker is drawn in
            // black text colour.
            assertTrue( contains( img, new Rectangle( r.x - 25, r.y, 22, r.height ), 0x000000 ), "marker of " + item );
        }

        // borders: left of "c1" the cell border, then the table border 4 pixels (the cell spacing) further left
        Rectangle c1 = span( "c1" );
        int y = c1.y + c1.height / 2;
        // From one pixel left of "c1", walk left while the pixel shows the body background. The
        // cell has no background of its own.
        int cellBorder = c1.x - 1;
        while( (img.getRGB( cellBorder, y ) & 0xffffff) == 0xffffe0 ) {
            cellBorder--;
        }
        int tableBorder = cellBorder - 1;
        while( (img.getRGB( tableBorder, y ) & 0xffffff) == 0xffffe0 ) {
            tableBorder--;
        }
        // For example, a cell border at 100 and a table border at 95 leave pixels 96 to 99 for the
        // 4 pixels of spacing.
        assertEquals( 5, cellBorder - tableBorder, "cell spacing" );

        // colspan: the first column is as wide as "c1", so "c2" starts inside the span of "wide cell"
        Rectangle wide = span( "wide cell" );
        // "wide cell" and "c1" both start at the left edge of the first column.
        assertEquals( wide.x, c1.x );
        assertTrue( span( "c2" ).x < wide.x + wide.width, "colspan" );

        // the float sits at the right edge
        assertTrue( span( "floater" ).x > 450, "float right" );

        // the form controls are components of the pane, with their values, a border and room for their text
        Component field = comps.stream().filter( c -> c instanceof JTextField && "typed".equals( ((JTextField)c).getText() ) ).findFirst().get();
        // The parent's bounds in pane coordinates. The pixel at its left edge, at half height,
        // must not be body background.
        Rectangle bounds = SwingUtilities.convertRectangle( field.getParent(), new Rectangle( field.getParent().getSize() ), pane );
        assertTrue( (img.getRGB( bounds.x, bounds.y + bounds.height / 2 ) & 0xffffff) != 0xffffe0, "border of the text field" );
        assertTrue( comps.stream().anyMatch( c -> c instanceof JComboBox && "opt".equals( ((JComboBox<?>)c).getSelectedItem() ) ) );
        assertTrue( comps.stream().anyMatch( c -> c instanceof JTextArea && "area\nline 2".equals( ((JTextArea)c).getText() ) ) );
        JButton button = (JButton)comps.stream().filter( c -> c instanceof JButton && "Send".equals( ((JButton)c).getText() ) ).findFirst().get();
        // A button narrower than its preferred width would cut its text.
        assertTrue( button.getWidth() >= button.getPreferredSize().width, "button text fits" );

        // the link is painted in the link colour
        assertTrue( contains( img, span( "a link" ), 0x0000ff ), "link colour" );
    }

    @Test
    public void scriptCommentAndLessThanInText() throws Exception {
        show( "<html><head><script>/* note **/ var x = 1;</script></head><body><p>after</p><p>1 <2 and 3<4</p></body></html>",
              new BufferedImage( 400, 200, BufferedImage.TYPE_INT_RGB ) );
        // the script comment ends at "**/", so the body is shown; a '<' inside text keeps its place
        assertTrue( text.contains( "after" ), text );
        assertTrue( text.contains( "1 <2 and 3<4" ), text );
    }

    @Test
    public void borderWithoutColorAndCheckedRadio() throws Exception {
        BufferedImage img = new BufferedImage( 400, 200, BufferedImage.TYPE_INT_RGB );
        List<Component> comps = show( "<html><body><div style=\"border-style:solid;border-width:4px;color:#ff0000\">boxed</div>"
                        + "<form><input type=\"radio\" value=\"a\" checked><input type=\"radio\" value=\"on\"></form></body></html>", img );

        // the border without a colour is painted in the text colour
        Rectangle boxed = span( "boxed" );
        // The 3 pixels just left of the text lie inside the 4 pixel border.
        assertTrue( contains( img, new Rectangle( boxed.x - 4, boxed.y, 3, boxed.height ), 0xff0000 ), "border" );
        // the radio with the checked attribute is selected, not the one with the value "on"
        List<Component> radios = comps.stream().filter( c -> c instanceof JRadioButton ).toList();
        assertEquals( 2, radios.size() );
        assertTrue( ((JRadioButton)radios.get( 0 )).isSelected(), "checked radio" );
        assertTrue( !((JRadioButton)radios.get( 1 )).isSelected(), "radio with value on" );
    }

    /**
     * Shows the HTML in a pane of the image's size and paints it into the image twice, as the first paint creates the
     * form controls.
     *
     * @return the components of the pane
     */
    private List<Component> show( String html, BufferedImage img ) throws Exception {
        List<Component> comps = new ArrayList<>();
        SwingUtilities.invokeAndWait( () -> {
            pane = new JEditorPane();
            pane.setEditorKit( new InetHtmlEditorKit() );
            pane.setText( html );
            pane.setSize( img.getWidth(), img.getHeight() );
            for( int i = 0; i < 2; i++ ) {
                Graphics2D g = img.createGraphics();
                pane.paint( g );
                g.dispose();
            }
            collect( pane, comps );
        } );
        // Read after invokeAndWait, so the painting and loading are done.
        text = pane.getDocument().getText( 0, pane.getDocument().getLength() );
        return comps;
    }

    /**
     * The rectangle from the start to the end of the first occurrence of a text.
     */
    private Rectangle span( String s ) throws BadLocationException {
        // Only the first occurrence counts, so each searched text must be unique in the page.
        int start = text.indexOf( s );
        assertTrue( start >= 0, s );
        Rectangle r = pane.modelToView( start );
        // The union of the caret rectangles at the start and the end. A text that wraps gives a
        // rectangle over several lines.
        return r.union( pane.modelToView( start + s.length() ) );
    }

    private static boolean contains( BufferedImage img, Rectangle r, int rgb ) {
        // The right edge is included because the caret at the end of the text lies there. The
        // loops stay inside the image.
        for( int x = Math.max( 0, r.x ); x <= r.x + r.width && x < img.getWidth(); x++ ) {
            for( int y = Math.max( 0, r.y ); y < r.y + r.height && y < img.getHeight(); y++ ) {
                if( (img.getRGB( x, y ) & 0xffffff) == rgb ) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void collect( Container c, List<Component> out ) {
        // Depth first, each parent before its children.
        for( Component child : c.getComponents() ) {
            out.add( child );
            if( child instanceof Container ) {
                collect( (Container)child, out );
            }
        }
    }
}
