/*
 * Needs no window: each test hands strings to the static methods of HtmlConverter and asserts on
 * the returned string, either whole or by fragments.
 */
package com.inet.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Font;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Tests the library calls of HtmlConverter: HTML to text (over the parser's DocumentParser), text to HTML, inlined
 * HTML and compact HTML.
 */
public class HtmlConverterTest {

    @Test
    public void html2text() {
        String html = "<html><head><title>Title</title><style>p{color:red}</style><script>var x = 1;</script></head><body>"
                        + "<p>One</p><p>Two<br>Three</p><ul><li>A</li><li>B</li></ul>"
                        + "<table><tr><td>c1</td><td>c2</td></tr><tr><td>d1</td><td>d2</td></tr></table>"
                        + "<p>a &amp; b &lt; c&nbsp;d &auml; <a href=\"http://localhost/\">link</a></p><hr>end</body></html>";
        // The expected string shows the rules. Head, style and script are dropped, and paragraphs
        // and br end a line. List items get a star. Table cells end with a space and rows with a
        // newline. Entities are decoded, with nbsp as a space. The hr becomes a line of
        // underscores, and nothing follows the last text.
        assertEquals( "One\nTwo\nThree\n* A\n* B\n\nc1 c2 \nd1 d2 \na & b < c d \u00e4 link\n________________________________\nend",
                      HtmlConverter.html2text( html ) );
        // A document with only head content converts to the empty string.
        assertEquals( "", HtmlConverter.html2text( "<head><style>p{color:red}</style><script>var x = 1;</script></head>" ) );
        // a paragraph in the head implies the body and makes the parser ignore the body tag: the text is taken again
        // from the body tag on
        assertEquals( "y", HtmlConverter.html2text( "<html><head><p>junk</p></head><body>y</body></html>" ) );
    }

    @Test
    public void html2textWithMaxSize() {
        // With a limit of 8, the text is cut to its first eight characters, Hello Wo, and flagged
        // incomplete. With 100, the whole text plus the paragraph newline fits.
        HtmlConverter.ConvertResult result = HtmlConverter.html2text( "<p>Hello World</p><p>more</p>", 8 );
        assertEquals( "Hello Wo", result.getContent() );
        assertFalse( result.isComplete() );

        result = HtmlConverter.html2text( "<p>Hello</p>", 100 );
        assertEquals( "Hello\n", result.getContent() );
        assertTrue( result.isComplete() );
    }

    @Test
    public void text2html() {
        // Two spaces become nbsp then a space, and the tab becomes seven nbsp and a space. Special
        // characters are escaped. The empty line becomes an nbsp paragraph and the line of three
        // dashes becomes hr. Every element gets the given class.
        assertEquals( "<p class=\"cls\">a&nbsp; b&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp; c &lt;x&gt; &amp; &quot;q&quot;</p>"
                        + "<p class=\"cls\">&nbsp;</p><p class=\"cls\">second</p><hr class=\"cls\"><p class=\"cls\">third</p>",
                      HtmlConverter.text2html( "a  b\tc <x> & \"q\"\n\nsecond\n---\nthird", null, true, "cls" ) );
        // With a font and no class, a head with a body rule built from the font name and size is
        // added, and each newline becomes br.
        assertEquals( "<head><style>body{font-family:Dialog; font-size:12pt;}</style></head><body>line1<br>line2</body>",
                      HtmlConverter.text2html( "line1\nline2", new Font( "Dialog", Font.PLAIN, 12 ) ) );
    }

    @Test
    public void html2inlinedHtml( @TempDir File dir ) throws Exception {
        // This 2x2 PNG is the file that the relative img src resolves to through the directory URL
        // passed as base.
        ImageIO.write( new BufferedImage( 2, 2, BufferedImage.TYPE_INT_RGB ), "png", new File( dir, "dot.png" ) );
        String html = "<html><head><style>p{color:red}</style></head><body><p>Hi <img src=\"dot.png\"></p></body></html>";
        // With these flags, the style rule moves into the style attribute of p and the image is
        // embedded as base64 data. Style, body and newlines are removed.
        String inlined = HtmlConverter.html2inlinedHtml( html, true, true, true, dir.toURI().toURL() );
        assertTrue( inlined.contains( "<p style=\"color:red;\">Hi " ), inlined );
        assertTrue( inlined.contains( "src=\"data:image/png;base64," ), inlined );
        assertFalse( inlined.contains( "<style" ) || inlined.contains( "<body" ) || inlined.contains( "\n" ), inlined );

        // With false, the body stays and the image src stays relative.
        inlined = HtmlConverter.html2inlinedHtml( html, false );
        assertTrue( inlined.contains( "<body" ) && inlined.contains( "src=\"dot.png\"" ), inlined );
    }

    @Test
    public void getCompactHtmlText() {
        String html = "<html><body>\n  <p>Hi   <img src=\"a.png\">   <a href=\"x.html\">link</a></p>\n</body></html>";
        // The two maps replace image sources and link targets. Runs of whitespace collapse to one
        // space, and the newlines vanish.
        String compact = HtmlConverter.getCompactHtmlText( html, Map.of( "a.png", "cid:1" ), Map.of( "x.html", "y.html" ), null, true );
        assertTrue( compact.contains( "<p>Hi <img src=\"cid:1\"> <a href=\"y.html\">link</a></p>" ), compact );
        assertFalse( compact.contains( "\n" ), compact );
    }
}
