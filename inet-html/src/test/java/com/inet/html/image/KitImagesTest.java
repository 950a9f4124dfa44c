/*
 * Checks that InetHtmlEditorKit renders images in a JEditorPane by painting the pane into an
 * offscreen buffer and reading back pixel colours. Each test builds the pane inside invokeAndWait,
 * so it is built on the event dispatch thread. It then polls with a 10 second timeout, repainting
 * into the shared shot buffer on that thread each time, until the expected colours appear where
 * modelToView places the elements. The pane and shot fields are shared by the tests and helpers,
 * so the pane must exist before waitForImages or contains runs. The http test serves the page and
 * its images from a local HttpServer.
 */
package com.inet.html.image;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import javax.imageio.ImageIO;
import javax.swing.JEditorPane;
import javax.swing.SwingUtilities;
import javax.swing.text.Element;
import javax.swing.text.StyleConstants;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.inet.html.InetHtmlEditorKit;
import com.inet.html.css.HTML;
import com.inet.html.utils.BMPDecoder;
import com.sun.net.httpserver.HttpServer;

/**
 * Loads images into a JEditorPane with InetHtmlEditorKit: from a file, a data: URL, a BMP file and over http (with
 * setPage, relative to the page, also as a gzip encoded background image), and a missing image that does not stop
 * the page. Each image is a square of its own colour that must be painted where the view of its element is.
 */
public class KitImagesTest {

    /**
     * JUnit gives each test a new temporary directory; the files written there are put into the
     * HTML as file: URIs.
     */
    @TempDir
    Path dir;

    private JEditorPane pane;

    /**
     * Sized like the pane (400 by 200), so every painted pixel fits in it; each poll paints over
     * it again, so checks see only the latest frame.
     */
    private final BufferedImage shot = new BufferedImage( 400, 200, BufferedImage.TYPE_INT_RGB );

    @Test
    public void fileDataBmpAndMissing() throws Exception {
        File png = dir.resolve( "red.png" ).toFile();
        ImageIO.write( solid( 0xff0000 ), "png", png );
        File bmp = dir.resolve( "green.bmp" ).toFile();
        // ImageIO.write returns false when it has no writer for the format, so the file is checked
        // to exist before the page uses it.
        assertTrue( ImageIO.write( solid( 0x00ff00 ), "bmp", bmp ) );
        String data = "data:image/png;base64," + Base64.getEncoder().encodeToString( bytes( solid( 0x0000ff ) ) );
        // The document order is missing, red, blue (data URL), green (BMP); waitForImages takes
        // the last three IMG rectangles, so the colours passed to it line up and the missing image
        // is skipped.
        String html = "<html><body><p>"
                        + "<img src=\"" + dir.resolve( "missing.png" ).toUri() + "\">"
                        + "<img src=\"" + png.toURI() + "\">"
                        + "<img src=\"" + data + "\">"
                        + "<img src=\"" + bmp.toURI() + "\">"
                        + " after</p></body></html>";
        SwingUtilities.invokeAndWait( () -> {
            pane = new JEditorPane();
            pane.setEditorKit( new InetHtmlEditorKit() );
            pane.setText( html );
            // Without a size the pane has no layout width, and modelToView would give no useful
            // rectangles.
            pane.setSize( 400, 200 );
        } );
        // A background of -1 turns off the background check.
        waitForImages( -1, 0xff0000, 0x0000ff, 0x00ff00 );

        // the text after the images is shown
        String text = pane.getDocument().getText( 0, pane.getDocument().getLength() );
        // An offset of 2 lands inside the word; the check looks for a pure black pixel in a strip
        // 10 pixels wide starting at that caret box.
        Rectangle after = pane.modelToView( text.indexOf( "after" ) + 2 );
        assertTrue( contains( new Rectangle( after.x, after.y, 10, after.height ), 0x000000 ), "text after the images" );
    }

    @Test
    public void bmpWithoutResolutionKeeps96Dpi() throws Exception {
        // the BMP writer stores 0 pixels per meter, as many programs do
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write( solid( 0x00ff00 ), "bmp", out );
        byte[] bmp = out.toByteArray();
        BMPDecoder decoder = new BMPDecoder( bmp, 0, bmp.length );
        // A scale of 1.0 means the decoder keeps the image at its pixel size when the file stores
        // no resolution.
        assertEquals( 1.0, decoder.getResolutionScaleX(), 0.01 );
        assertEquals( 1.0, decoder.getResolutionScaleY(), 0.01 );
    }

