package com.inet.html;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.swing.JEditorPane;
import javax.swing.SwingUtilities;
import javax.swing.text.Document;

import org.junit.jupiter.api.Test;

import com.inet.html.image.ImageCache;
import com.inet.html.image.RemoteImage;
import com.inet.html.parser.URLResolver;
import com.sun.net.httpserver.HttpServer;

/**
 * The document properties that InetHtmlDocument.PROPERTY_* describe take effect in a JEditorPane with
 * InetHtmlEditorKit: the connection timeout (a TimeoutProvider or an integer), the default style class, the
 * configuration and the media.
 */
public class DocumentPropertiesTest {

    /**
     * Every show paints into this one image, so pixel reads refer to the latest show.
     */
    private final BufferedImage shot = new BufferedImage( 200, 100, BufferedImage.TYPE_INT_RGB );

    @Test
    public void documentProperties() throws Exception {
        byte[] png = redPng();
        CountDownLatch release = new CountDownLatch( 1 );
        // Port 0 takes a free port on the loopback address.
        HttpServer server = HttpServer.create( new InetSocketAddress( "127.0.0.1", 0 ), 0 );
        // A cached pool, so a handler blocked in /slow/ cannot hold back the /late/ requests.
        ExecutorService executor = Executors.newCachedThreadPool();
        server.setExecutor( executor );
        server.createContext( "/slow/", ex -> { // answers only at the end of the test
            try {
                // A bounded wait, so the handlers end even if release is never counted down.
                release.await( 10, TimeUnit.SECONDS );
            } catch( InterruptedException e ) {
                // end
            }
            ex.close();
        } );
        server.createContext( "/late/", ex -> {
            try {
                // The image is sent 300 ms late, after the first paint, unless the views wait for
                // it.
                Thread.sleep( 300 );
            } catch( InterruptedException e ) {
                // end
            }
            ex.getResponseHeaders().add( "Content-Type", "image/png" );
            ex.sendResponseHeaders( 200, png.length );
            ex.getResponseBody().write( png );
            ex.close();
        } );
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            // connection timeout: a provider is asked for the image URL, an integer is used for all URLs
            List<URL> asked = new CopyOnWriteArrayList<>();
            InetHtmlDocument.TimeoutProvider provider = u -> {
                asked.add( u );
                // 200 ms for every URL it is asked about.
                return 200;
            };
            for( Object timeout : new Object[] { provider, Integer.valueOf( 200 ) } ) {
                // Each run uses its own URL, so the image cache cannot return the result of the
                // other run.
                String src = base + "/slow/" + (timeout == provider ? "provider" : "integer") + ".png";
                show( "<p><img src=\"" + src + "\"></p>", InetHtmlDocument.PROPERTY_CONNECTION_TIMEOUT, timeout );
                // Looks up the same cache entry that the view requested.
                RemoteImage image = ImageCache.getStaticInstance().getImage( new URLResolver( src ), null, false, null );
                // 3 seconds is far beyond the 200 ms timeout.
                long end = System.currentTimeMillis() + 3000;
                while( image.getStatus() != RemoteImage.STATUS_INVALID ) {
                    assertTrue( System.currentTimeMillis() < end, "no timeout with " + timeout );
                    Thread.sleep( 20 );
                }
            }
            // The provider was asked first for the image URL.
            assertEquals( base + "/slow/provider.png", asked.get( 0 ).toString() );

            // media: for print the views wait for the image before they paint, for the screen they do not
            show( "<p><img src=\"" + base + "/late/screen.png\"></p>", InetHtmlDocument.PROPERTY_MEDIA, InetHtmlDocument.MEDIA_SCREEN );
            // For the screen, painting does not wait for the 300 ms response, so the pixel is not
            // red yet.
            assertFalse( (shot.getRGB( 15, 15 ) & 0xffffff) == 0xff0000, "screen" );
            show( "<p><img src=\"" + base + "/late/print.png\"></p>", InetHtmlDocument.PROPERTY_MEDIA, InetHtmlDocument.MEDIA_PRINT );
            assertEquals( 0xff0000, shot.getRGB( 15, 15 ) & 0xffffff, "print" );
        } finally {
            // Releases the blocked handlers before the server stops.
            release.countDown();
            server.stop( 0 );
            executor.shutdown();
        }

        // default style class: a block the document creates gets the class
        JEditorPane pane = show( "<style>.note { color: red }</style>plain text", InetHtmlDocument.PROPERTY_DEFAULT_STYLE_CLASS, "Note" );
        ((InetHtmlDocument)pane.getDocument()).changeIndent( 40, 2, 1, true );
        // The class is written as "note" although the property value is "Note".
        assertTrue( pane.getText().contains( "<p class=\"note\"" ), pane.getText() );

        // configuration: an empty block is kept with a filler for the editor, collapsed for the browser
        String html = "<p>a</p><p></p><p>b</p>";
        pane = show( html, InetHtmlDocument.PROPERTY_CONFIGURATION, InetHtmlConfiguration.getMailEditorConfig() );
        // The line of the last character, "b", in the editor layout.
        int editorY = pane.modelToView( pane.getDocument().getLength() - 1 ).y;
        assertTrue( pane.getText().contains( "<p>&nbsp;</p>" ), pane.getText() );
        pane = show( html, InetHtmlDocument.PROPERTY_CONFIGURATION, InetHtmlConfiguration.getBrowserConfig() );
        assertFalse( pane.getText().contains( "&nbsp;" ), pane.getText() );
        // The browser collapses the empty block, so "b" moves up.
        assertTrue( pane.modelToView( pane.getDocument().getLength() - 1 ).y < editorY, "empty block collapsed" );
    }

    /**
     * Shows the HTML in a pane whose document has the property set before it is shown, painted once into the shot.
     */
    private JEditorPane show( String body, Object key, Object value ) throws Exception {
        JEditorPane[] pane = new JEditorPane[1];
        SwingUtilities.invokeAndWait( () -> {
            pane[0] = new JEditorPane();
            pane[0].setEditorKit( new InetHtmlEditorKit() );
            // The property must be on the document before it is set and the text read, so the
            // document is created here instead of taken from the pane.
            Document doc = pane[0].getEditorKit().createDefaultDocument();
            doc.putProperty( key, value );
            pane[0].setDocument( doc );
            pane[0].setText( "<html><body>" + body + "</body></html>" );
            pane[0].setSize( 200, 100 );
            Graphics2D g = shot.createGraphics();
            pane[0].paint( g );
            g.dispose();
        } );
        return pane[0];
    }

    private static byte[] redPng() throws Exception {
        // A 20 by 20 image of solid red.
        BufferedImage img = new BufferedImage( 20, 20, BufferedImage.TYPE_INT_RGB );
        Graphics2D g = img.createGraphics();
        g.setColor( Color.RED );
        g.fillRect( 0, 0, 20, 20 );
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write( img, "png", out );
        return out.toByteArray();
    }
}
