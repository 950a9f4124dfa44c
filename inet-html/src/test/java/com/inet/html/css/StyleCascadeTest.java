/*
 * Reads HTML through one shared InetHtmlEditorKit into an InetHtmlDocument. Then it either asks
 * StyleResolver, CSS and RenderContext for resolved values on elements found by id, or writes the
 * document back and searches the output. read() sets the drop-unknown-styles property before
 * parsing, which decides whether unknown declarations are kept; readPage wraps CSS and a body into
 * a full page and keeps them. The tests cover selector specificity and rule order, shorthand
 * expansion, clamped rgb values, !important and inherit, and unknown properties.
 */
package com.inet.html.css;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.html.InetHtmlDocument;
import com.inet.html.InetHtmlEditorKit;
import com.inet.html.finder.AttributeFinder;
import com.inet.html.parser.converter.BackgroundRepeat;
import com.inet.html.parser.converter.BorderStyleValue;
import com.inet.html.views.RenderContext;

import java.awt.Color;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Collections;

import javax.swing.text.Element;

import org.junit.jupiter.api.Test;

/**
 * Style sheets and inline styles, parsed by the kit's reader and resolved on elements the way the views ask for
 * them.
 */
public class StyleCascadeTest {

    /**
     * Shared by all tests; each read creates its own document from it.
     */
    private static final InetHtmlEditorKit KIT = new InetHtmlEditorKit();

    private static InetHtmlDocument read( String html, boolean dropUnknownStyles ) throws Exception {
        InetHtmlDocument doc = KIT.createDefaultDocument();
        // The property is put before reading so the parser already sees it while building the
        // attributes.
        doc.putProperty( InetHtmlDocument.PROPERTY_DROP_UNKNOWN_STYLES, Boolean.valueOf( dropUnknownStyles ) );
        // Reads at offset 0 of the new, empty document.
        KIT.read( new StringReader( html ), doc, 0 );
        return doc;
    }

    private static InetHtmlDocument readPage( String css, String body ) throws Exception {
        return read( "<html><head><style>" + css + "</style></head><body>" + body + "</body></html>", false );
    }

    /**
     * Writes the whole range, 0 to getLength, so the style sheet and the inline styles both appear
     * in the output.
     */
    private static String write( InetHtmlDocument doc ) throws Exception {
        StringWriter out = new StringWriter();
        KIT.write( out, doc, 0, doc.getLength() );
        return out.toString();
    }

    /**
     * Depth-first search in document order that returns the first element whose id attribute
     * matches, or null when none does.
     */
    private static Element find( Element elem, String id ) {
        Object value = elem.getAttributes().getAttribute( HTML.Attribute.ID );
        // The stored value is compared through toString, whatever type it has.
        if( value != null && id.equals( value.toString() ) ) {
            return elem;
        }
        for( int i = 0; i < elem.getElementCount(); i++ ) {
            Element found = find( elem.getElement( i ), id );
            if( found != null ) {
                return found;
            }
        }
        return null;
    }

    private static Element find( InetHtmlDocument doc, String id ) {
        return find( doc.getDefaultRootElement(), id );
    }

    private static Color color( Element elem ) {
        // Asks the resolver for the cascaded value, so rules from the style sheet count as well as
        // the element's own attributes.
        return StyleResolver.getAttributeValue( elem, AttributeFinder.COLOR ).getValue();
    }

    private static float marginLeft( Element elem ) {
        return StyleResolver.getAttributeValue( elem, AttributeFinder.MARGIN_LEFT ).getValue();
    }

    @Test
    public void selectorsPickTheMostSpecificRule() throws Exception {
        // The order of the rules matters: the two .c rules are equally specific, so the later one,
        // #000080, must win for b.
        InetHtmlDocument doc = readPage( "p { color: red; margin-left: 1px } .c { color: blue } #i { color: #008000 }"
                        + " div p { margin-left: 7px } .c { color: #000080 } p[class=x] { color: #00aa00 }",
                        "<p id=a>A</p><p id=b class=c>B</p><div><p id=i class=c>C</p></div><p id=x class=x>X</p>" );
        Element a = find( doc, "a" );
        Element b = find( doc, "b" );
        Element i = find( doc, "i" );
        assertEquals( Color.RED, color( a ) );
        // a is matched only by the p rule, so both of its values come from it.
        assertEquals( 1f, marginLeft( a ) );
        // class beats tag, the later of two equal rules wins
        assertEquals( new Color( 0, 0, 128 ), color( b ) );
        assertEquals( 1f, marginLeft( b ) );
        // id beats class, the descendant rule beats the tag rule
        assertEquals( new Color( 0, 128, 0 ), color( i ) );
        // i is matched by p, div p, .c and #i: the colour comes from #i, and the margin from div
        // p, which is more specific than p.
        assertEquals( 7f, marginLeft( i ) );
        // an attribute selector on class works as a class selector
        assertEquals( new Color( 0, 170, 0 ), color( find( doc, "x" ) ) );
    }

