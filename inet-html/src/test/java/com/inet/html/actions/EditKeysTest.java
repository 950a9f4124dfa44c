/*
 * Each test builds a visible frame with show, drives it through press (a key event dispatched to
 * the pane) or run (an action taken from the ActionMap), and reads the result back with
 * paragraphs, count or the pane's text. Every access to the pane is wrapped in call, which hands
 * back the lambda's result; the void steps return null. The frame is kept in a field so that
 * dispose can close it after each test. Offsets in the tests count from the first character of the
 * body text, and each paragraph end takes one offset for its newline.
 */
package com.inet.html.actions;

import static com.inet.editor.EditorWindow.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.html.InetHtmlEditorKit;
import com.inet.html.css.HTML;
import com.inet.html.utils.ElementUtils;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.StyleConstants;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The editing keys of an editable JEditorPane with InetHtmlEditorKit, pressed as KeyEvents: Enter, Shift+Enter (the
 * soft break action, which the kit registers without a key), Home/End, Backspace/Delete, Tab and the horizontal rule
 * ("InsertHR"); the actions without a key are run from the pane's ActionMap.
 */
public class EditKeysTest {

    private JFrame frame;

    private JEditorPane pane;

    @AfterEach
    public void dispose() throws Exception {
        // The null check covers a test that failed before show created the frame.
        SwingUtilities.invokeAndWait( () -> {
            if( frame != null ) {
                frame.dispose();
            }
        } );
    }

    /** Shows an editable pane of the given width with the HTML, the caret at the given offset. */
    private void show( String html, int width, int caret ) throws Exception {
        call( () -> {
            frame = new JFrame();
            pane = new JEditorPane();
            pane.setEditorKit( new InetHtmlEditorKit() );
            pane.setText( html );
            frame.add( pane );
            frame.setSize( width, 300 );
            // The frame is made visible and validated so the pane has a size and a layout before
            // any test asks modelToView where text is or relies on line wrapping.
            frame.setVisible( true );
            frame.validate();
            pane.setCaretPosition( caret );
            return null;
        } );
    }

