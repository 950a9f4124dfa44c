/*
 * Each test reads HTML into a fresh document from the kit, then writes it out, either through
 * kit.write or through an InetHtmlWriter built by hand so a filter can be registered first. The
 * output is checked as a string and, where it matters, read back into a second document. That
 * second document is compared with the first by text, by element-name structure and by writing it
 * again. No test shows anything on screen; everything runs on a document alone.
 */
package com.inet.html;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.io.StringReader;
import java.io.StringWriter;

import javax.swing.text.AttributeSet;
import javax.swing.text.Element;
import javax.swing.text.StyleConstants;

import org.junit.jupiter.api.Test;

import com.inet.html.css.HTML;
import com.inet.html.css.StyleResolver;
import com.inet.html.finder.AttributeFinder;
import com.inet.html.writer.EmbeddingAttributeFilter;

/**
 * Writes a document back as HTML with InetHtmlEditorKit.write (InetHtmlWriter): a read, write and read again keeps
 * text, structure and styles; an attribute filter handed to the writer rewrites and drops attributes.
 */
public class KitWriteTest {

    /**
     * One instance of each construct whose written form is checked: a class rule and a
     * fixed-position rule in the style sheet, an inline colour, bold, a list, a table with border
     * and colspan, an absolutely positioned div and a link.
     */
    private static final String PAGE = "<html><head><style>.box { background-color: #00ff00; } .abs { position: fixed; }</style></head><body>"
                    + "<h1>Title</h1>"
                    + "<p style=\"color:#0000ff\">Blue <b>bold</b> text</p>"
                    + "<div class=\"box\">Green box</div>"
                    + "<ul><li>one</li><li>two</li></ul>"
                    + "<table border=\"1\"><tr><td colspan=\"2\">wide</td></tr><tr><td>a</td><td>b</td></tr></table>"
                    + "<div style=\"position:absolute;left:10px\">abs</div>"
                    + "<p><a href=\"http://127.0.0.1/x\">link</a></p>"
                    + "</body></html>";

    private final InetHtmlEditorKit kit = new InetHtmlEditorKit();

    @Test
    public void readWriteRead() throws Exception {
        InetHtmlDocument doc = read( PAGE );
        String html = write( doc );
        // These are exact substrings of the writer's output, so they pin its format: no space
        // after the colon and a trailing semicolon, both in the style sheet and in the style
        // attribute.
        for( String part : new String[] { ".box { background-color:#00ff00; }", "style=\"color:#0000ff;\"", "<b>bold</b>",
                        "class=\"box\"", "colspan=\"2\"", "border=\"1\"", "href=\"http://127.0.0.1/x\"" } ) {
            assertTrue( html.contains( part ), part + " in " + html );
        }

        InetHtmlDocument doc2 = read( html );
        assertEquals( doc.getText( 0, doc.getLength() ), doc2.getText( 0, doc2.getLength() ) );
        // structure compares only element names and nesting, so attribute changes made by the
        // round trip do not show here.
        assertEquals( structure( doc.getDefaultRootElement() ), structure( doc2.getDefaultRootElement() ) );
        // Writing the re-read document must give the very same HTML, so one round trip is enough
        // to reach a stable output.
        assertEquals( html, write( doc2 ) );
    }

    @Test
    public void attributeFilter() throws Exception {
        InetHtmlDocument doc = read( PAGE );
        StringWriter out = new StringWriter();
        // Offset 0 and the full length cover the whole document; the filter has to be registered
        // before write() is called.
        InetHtmlWriter writer = new InetHtmlWriter( out, doc, 0, doc.getLength() );
        writer.registerAttributeFilter( new EmbeddingAttributeFilter() {
            @Override
            public Object filterAttributeValue( Object elementName, Object key, Object value, AttributeSet elementAttributes, Element element ) {
                // Keys are compared by identity with the HTML.Attribute constant; returning
                // DONT_WRITE drops the attribute, and every other key goes to the inherited
                // filter, which the asserts below expect to turn absolute and fixed positions into
                // relative.
                if( key == HTML.Attribute.HREF ) {
                    return DONT_WRITE;
                }
                return super.filterAttributeValue( elementName, key, value, elementAttributes, element );
            }
        } );
        writer.write();
        String html = out.toString();

        // position absolute and fixed are written as relative, in the style sheet and in a style attribute
        assertTrue( html.contains( ".abs { position:relative; }" ), html );
        assertTrue( html.contains( "style=\"position:relative;left:10px;\"" ), html );
        assertFalse( html.contains( "href" ), html );
        // Only the attribute is dropped; the A element itself is still written.
        assertTrue( html.contains( "<a>link</a>" ), html );
    }

    @Test
    public void ruleWithoutProperties() throws Exception {
        InetHtmlDocument doc = read( "<html><head><style>p { } .c { color: #0000ff; }</style></head><body><div class=\"c\">x</div></body></html>" );
        String html = write( doc );
        // the empty rule keeps its braces, so the next rule keeps its own selector
        InetHtmlDocument doc2 = read( html );
        // The div is the paragraph element at offset 0, and its colour, resolved through the style
        // rules, must come from the .c rule; the written HTML serves as the failure message.
        assertEquals( Color.BLUE, StyleResolver.getAttributeValue( doc2.getParagraphElement( 0 ), AttributeFinder.COLOR ).getValue(), html );
    }

    private InetHtmlDocument read( String html ) throws Exception {
        InetHtmlDocument doc = kit.createDefaultDocument();
        kit.read( new StringReader( html ), doc, 0 );
        return doc;
    }

    private String write( InetHtmlDocument doc ) throws Exception {
        StringWriter out = new StringWriter();
        kit.write( out, doc, 0, doc.getLength() );
        return out.toString();
    }

    /**
     * Builds name(children...) from the NameAttribute alone; a branch with two leaves gives its
     * name, then "(", then each leaf's name followed by "()", then ")".
     */
    private static String structure( Element e ) {
        StringBuilder s = new StringBuilder().append( e.getAttributes().getAttribute( StyleConstants.NameAttribute ) ).append( '(' );
        for( int i = 0; i < e.getElementCount(); i++ ) {
            s.append( structure( e.getElement( i ) ) );
        }
        return s.append( ')' ).toString();
    }
}