    @Test
    public void shorthandsSetTheirSingleProperties() throws Exception {
        InetHtmlDocument doc = readPage( "#m { margin: 1px 2px 3px; border: 2px dashed #00ff00;"
                        + " font: italic bold 20px Dialog; background: #ff0000 url(bg.png) no-repeat }"
                        + " #n { font: bold italic 20px Dialog }",
                        "<div id=m>M</div><div id=n>N</div>" );
        Element m = find( doc, "m" );
        // Three margin values mean top, then right and left, then bottom: 1px 2px 3px gives top 1,
        // right 2, bottom 3 and left 2.
        assertEquals( 1f, StyleResolver.getAttributeValue( m, AttributeFinder.MARGIN_TOP ).getValue() );
        assertEquals( 2f, StyleResolver.getAttributeValue( m, AttributeFinder.MARGIN_RIGHT ).getValue() );
        assertEquals( 3f, StyleResolver.getAttributeValue( m, AttributeFinder.MARGIN_BOTTOM ).getValue() );
        assertEquals( 2f, marginLeft( m ) );

        // One border shorthand sets width, style and colour on every side; these checks sample
        // several sides.
        assertEquals( BorderStyleValue.DASHED, StyleResolver.getAttributeValue( m, AttributeFinder.BORDER_TOP_STYLE ).getStyle() );
        assertEquals( BorderStyleValue.DASHED, StyleResolver.getAttributeValue( m, AttributeFinder.BORDER_LEFT_STYLE ).getStyle() );
        assertEquals( 2f, StyleResolver.getAttributeValue( m, AttributeFinder.BORDER_RIGHT_WIDTH ).getValue() );
        assertEquals( Color.GREEN, StyleResolver.getAttributeValue( m, AttributeFinder.BORDER_BOTTOM_COLOR ).getValue() );

        assertTrue( CSS.isItalic( m ) );
        assertTrue( CSS.isBold( m ) );
        // style, variant and weight come in any order
        assertTrue( CSS.isItalic( find( doc, "n" ) ) );
        // The 20px size reads back as 20 from RenderContext.
        assertEquals( 20f, RenderContext.getFontSize( m ) );
        // the declared size is found though the element also stores its computed size
        assertEquals( "20px", String.valueOf( StyleResolver.getAttributeValue( m, AttributeFinder.FONT_SIZE ) ) );
        assertEquals( "Dialog", StyleResolver.getAttributeValue( m, AttributeFinder.FONT_FAMILY ).getFamily() );

        assertEquals( Color.RED, StyleResolver.getAttributeValue( m, AttributeFinder.BACKGROUND_COLOR ).getValue() );
        assertEquals( BackgroundRepeat.REPEAT_NONE, StyleResolver.getAttributeValue( m, AttributeFinder.BACKGROUND_REPEAT ).getRepeatType() );
        // The background image keeps its URI as it was written.
        assertEquals( "bg.png", StyleResolver.getAttributeValue( m, AttributeFinder.BACKGROUND_IMAGE ).getResolver().getOriginalURI() );
    }

    @Test
    public void rgbOutOfRangeIsClamped() throws Exception {
        InetHtmlDocument doc = readPage( "", "<p id=c style=\"color: rgb(300, 0, -5)\">C</p>" );
        // 300 is clamped to 255 and -5 to 0, which gives rgb(255, 0, 0), the same as Color.RED.
        assertEquals( Color.RED, color( find( doc, "c" ) ) );
    }

