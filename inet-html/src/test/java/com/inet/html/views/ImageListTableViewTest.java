package com.inet.html.views;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JEditorPane;
import javax.swing.SwingUtilities;
import javax.swing.text.View;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.inet.html.InetHtmlEditorKit;

/**
 * Views of a JEditorPane with InetHtmlEditorKit: IMG views get their image from a file: and a data: URL through
 * the ImageCache and take its size; a list with list-style-image gets the image as its marker, and the bullet when
 * the image is missing; lettered list markers; a table lays out its rows, columns, colspan and rowspan cells.
 */
public class ImageListTableViewTest {

    @TempDir
    Path dir;

    private JEditorPane pane;

    private String text;

    /**
     * Paint target. show sizes the pane to its 500x300.
     */
    private final BufferedImage shot = new BufferedImage( 500, 300, BufferedImage.TYPE_INT_RGB );

    @Test
    public void imagesAndListImage() throws Exception {
        File red = dir.resolve( "red.png" ).toFile();
        ImageIO.write( solid( 20, 10, Color.RED ), "png", red );
        File green = dir.resolve( "green.png" ).toFile();
        ImageIO.write( solid( 9, 9, Color.GREEN ), "png", green );
        ByteArrayOutputStream blue = new ByteArrayOutputStream();
        ImageIO.write( solid( 12, 6, Color.BLUE ), "png", blue );
        String data = "data:image/png;base64," + Base64.getEncoder().encodeToString( blue.toByteArray() );
        // Red 20x10 from a file, blue 12x6 from a data: URL, a green 9x9 list image and a list
        // image that does not exist.
        show( "<html><body><p>A<img src=\"" + red.toURI() + "\">B<img src=\"" + data + "\">C</p>"
                        + "<ul style=\"list-style-image:url('" + green.toURI() + "')\"><li>item</li></ul>"
                        + "<ul style=\"list-style-image:url('" + dir.resolve( "missing.png" ).toUri() + "')\"><li>other</li></ul>"
                        + "</body></html>" );

        List<ImageView> images = new ArrayList<>();
        long end = System.currentTimeMillis() + 10000;
        while( true ) {
            SwingUtilities.invokeAndWait( () -> {
                paint();
                images.clear();
                collect( pane.getUI().getRootView( pane ), ImageView.class, images );
            } );
            // Four ImageViews: two IMG and two list markers. Only the first three can load; the
            // last stays without an image.
            if( images.size() == 4 && images.subList( 0, 3 ).stream().allMatch( v -> v.getImage() != null ) ) {
                break;
            }
            assertTrue( System.currentTimeMillis() < end, "images not loaded" );
            Thread.sleep( 50 );
        }
        // Painted once more so the shot matches the loaded state that the check found.
        SwingUtilities.invokeAndWait( this::paint );

        // the IMG views show the images at their own size
        assertSize( 20, 10, images.get( 0 ) );
        assertSize( 12, 6, images.get( 1 ) );
        // the marker of the list item is the image, painted left of the text
        ImageView marker = images.get( 2 );
        assertTrue( marker.isMarker() );
        assertSize( 9, 9, marker );
        Rectangle item = span( "item" );
        // A 28 px strip ending 2 px left of the text, where the outside marker stands.
        assertTrue( contains( new Rectangle( item.x - 30, item.y, 28, item.height ), 0x00ff00 ), "image marker" );
        // without its image the list item shows the bullet
        assertNull( images.get( 3 ).getImage() );
        // The bullet is looked for as black pixels in the same strip.
        Rectangle other = span( "other" );
        assertTrue( contains( new Rectangle( other.x - 30, other.y, 28, other.height ), 0x000000 ), "bullet" );
    }

    @Test
    public void letteredListMarkers() throws Exception {
        // Letters count as 1 = a, 26 = z, 27 = aa. So 25 gives y and 27 gives aa. 52 = 26 + 26
        // gives AZ, and 53 = 2 × 26 + 1 gives BA.
        show( "<html><body><ol type=\"a\" start=\"25\"><li>y</li><li>z</li><li>aa</li></ol>"
                        + "<ol type=\"A\" start=\"52\"><li>AZ</li><li>BA</li></ol></body></html>" );
        List<InsertedContentView> markers = new ArrayList<>();
        List<String> texts = new ArrayList<>();
        SwingUtilities.invokeAndWait( () -> {
            collect( pane.getUI().getRootView( pane ), InsertedContentView.class, markers );
            try {
                for( InsertedContentView m : markers ) {
                    texts.add( m.getText() );
                }
            } catch( Exception e ) {
                throw new RuntimeException( e );
            }
        } );
        // One marker per item in document order, each followed by a period.
        assertEquals( List.of( "y.", "z.", "aa.", "AZ.", "BA." ), texts );
    }

    @Test
    public void outsideMarkerBesideBlockItem() throws Exception {
        // The first item's text is pushed down by padding and the div's top margin. The second
        // item's text is pushed below a float by clear. Both times the bullet must follow the text
        // down.
        show( "<html><body><ul><li style=\"padding-top:1px\"><div style=\"margin-top:30px\">one</div></li>"
                        + "<li><div style=\"float:left;width:40px;height:40px\"></div><div style=\"clear:left\">two</div></li></ul></body></html>" );
        // the bullet of an item with block content stands beside the first line of that content
        Rectangle one = span( "one" ), two = span( "two" );
        assertTrue( contains( new Rectangle( one.x - 30, one.y, 28, one.height ), 0x000000 ), "bullet one" );
        assertTrue( contains( new Rectangle( two.x - 30, two.y, 28, two.height ), 0x000000 ), "bullet two" );
    }