    @Test
    public void httpPageWithImageAndBackground() throws Exception {
        byte[] yellow = bytes( solid( 0xffff00 ) );
        byte[] cyan = bytes( solid( 0x00ffff ) );
        byte[] page = ("<html><body style=\"background-image:url(bg.png)\"><p>"
                        + "<img src=\"img/y.png\"></p></body></html>").getBytes( StandardCharsets.UTF_8 );
        // Port 0 lets the system pick a free port, and the actual port is read back for the URL.
        HttpServer server = HttpServer.create( new InetSocketAddress( "127.0.0.1", 0 ), 0 );
        serve( server, "/page.html", "text/html", page );
        serve( server, "/img/y.png", "image/png", yellow );
        server.createContext( "/bg.png", ex -> { // sent gzip encoded
            ex.getResponseHeaders().add( "Content-Type", "image/png" );
            ex.getResponseHeaders().add( "Content-Encoding", "gzip" );
            // A length of 0 makes the server use chunked transfer, which is needed because the
            // gzip size is not known in advance.
            ex.sendResponseHeaders( 200, 0 );
            // Closing the GZIPOutputStream writes the gzip trailer and closes the response body;
            // without it the client cannot finish decoding.
            try( GZIPOutputStream zip = new GZIPOutputStream( ex.getResponseBody() ) ) {
                zip.write( cyan );
            }
            ex.close();
        } );
        server.start();
        try {
            // The page URL is the base that the relative bg.png and img/y.png resolve against.
            URL url = new URL( "http://127.0.0.1:" + server.getAddress().getPort() + "/page.html" );
            SwingUtilities.invokeAndWait( () -> {
                pane = new JEditorPane();
                pane.setEditorKit( new InetHtmlEditorKit() );
                pane.setSize( 400, 200 );
                try {
                    pane.setPage( url );
                } catch( IOException e ) {
                    // The lambda cannot throw a checked exception, so the IOException is wrapped.
                    throw new RuntimeException( e );
                }
            } );
            // the background image is tiled over the body, also beside the image
            waitForImages( 0x00ffff, 0xffff00 );
        } finally {
            // Called in finally so the port is released even when the wait fails; 0 means no delay
            // for exchanges still running.
            server.stop( 0 );
        }
    }

    @Test
    public void backgroundPositionAndContain() throws Exception {
        File line = dir.resolve( "line.png" ).toFile();
        ImageIO.write( new BufferedImage( 300, 1, BufferedImage.TYPE_INT_RGB ), "png", line );
        File tile = dir.resolve( "tile.png" ).toFile();
        ImageIO.write( solid( 0xff0000 ), "png", tile );
        String html = "<html><body>"
                        + "<div style=\"width:100px;height:100px;background-image:url(" + line.toURI() + ");background-size:contain\">a</div>"
                        + "<div style=\"height:40px;background-image:url(" + tile.toURI() + ");background-position:10px 0px\">b</div>"
                        + "</body></html>";
        SwingUtilities.invokeAndWait( () -> {
            pane = new JEditorPane();
            pane.setEditorKit( new InetHtmlEditorKit() );
            pane.setText( html );
            pane.setSize( 400, 200 );
        } );
        // the contained image is scaled to a height of 0; the tiles shifted right also cover the left edge
        long end = System.currentTimeMillis() + 10000;
        Rectangle b = null;
        // b starts as null, so the pane is painted at least once. The probe is 2 pixels at x =
        // b.x, 2 pixels below the line top. It is red only if the tiles, shifted 10px right, are
        // also repeated to the left of that offset.
        while( b == null || !contains( new Rectangle( b.x, b.y + 2, 2, 1 ), 0xff0000 ) ) {
            assertTrue( System.currentTimeMillis() < end, "left edge of the background not painted" );
            Thread.sleep( 50 );
            SwingUtilities.invokeAndWait( () -> {
                Graphics2D g = shot.createGraphics();
                pane.paint( g );
                g.dispose();
            } );
            String text = pane.getDocument().getText( 0, pane.getDocument().getLength() );
            b = pane.modelToView( text.indexOf( "b" ) );
        }
    }