    @Test
    public void importantAndInheritOverrideTheCascade() throws Exception {
        InetHtmlDocument doc = readPage( "p { color: red !important } #x { color: blue } em { color: purple } #r { color: inherit }"
                        + " div { margin-left: 20px } #q { margin-left: inherit }",
                        "<p id=x>X<em id=r>R</em></p><p id=y style=\"color: blue\">Y</p><p id=z style=\"color: blue !important\">Z</p>"
                                        + "<div><p id=q>Q</p></div>" );
        // an important rule beats a more specific rule and a normal inline style
        assertEquals( Color.RED, color( find( doc, "x" ) ) );
        assertEquals( Color.RED, color( find( doc, "y" ) ) );
        // an important inline style beats an important rule
        assertEquals( Color.BLUE, color( find( doc, "z" ) ) );
        // inherit takes the parent's value, for inherited and not inherited properties
        assertEquals( Color.RED, color( find( doc, "r" ) ) );
        // margin-left is not inherited on its own, but inherit still copies the div's 20px.
        assertEquals( 20f, marginLeft( find( doc, "q" ) ) );
    }

    @Test
    public void importantStaysWithItsDeclaration() throws Exception {
        // the keyword "hidden" is used by an important and by a normal declaration
        String html = "<html><head><style>h1 { overflow: hidden !important } h1.w { overflow: scroll }"
                        + " h2 { overflow: hidden }</style></head><body><h1 id=h class=w>H</h1>"
                        + "<h3 style=\"overflow: hidden !important\">S</h3><h4 style=\"overflow: hidden\">T</h4>"
                        + "</body></html>";
        InetHtmlDocument doc = read( html, false );
        // The written style sheet and inline styles must keep !important only on the declarations
        // that had it, although all of them use the same keyword.
        String written = write( doc );
        assertTrue( written.contains( "h1 { overflow:hidden !important; }" ), written );
        assertTrue( written.contains( "h2 { overflow:hidden; }" ), written );
        assertTrue( written.contains( "style=\"overflow:hidden !important;\"" ), written );
        assertTrue( written.contains( "style=\"overflow:hidden;\"" ), written );
        // a shorthand that sets all four sides from one keyword
        String sides = write( readPage( "h5 { border-style: solid !important } h6 { border-style: solid }", "<h5>B</h5>" ) );
        assertTrue( sides.contains( "h5 { border-top-style:solid !important;" ), sides );
        assertTrue( sides.contains( "h6 { border-top-style:solid;" ), sides );
        // read again, the important rule still beats the more specific one
        InetHtmlDocument again = read( written, false );
        assertEquals( "hidden", StyleResolver.getAttributeValue( find( again, "h" ), AttributeFinder.OVERFLOW ).toString() );
    }

    @Test
    public void unknownPropertyIsKeptAndParsingGoesOn() throws Exception {
        String html = "<html><head><style>p { foo-bar: baz; color: red }</style></head>"
                        + "<body><p id=u style=\"zap: 1; margin-left: 5px\">U</p></body></html>";
        InetHtmlDocument doc = read( html, false );
        Element u = find( doc, "u" );
        // The unknown declarations do not stop the known ones that follow them from being read.
        assertEquals( Color.RED, color( u ) );
        assertEquals( 5f, marginLeft( u ) );
        // An unknown inline property is stored under a CSS.UnknownAttribute key whose string form
        // is the property name, with the raw text as its value.
        Object unknown = Collections.list( u.getAttributes().getAttributeNames() ).stream()
                        .filter( key -> key instanceof CSS.UnknownAttribute ).findFirst().orElse( null );
        assertEquals( "zap", String.valueOf( unknown ) );
        assertEquals( "1", u.getAttributes().getAttribute( unknown ) );
        String written = write( doc );
        // The unknown declaration in the style sheet is written back as it was read.
        assertTrue( written.contains( "foo-bar:baz" ), written );

        // a document that drops unknown styles keeps only the known ones
        doc = read( html, true );
        u = find( doc, "u" );
        assertEquals( Color.RED, color( u ) );
        assertEquals( 5f, marginLeft( u ) );
        assertFalse( Collections.list( u.getAttributes().getAttributeNames() ).stream().anyMatch( key -> key instanceof CSS.UnknownAttribute ) );
        // With the property set, neither the attributes nor the written output contain the unknown
        // declarations.
        assertFalse( write( doc ).contains( "foo-bar" ) );
    }
}
