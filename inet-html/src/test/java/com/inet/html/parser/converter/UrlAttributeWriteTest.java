/*
 * Reads a body background and an IMG with a data: URL into an InetHtmlDocument, writes the
 * document back, and checks that both attribute values come out exactly as they went in.
 */
package com.inet.html.parser.converter;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.html.InetHtmlDocument;
import com.inet.html.InetHtmlEditorKit;

import java.io.StringReader;
import java.io.StringWriter;

import org.junit.jupiter.api.Test;

/**
 * URL valued HTML attributes, converted by the reader, are written back as they were given.
 */
public class UrlAttributeWriteTest {

    @Test
    public void backgroundAndDataSrcAreWrittenAsGiven() throws Exception {
        // A data: URL, which must be written back character for character just as the relative
        // file name bg.png.
        String gif = "data:image/gif;base64,R0lGODlhAQABAIAAAP///wAAACwAAAAAAQABAAACAkQBADs=";
        InetHtmlEditorKit kit = new InetHtmlEditorKit();
        InetHtmlDocument doc = kit.createDefaultDocument();
        kit.read( new StringReader( "<html><body background=\"bg.png\"><p>text<img src=\"" + gif + "\"></p></body></html>" ), doc, 0 );
        StringWriter out = new StringWriter();
        kit.write( out, doc, 0, doc.getLength() );
        String written = out.toString();
        assertTrue( written.contains( "background=\"bg.png\"" ), written );
        assertTrue( written.contains( "src=\"" + gif + "\"" ), written );
    }
}
