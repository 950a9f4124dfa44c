/*
 * Writes small solid PNGs to a temporary directory, reads HTML that uses them into an
 * InetHtmlDocument, runs ImageInliner on the document and writes it back. Regular expressions find
 * the data: URLs in the written HTML, and decode turns their base64 payload back into an image, so
 * the pixel color shows which image was inlined. solid makes the 10x10 single color images that
 * both tests use.
 */
package com.inet.html.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Path;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.inet.html.InetHtmlDocument;
import com.inet.html.InetHtmlEditorKit;
import com.inet.html.image.ImageCache;

/**
 * Inlines the images of a document (IMG sources and CSS background images) as data: URLs with ImageInliner and
 * writes the document; an image that cannot be loaded loses its source and keeps its URI as alt text. With
 * embeddedOnly only the images without a URL (from the image cache) are inlined.
 */
public class ImageInlinerTest {

    @Test
    public void inlineImages( @TempDir Path dir ) throws Exception {
        File red = dir.resolve( "red.png" ).toFile();
        ImageIO.write( solid( 0xff0000 ), "png", red );
        File blue = dir.resolve( "blue.png" ).toFile();
        ImageIO.write( solid( 0x0000ff ), "png", blue );
        // A URI in the temporary directory with no file behind it, so this image cannot be loaded.
        String missing = dir.resolve( "missing.png" ).toUri().toString();
        String html = "<html><body><p><img src=\"" + red.toURI() + "\"><img src=\"" + missing + "\"></p>"
                        + "<div style=\"background-image:url(" + blue.toURI() + ")\">text</div></body></html>";
        InetHtmlEditorKit kit = new InetHtmlEditorKit();
        InetHtmlDocument doc = kit.createDefaultDocument();
        kit.read( new StringReader( html ), doc, 0 );

        new ImageInliner().inlineImages( doc );

        StringWriter out = new StringWriter();
        kit.write( out, doc, 0, doc.getLength() );
        String written = out.toString();
        Matcher src = Pattern.compile( "src=\"data:image/png;base64,([^\"]*)\"" ).matcher( written );
        assertTrue( src.find(), written );
        // Pixel (5,5) lies inside the 10x10 image; the mask drops the alpha byte that getRGB
        // returns, so 0xffff0000 compares as 0xff0000.
        assertEquals( 0xff0000, decode( src.group( 1 ) ).getRGB( 5, 5 ) & 0xffffff );
        // The captured group stops at the closing parenthesis, a character that base64 does not
        // use.
        Matcher bg = Pattern.compile( "background-image:url\\(data:image/png;base64,([^)]*)\\)" ).matcher( written );
        assertTrue( bg.find(), written );
        assertEquals( 0x0000ff, decode( bg.group( 1 ) ).getRGB( 5, 5 ) & 0xffffff );
        // No file: URL may remain in an IMG source or in CSS, so the image that could not be
        // loaded lost its source as well.
        assertFalse( written.contains( "src=\"file:" ) || written.contains( "url(file:" ), written );
        assertTrue( written.contains( "alt=\"" + missing + "\"" ), written );
    }

    @Test
    public void embeddedOnly( @TempDir Path dir ) throws Exception {
        File red = dir.resolve( "red.png" ).toFile();
        ImageIO.write( solid( 0xff0000 ), "png", red );
        // registerImage returns a string that the HTML uses as an IMG source for an image that has
        // no file URL.
        String cached = ImageCache.getStaticInstance().registerImage( solid( 0x0000ff ) );
        InetHtmlEditorKit kit = new InetHtmlEditorKit();
        InetHtmlDocument doc = kit.createDefaultDocument();
        kit.read( new StringReader( "<p><img src=\"" + red.toURI() + "\"><img src=\"" + cached + "\"></p>" ), doc, 0 );

        ImageInliner inliner = new ImageInliner();
        inliner.setEmbeddedOnly( true );
        inliner.inlineImages( doc );

        // the image with a URL keeps it, the image from the cache is written as JPEG (it has no alpha)
        StringWriter out = new StringWriter();
        kit.write( out, doc, 0, doc.getLength() );
        String written = out.toString();
        assertTrue( written.contains( "src=\"" + red.toURI() + "\"" ), written );
        Matcher src = Pattern.compile( "src=\"data:image/jpeg;base64,([^\"]*)\"" ).matcher( written );
        assertTrue( src.find(), written );
        int rgb = decode( src.group( 1 ) ).getRGB( 5, 5 );
        // JPEG changes colors slightly, so the check allows a range: a decoded pixel 0xff0203fc
        // has blue 0xfc above 0xf0 and red 0x02 below 0x10, so it passes.
        assertTrue( (rgb & 0xff) > 0xf0 && (rgb >> 16 & 0xff) < 0x10, Integer.toHexString( rgb ) ); // blue, up to JPEG loss
    }

    private static BufferedImage decode( String base64 ) throws Exception {
        // Decodes the captured payload with the standard base64 decoder and reads the bytes as an
        // image with ImageIO.
        return ImageIO.read( new ByteArrayInputStream( Base64.getDecoder().decode( base64 ) ) );
    }

    private static BufferedImage solid( int rgb ) {
        // TYPE_INT_RGB has no alpha channel, and the whole 10x10 area is filled, so every pixel
        // has the color.
        BufferedImage img = new BufferedImage( 10, 10, BufferedImage.TYPE_INT_RGB );
        Graphics2D g = img.createGraphics();
        g.setColor( new Color( rgb ) );
        g.fillRect( 0, 0, 10, 10 );
        g.dispose();
        return img;
    }
}
