package com.inet.html;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Rectangle;

import javax.swing.JEditorPane;
import javax.swing.SwingUtilities;
import javax.swing.text.Element;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.undo.UndoManager;

import org.junit.jupiter.api.Test;

import com.inet.html.css.CSS;

/**
 * Edits an InetHtmlDocument that a JEditorPane with InetHtmlEditorKit has read: insert text, paste HTML, set bold,
 * remove (also joining two paragraphs) and undo through an UndoManager listening on the document, as BaseEditor
 * does; then the rules of remove and paste: nothing across a table, a range beyond the end stops at the end,
 * removing all clears the body, a clipboard fragment inserts only the marked part.
 */
public class DocumentEditTest {

    private static final String TWO = "<html><body><p>Hello world</p><p>Second para</p></body></html>";

    /**
     * Each paragraph ends with a "\n" leaf of its own.
     */
    private static final String TWO_TREE = "html[body[p[\"Hello world\",\"\\n\"],p[\"Second para\",\"\\n\"]]]";

    private JEditorPane pane;

    private InetHtmlDocument doc;

    private UndoManager undo;

    @Test
    public void editAndUndo() throws Exception {
        onEdt( () -> {
            load( TWO );
            assertEquals( TWO_TREE, tree() );

            // Offset 6 is the start of "world".
            doc.insertString( 6, "big ", null );
            assertEquals( "html[body[p[\"Hello big world\",\"\\n\"],p[\"Second para\",\"\\n\"]]]", tree() );

            // An empty range at offset 2 inserts there and splits "Hello" into "He" and "llo".
            doc.pasteHTML( "<i>it</i>", 2, 2 );
            assertEquals( "html[body[p[\"He\",i[\"it\"],\"llo big world\",\"\\n\"],p[\"Second para\",\"\\n\"]]]", tree() );

            SimpleAttributeSet bold = new SimpleAttributeSet();
            CSS.setFontWeight( bold, true );
            // The text is now "Heitllo big world", so offsets 8 to 10 hold "big".
            doc.setCharacterAttributes( 8, 3, bold, false ); // "big"
            assertEquals( "html[body[p[\"He\",i[\"it\"],\"llo \",span[\"big\"],\" world\",\"\\n\"],p[\"Second para\",\"\\n\"]]]", tree() );
            assertTrue( CSS.isBold( doc.getCharacterElement( 9 ) ) );
            assertFalse( CSS.isBold( doc.getCharacterElement( 6 ) ) );

            // remove " world\nSec": the two paragraphs become one, also on the screen
            doc.remove( 11, 10 );
            assertEquals( "html[body[p[\"He\",i[\"it\"],\"llo \",span[\"big\"],\"ond para\",\"\\n\"]]]", tree() );
            // modelToView needs a size to lay out the views.
            pane.setSize( 400, 200 );
            Rectangle first = pane.modelToView( 0 );
            // Offset 12 lies in "ond para", which is now in the first paragraph.
            Rectangle joined = pane.modelToView( 12 );
            assertEquals( first.y, joined.y, "joined text on the first line" );
            assertTrue( joined.x > first.x );

            // each undo takes back one edit
            undo.undo();
            assertEquals( "html[body[p[\"He\",i[\"it\"],\"llo \",span[\"big\"],\" world\",\"\\n\"],p[\"Second para\",\"\\n\"]]]", tree() );
            // Offset 20 is in "Second para" again, because "Heitllo big world\n" is 18 characters.
            assertTrue( pane.modelToView( 20 ).y > first.y, "second paragraph on its own line again" );
            // Undoes the bold attribute; the next two undo the paste and then the insert.
            undo.undo();
            assertFalse( CSS.isBold( doc.getCharacterElement( 9 ) ) );
            undo.undo();
            undo.undo();
            assertEquals( TWO_TREE, tree() );
            // Exactly four edits were recorded.
            assertFalse( undo.canUndo() );
            // Redo brings back the first edit, the insert.
            undo.redo();
            assertEquals( "html[body[p[\"Hello big world\",\"\\n\"],p[\"Second para\",\"\\n\"]]]", tree() );
        } );
    }