    private void press( int keyCode, int modifiers ) throws Exception {
        call( () -> {
            // Only a KEY_PRESSED event is sent, with no character; to type text, a separate
            // KEY_TYPED event is needed, as in the link test.
            pane.dispatchEvent( new KeyEvent( pane, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), modifiers, keyCode, KeyEvent.CHAR_UNDEFINED ) );
            return null;
        } );
    }

    /** Runs an action of the pane's ActionMap as a key bound to it would. */
    private void run( String name ) throws Exception {
        call( () -> {
            pane.getActionMap().get( name ).actionPerformed( new ActionEvent( pane, ActionEvent.ACTION_PERFORMED, null ) );
            return null;
        } );
    }

    /** The texts of the paragraphs (P elements) in document order. */
    private List<String> paragraphs() throws Exception {
        return call( () -> {
            List<String> result = new ArrayList<>();
            collect( pane.getDocument().getDefaultRootElement(), HTML.Tag.P, result );
            return result;
        } );
    }

    /**
     * Stops at the first matching element on each path, so a tag nested in a matching one is not
     * counted again; newlines are removed, so the text "Hello \n" is reported as "Hello ".
     */
    private void collect( Element elem, HTML.Tag tag, List<String> result ) throws Exception {
        if( elem.getAttributes().getAttribute( StyleConstants.NameAttribute ) == tag ) {
            Document doc = elem.getDocument();
            result.add( doc.getText( elem.getStartOffset(), elem.getEndOffset() - elem.getStartOffset() ).replace( "\n", "" ) );
            return;
        }
        for( int i = 0; i < elem.getElementCount(); i++ ) {
            collect( elem.getElement( i ), tag, result );
        }
    }

    /**
     * The list is filled inside call but read outside it; only its size is returned.
     */
    private int count( HTML.Tag tag ) throws Exception {
        List<String> found = new ArrayList<>();
        call( () -> {
            collect( pane.getDocument().getDefaultRootElement(), tag, found );
            return null;
        } );
        return found.size();
    }

    @Test
    public void enterSplitsTheParagraph() throws Exception {
        // Offset 6 lies between "Hello " and "world".
        show( "<p>Hello world</p>", 400, 6 );
        press( KeyEvent.VK_ENTER, 0 );
        assertEquals( List.of( "Hello ", "world" ), paragraphs() );
        // Caret 7 is the six characters of "Hello " plus the newline that now ends the first
        // paragraph, which is the start of "world".
        assertEquals( 7, (int)call( pane::getCaretPosition ) );
    }

    @Test
    public void softBreakInsertsBr() throws Exception {
        show( "<p>Hello world</p>", 400, 6 );
        // This action has no key binding, so it is run by name.
        run( "insert-softbreak" );
        assertEquals( 1, paragraphs().size() );
        assertEquals( 1, count( HTML.Tag.BR ) );
        String html = call( pane::getText );
        assertTrue( html.toLowerCase().contains( "<br" ), html );
    }

    @Test
    public void softBreakAtParagraphEndLeavesCaretOnTheNewLine() throws Exception {
        show( "<p>Hello</p><p>Next</p>", 400, 5 );
        run( "insert-softbreak" );
        assertEquals( 2, count( HTML.Tag.BR ) );
        // the caret sits between the two breaks, on a line below the text
        int caret = call( pane::getCaretPosition );
        // 5 is the end of "Hello" and 6 lies after the first of the two breaks.
        assertEquals( 6, caret );
        assertTrue( call( () -> pane.modelToView( caret ).y > pane.modelToView( 0 ).y ) );
    }

    @Test
    public void homeAndEndMoveToTheStartAndEndOfTheWrappedLine() throws Exception {
        String words = "alpha beta gamma delta epsilon zeta eta theta iota kappa lambda mu nu xi omicron pi rho sigma tau";
        // The width of 200 forces the words to wrap; offset 40 is the start of "theta", which lies
        // on a later line than offset 0.
        show( "<p>" + words + "</p>", 200, 0 );
        int lineY = call( () -> pane.modelToView( 40 ).y );
        assertNotEquals( lineY, (int)call( () -> pane.modelToView( 0 ).y ), "the text must wrap" );
        call( () -> {
            pane.setCaretPosition( 40 );
            return null;
        } );

        press( KeyEvent.VK_HOME, 0 );
        int begin = call( pane::getCaretPosition );
        // Home goes to the start of the wrapped line holding offset 40, not the start of the
        // paragraph: begin is on that line, and begin - 1 is on the line above.
        assertTrue( begin > 0 && begin <= 40, "begin " + begin );
        assertEquals( lineY, (int)call( () -> pane.modelToView( begin ).y ) );
        assertNotEquals( lineY, (int)call( () -> pane.modelToView( begin - 1 ).y ) );

        press( KeyEvent.VK_END, 0 );
        int end = call( pane::getCaretPosition );
        // End stops at the wrap point: end is on the same line and end + 1 is on the next. The
        // bound below words.length shows that this is not the end of the paragraph.
        assertTrue( end >= 40 && end < words.length(), "end " + end );
        assertEquals( lineY, (int)call( () -> pane.modelToView( end ).y ) );
        assertNotEquals( lineY, (int)call( () -> pane.modelToView( end + 1 ).y ) );
    }

    @Test
    public void backspaceAndDeleteRemoveOneCharacter() throws Exception {
        // The caret sits between 'c' and 'd': Backspace removes 'c' and moves to 2, and Delete
        // removes 'd' while the caret stays at 2.
        show( "<p>abcdef</p>", 400, 3 );
        press( KeyEvent.VK_BACK_SPACE, 0 );
        assertEquals( List.of( "abdef" ), paragraphs() );
        press( KeyEvent.VK_DELETE, 0 );
        assertEquals( List.of( "abef" ), paragraphs() );
        assertEquals( 2, (int)call( pane::getCaretPosition ) );
    }

    @Test
    public void backspaceAtParagraphStartJoinsWithThePreviousParagraph() throws Exception {
        // Offset 4 is the start of "two" ("one" plus its newline); Backspace removes the paragraph
        // boundary and leaves the caret at 3, the join point.
        show( "<p>one</p><p>two</p>", 400, 4 );
        press( KeyEvent.VK_BACK_SPACE, 0 );
        assertEquals( List.of( "onetwo" ), paragraphs() );
        assertEquals( 3, (int)call( pane::getCaretPosition ) );
    }

    @Test
    public void tabInsertsATabCharacter() throws Exception {
        show( "<p>ab</p>", 400, 1 );
        press( KeyEvent.VK_TAB, 0 );
        assertEquals( List.of( "a\tb" ), paragraphs() );
    }

    @Test
    public void insertHRAddsAnHrElement() throws Exception {
        // The rule goes in at the caret and splits the paragraph around itself.
        show( "<p>Hello world</p>", 400, 6 );
        run( "InsertHR" );
        assertEquals( 1, count( HTML.Tag.HR ) );
        assertEquals( List.of( "Hello ", "world" ), paragraphs() );
        assertTrue( call( pane::getText ).toLowerCase().contains( "<hr" ) );
    }

    @Test
    public void enterAtTheEndOfALinkDoesNotCarryTheLinkIntoTheNewParagraph() throws Exception {
        // "go " takes offsets 0 to 2 and the link "here" takes 3 to 6, so the caret at 7 is at the
        // end of the link.
        show( "<p>go <a href=\"http://localhost/\">here</a></p>", 400, 7 );
        press( KeyEvent.VK_ENTER, 0 );
        call( () -> {
            pane.dispatchEvent( new KeyEvent( pane, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, 'z' ) );
            return null;
        } );
        assertEquals( List.of( "go here", "z" ), paragraphs() );
        // the link stays in the first paragraph and the typed text is no part of a link
        assertEquals( Boolean.TRUE, call( () -> {
            Element root = pane.getDocument().getDefaultRootElement();
            // Offset 4 is inside "here"; after Enter the second paragraph starts at 8 (7 plus the
            // newline), so 'z' is at offset 8.
            return ElementUtils.findParentByTag( ElementUtils.getLeafAt( root, 4 ), HTML.Tag.A ) != null
                            && ElementUtils.findParentByTag( ElementUtils.getLeafAt( root, 8 ), HTML.Tag.A ) == null;
        } ) );
    }

    @Test
    public void softBreakAtTheEndOfALinkGoesAfterTheLink() throws Exception {
        show( "<p><a href=\"http://localhost/\">here</a> and more</p>", 400, 4 );
        run( "insert-softbreak" );
        assertEquals( 1, count( HTML.Tag.BR ) );
        // Whitespace is collapsed so that line breaks added by the writer do not affect the match.
        String html = call( pane::getText ).replaceAll( "\\s+", " " );
        // (?is) makes the match case-insensitive and lets . span lines; the BR must directly
        // follow the closing tag, with an optional space, and may be written with or without a
        // slash.
        assertTrue( html.matches( "(?is).*here</a> ?<br ?/?>.*" ), html );
    }

    @Test
    public void editingKeysChangeNothingInAReadOnlyPane() throws Exception {
        show( "<p>one</p><p>two</p>", 400, 4 );
        call( () -> {
            pane.setEditable( false );
            return null;
        } );
        String before = call( pane::getText );
        // Each editing key is pressed, and InsertHR is run after them; none of these may change
        // the written HTML.
        for( int key : new int[] { KeyEvent.VK_ENTER, KeyEvent.VK_BACK_SPACE, KeyEvent.VK_DELETE, KeyEvent.VK_TAB } ) {
            press( key, 0 );
        }
        run( "InsertHR" );
        assertEquals( before, call( pane::getText ) );
    }

    @Test
    public void enterOnAnEmptyListItemEndsTheList() throws Exception {
        // The caret at 3 is at the end of "one". The first Enter adds an empty item, and the
        // second Enter, pressed on that empty item, removes it. What remains is an empty paragraph
        // after the list.
        show( "<ul><li>one</li></ul><p>after</p>", 400, 3 );
        press( KeyEvent.VK_ENTER, 0 );
        assertEquals( 2, count( HTML.Tag.LI ) );
        press( KeyEvent.VK_ENTER, 0 );
        assertEquals( 1, count( HTML.Tag.LI ) );
        assertEquals( List.of( "", "after" ), paragraphs() );
    }

    @Test
    public void insertHRAtParagraphStartKeepsTheParagraphWhole() throws Exception {
        // At offset 0 the rule goes in before the paragraph, so no empty piece of it is split off.
        show( "<p>Hello world</p>", 400, 0 );
        run( "InsertHR" );
        assertEquals( 1, count( HTML.Tag.HR ) );
        assertEquals( List.of( "Hello world" ), paragraphs() );
    }

    @Test
    public void backspaceAndDeleteRemoveASurrogatePairAsOneCharacter() throws Exception {
        // Each emoji is a surrogate pair of two chars: 'a' is at 0, the first pair at 1 and 2, 'b'
        // at 3. The caret at 3 follows the first pair, so Backspace removes both halves and leaves
        // the caret at 1. Right then moves past 'b' to 2, and Delete removes the second pair.
        show( "<p>a\uD83D\uDE00b\uD83D\uDE00c</p>", 400, 3 );
        press( KeyEvent.VK_BACK_SPACE, 0 );
        assertEquals( List.of( "ab\uD83D\uDE00c" ), paragraphs() );
        press( KeyEvent.VK_RIGHT, 0 );
        press( KeyEvent.VK_DELETE, 0 );
        assertEquals( List.of( "abc" ), paragraphs() );
    }
}