    /**
     * Paints the pane until the last IMG elements, in document order, show their colours in all 20 rows of the middle
     * column of their view rectangles (the bottom row too, which a BMP decodes first) and, if given, the background
     * colour is beside the last image; bounded by a timeout.
     */
    private void waitForImages( int background, int... colours ) throws Exception {
        // Rebuilt on every poll because the layout changes as images load and get their size.
        List<Rectangle> rects = new ArrayList<>();
        long end = System.currentTimeMillis() + 10000;
        while( true ) {
            rects.clear();
            SwingUtilities.invokeAndWait( () -> {
                Graphics2D g = shot.createGraphics();
                pane.paint( g );
                g.dispose();
                // Collected in the same task as the painting, so the rectangles match the frame
                // just drawn.
                collectImages( pane.getDocument().getDefaultRootElement(), rects );
            } );
            int found = 0;
            // the first IMG of fileDataBmpAndMissing is the missing one
            int first = rects.size() - colours.length;
            if( background >= 0 && first >= 0 ) {
                Rectangle last = rects.get( rects.size() - 1 );
                // Probes a 20 by 20 area 50 pixels right of the last image; for an image spanning
                // x 0 to 20 it checks x 70 to 89.
                if( contains( new Rectangle( last.x + last.width + 50, last.y, 20, 20 ), background ) ) {
                    found++;
                }
            }
            for( int i = 0; i < colours.length && first >= 0; i++ ) {
                Rectangle r = rects.get( first + i );
                // 20 matching rows equals the height of a solid() image, so the image must be
                // drawn in full at its own size, not just partly decoded.
                if( rows( r.x + r.width / 2, r, colours[i] ) == 20 ) {
                    found++;
                }
            }
            // Returns only when every colour check passes and, if requested, the background check
            // passes too.
            if( found == colours.length + (background >= 0 ? 1 : 0) ) {
                return;
            }
            assertTrue( System.currentTimeMillis() < end, "images not shown: " + rects );
            Thread.sleep( 50 );
        }
    }

    /**
     * The walk visits a parent before its children, in child order, so rectangles are added in
     * document order.
     */
    private void collectImages( Element elem, List<Rectangle> rects ) {
        if( elem.getAttributes().getAttribute( StyleConstants.NameAttribute ) == HTML.Tag.IMG ) {
            try {
                // The union of the caret boxes at the element's start and end offsets spans the
                // image view between them.
                rects.add( pane.modelToView( elem.getStartOffset() ).union( pane.modelToView( elem.getEndOffset() ) ) );
            } catch( Exception e ) {
                throw new RuntimeException( e );
            }
        }
        for( int i = 0; i < elem.getElementCount(); i++ ) {
            collectImages( elem.getElement( i ), rects );
        }
    }

    /**
     * @return the number of pixels of the colour in the column x of the rectangle
     */
    private int rows( int x, Rectangle r, int rgb ) {
        int rows = 0;
        // Goes top to bottom one pixel at a time through contains, so pixels outside the buffer
        // count as no match.
        for( int y = r.y; y < r.y + r.height; y++ ) {
            rows += contains( new Rectangle( x, y, 1, 1 ), rgb ) ? 1 : 0;
        }
        return rows;
    }

    private boolean contains( Rectangle r, int rgb ) {
        // Rectangles that do not overlap the buffer give an empty intersection with no positive
        // width, so the loops never run and the result is false.
        r = r.intersection( new Rectangle( shot.getWidth(), shot.getHeight() ) ); // a view still loading may lie outside
        for( int x = r.x; x < r.x + r.width; x++ ) {
            for( int y = r.y; y < r.y + r.height; y++ ) {
                // getRGB returns an opaque alpha byte in the high bits, such as 0xffff0000 for
                // red, so it is masked to 0xff0000 before the compare.
                if( (shot.getRGB( x, y ) & 0xffffff) == rgb ) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void serve( HttpServer server, String path, String type, byte[] content ) {
        server.createContext( path, ex -> {
            ex.getResponseHeaders().add( "Content-Type", type );
            // A fixed length makes the client receive a Content-Length header instead of a chunked
            // body.
            ex.sendResponseHeaders( 200, content.length );
            ex.getResponseBody().write( content );
            ex.close();
        } );
    }

    private static BufferedImage solid( int rgb ) {
        // 20 by 20 pixels, which matches the 20 rows that waitForImages counts.
        BufferedImage img = new BufferedImage( 20, 20, BufferedImage.TYPE_INT_RGB );
        Graphics2D g = img.createGraphics();
        g.setColor( new Color( rgb ) );
        g.fillRect( 0, 0, 20, 20 );
        g.dispose();
        return img;
    }

    private static byte[] bytes( BufferedImage img ) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the decoded pixels keep the exact colour that the checks compare
        // against.
        ImageIO.write( img, "png", out );
        return out.toByteArray();
    }
}