    @Test
    public void tableRowsAndColumns() throws Exception {
        show( "<html><body><table border=\"1\">"
                        + "<tr><td>r1c1</td><td>r1c2</td></tr>"
                        + "<tr><td rowspan=\"2\">tall</td><td>r2c2</td></tr>"
                        + "<tr><td>r3c2</td></tr>"
                        + "<tr><td colspan=\"2\">a cell that spans two columns</td></tr>"
                        + "</table></body></html>" );
        Rectangle r1c1 = span( "r1c1" ), r1c2 = span( "r1c2" );
        Rectangle tall = span( "tall" ), r2c2 = span( "r2c2" ), r3c2 = span( "r3c2" );
        Rectangle wide = span( "a cell that spans two columns" );

        // columns left to right; the row under the rowspan cell starts in the second column
        assertTrue( r1c1.x < r1c2.x, "columns" );
        // The rowspan cell takes the first column of the second row.
        assertEquals( r1c1.x, tall.x );
        assertEquals( r1c2.x, r2c2.x );
        // Column one of the third row is taken by the rowspan cell, so r3c2 lands in column two.
        assertEquals( r1c2.x, r3c2.x );
        // rows top to bottom
        assertEquals( r1c1.y, r1c2.y );
        // The rowspan cell's text lines up with the top of the row it starts in.
        assertEquals( tall.y, r2c2.y );
        assertTrue( r1c1.y < r2c2.y && r2c2.y < r3c2.y && r3c2.y < wide.y, "rows" );
        // the colspan cell starts in the first column and reaches into the second, on one line
        assertEquals( r1c1.x, wide.x );
        // Ends right of where the second column starts.
        assertTrue( wide.x + wide.width > r1c2.x, "colspan" );
        // A span wrapped onto two lines would be taller than the caret at its start.
        assertEquals( pane.modelToView( text.indexOf( "a cell" ) ).height, wide.height, "one line" );
    }

    @Test
    public void columnSpanBeyondCells() throws Exception {
        // The col spans three columns, but the rows have only two cells.
        show( "<html><body><table><col span=\"3\" style=\"background:yellow\"><tr><td>c1</td><td>c2</td></tr></table></body></html>" );
        // a column whose span reaches past the cells paints its background and the table lays out
        assertTrue( span( "c1" ).x < span( "c2" ).x, "columns" );
        // The text rectangle of c2 includes background pixels between and around the glyphs.
        assertTrue( contains( span( "c2" ), 0xffff00 ), "column background" );
    }

    private void show( String html ) throws Exception {
        SwingUtilities.invokeAndWait( () -> {
            pane = new JEditorPane();
            pane.setEditorKit( new InetHtmlEditorKit() );
            pane.setText( html );
            // Pane and shot are the same size, so paint covers the whole image.
            pane.setSize( shot.getWidth(), shot.getHeight() );
            paint();
        } );
        // Read once after layout. span looks texts up in it.
        text = pane.getDocument().getText( 0, pane.getDocument().getLength() );
    }

    private void paint() {
        Graphics2D g = shot.createGraphics();
        pane.paint( g );
        g.dispose();
    }

    private static <T> void collect( View view, Class<T> type, List<T> out ) {
        if( type.isInstance( view ) ) {
            out.add( type.cast( view ) );
        }
        for( int i = 0; i < view.getViewCount(); i++ ) {
            collect( view.getView( i ), type, out );
        }
    }

    private static void assertSize( int width, int height, ImageView view ) {
        Image img = view.getImage();
        assertNotNull( img );
        assertEquals( width, img.getWidth( null ) );
        assertEquals( height, img.getHeight( null ) );
        // The view's preferred size equals the image size, unscaled.
        assertEquals( width, (int)view.getPreferredSpan( View.X_AXIS ) );
        assertEquals( height, (int)view.getPreferredSpan( View.Y_AXIS ) );
    }

    /**
     * The rectangle from the start to the end of the first occurrence of a text.
     */
    private Rectangle span( String s ) throws Exception {
        int start = text.indexOf( s );
        assertTrue( start >= 0, s );
        // The union of the caret rectangles at start and end. It covers every line if the text
        // wraps.
        return pane.modelToView( start ).union( pane.modelToView( start + s.length() ) );
    }

    private boolean contains( Rectangle r, int rgb ) {
        // Starts are clamped at 0 for strips left of the text. The rectangle must still end inside
        // the shot, since getRGB throws outside it.
        for( int x = Math.max( 0, r.x ); x < r.x + r.width; x++ ) {
            for( int y = Math.max( 0, r.y ); y < r.y + r.height; y++ ) {
                if( (shot.getRGB( x, y ) & 0xffffff) == rgb ) {
                    return true;
                }
            }
        }
        return false;
    }

    private static BufferedImage solid( int width, int height, Color color ) {
        BufferedImage img = new BufferedImage( width, height, BufferedImage.TYPE_INT_RGB );
        Graphics2D g = img.createGraphics();
        g.setColor( color );
        g.fillRect( 0, 0, width, height );
        g.dispose();
        return img;
    }
}