    @Test
    public void noEditAcrossTable() throws Exception {
        onEdt( () -> {
            load( "<html><body><p>a</p><table><tr><td>A1</td><td>B1</td></tr></table></body></html>" );
            String before = tree();
            // The text is "a\nA1\nB1\n", so offsets 1 to 3 reach from the paragraph break into
            // "A1".
            doc.remove( 1, 3 ); // from the paragraph into the first cell
            doc.remove( 3, 3 ); // from the first cell into the second
            // Offsets 3 to 6 span the two cells. All three edits are refused, the tree is
            // unchanged and no undoable edit is recorded.
            doc.pasteHTML( "<b>x</b>", 3, 6 );
            assertEquals( before, tree() );
            assertFalse( undo.canUndo() );

            // inside one cell the edit is done
            doc.remove( 2, 1 );
            assertEquals( "html[body[p[\"a\",\"\\n\"],table[tbody[tr[td[\"1\",\"\\n\"],td[\"B1\",\"\\n\"]]]],\"\\n\"]]", tree() );
            undo.undo();
            assertEquals( before, tree() );
        } );
    }

    @Test
    public void removeToEndAndAll() throws Exception {
        onEdt( () -> {
            load( TWO );
            // a range beyond the end stops at the end of the text
            doc.remove( 6, 100 );
            assertEquals( "html[body[p[\"Hello \",\"\\n\"]]]", tree() );
            undo.undo();
            assertEquals( TWO_TREE, tree() );

            // removing everything clears the body; undo brings back the paragraphs
            doc.remove( 0, doc.getLength() );
            // The body keeps one "\n" leaf.
            assertEquals( "html[body[\"\\n\"]]", tree() );
            undo.undo();
            assertEquals( TWO_TREE, tree() );
        } );
    }

    @Test
    public void pasteFragmentOverSelection() throws Exception {
        onEdt( () -> {
            load( TWO );
            // clipboard HTML: only the part between the fragment markers replaces "world"
            doc.pasteHTML( "<html><body>before<!--StartFragment--><i>frag</i><!--EndFragment-->after</body></html>", 6, 11 );
            String text = doc.getText( 0, doc.getLength() );
            assertTrue( text.startsWith( "Hello frag" ), text );
            assertFalse( text.contains( "before" ) || text.contains( "after" ) || text.contains( "world" ), text );
            undo.undo();
            assertEquals( TWO_TREE, tree() );
        } );
    }

    private void load( String html ) {
        pane = new JEditorPane();
        pane.setEditorKit( new InetHtmlEditorKit() );
        pane.setText( html );
        doc = (InetHtmlDocument)pane.getDocument();
        undo = new UndoManager();
        doc.addUndoableEditListener( undo );
    }

    /**
     * The element tree as text: a branch as name[children], a leaf as its quoted text.
     */
    private String tree() throws Exception {
        StringBuilder sb = new StringBuilder();
        tree( doc.getDefaultRootElement(), sb );
        return sb.toString();
    }

    private void tree( Element e, StringBuilder sb ) throws Exception {
        if( e.isLeaf() ) {
            String text = doc.getText( e.getStartOffset(), e.getEndOffset() - e.getStartOffset() );
            sb.append( '"' ).append( text.replace( "\n", "\\n" ) ).append( '"' );
            return;
        }
        sb.append( e.getName() ).append( '[' );
        for( int i = 0; i < e.getElementCount(); i++ ) {
            if( i > 0 ) {
                sb.append( ',' );
            }
            tree( e.getElement( i ), sb );
        }
        sb.append( ']' );
    }

    private interface Steps {
        void run() throws Exception;
    }

    private static void onEdt( Steps steps ) throws Exception {
        // Any Throwable thrown on the EDT is kept with its own type, so a failed assertion
        // surfaces unchanged in the test thread.
        Throwable[] failure = new Throwable[1];
        SwingUtilities.invokeAndWait( () -> {
            try {
                steps.run();
            } catch( Throwable e ) {
                failure[0] = e;
            }
        } );
        // Assertion failures are Errors and are rethrown as they are.
        if( failure[0] instanceof Error ) {
            throw (Error)failure[0];
        }
        if( failure[0] != null ) {
            // Anything that is not an Error is an Exception here, because run declares only
            // Exception.
            throw (Exception)failure[0];
        }
    }
}
