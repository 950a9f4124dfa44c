/*
 * Drives the search dialog of an editable JEditorPane with key events and button clicks, then
 * checks the selection, the number of highlights and the dialog's text field. The helpers press
 * and click dispatch to the pane or the dialog and then call flush, so each check sees the work
 * the actions queued. highlights counts only painters with one translucent yellow, find walks the
 * component tree depth first, and searchDialog returns the first visible dialog owned by the
 * frame. Each test sets the frame and pane fields, and dispose closes every open window, the
 * dialog included.
 */
package com.inet.html.actions.search;

import static com.inet.editor.EditorWindow.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.inet.html.InetHtmlEditorKit;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Highlighter;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Search in an editable JEditorPane with InetHtmlEditorKit as a user does it, through the parts of the search dialog
 * that BaseEditorSearchTest leaves out: the "Backward" direction with the "Find Next" button, closing the dialog and
 * opening it again with the last search string, and Ctrl+Shift+F that clears; a backslash in the search string is
 * searched as it is.
 */
public class SearchTest {

    /**
     * Contains "world" three times, the last with a capital W; match lowercases the text so its
     * offsets match a search that ignores case: 4-9, 15-20 and 29-34.
     */
    private static final String TEXT = "one world, two worlds, three World";

    private JFrame frame;

    private JEditorPane pane;

    @AfterEach
    public void dispose() throws Exception {
        // Every window is disposed, not only the frame, so a dialog left open by a failed test
        // cannot carry over into the next one.
        SwingUtilities.invokeAndWait( () -> {
            for( Window w : Window.getWindows() ) {
                w.dispose();
            }
        } );
    }

    /** Waits until the events queued by the actions (invokeLater, also nested) have run. */
    private static void flush() throws Exception {
        // Each empty round returns only after everything queued before it has run; events queued
        // while a round runs land behind it and are run by the next round.
        for( int i = 0; i < 3; i++ ) {
            SwingUtilities.invokeAndWait( () -> {
            } );
        }
    }

    private void press( int keyCode, int modifiers ) throws Exception {
        call( () -> {
            // A KEY_PRESSED event carries no character, hence CHAR_UNDEFINED; the event is
            // dispatched straight to the pane.
            pane.dispatchEvent( new KeyEvent( pane, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), modifiers, keyCode, KeyEvent.CHAR_UNDEFINED ) );
            return null;
        } );
        flush();
    }

    /** The number of search highlights (the yellow ones; the caret's selection highlight is not counted). */
    private int highlights() throws Exception {
        return call( () -> {
            int count = 0;
            for( Highlighter.Highlight h : pane.getHighlighter().getHighlights() ) {
                // Color.equals compares the full ARGB value, so the alpha of 127 must match too; a
                // painter with opaque yellow would not be counted.
                if( h.getPainter() instanceof DefaultHighlighter.DefaultHighlightPainter
                                && new Color( 255, 255, 0, 127 ).equals( ((DefaultHighlighter.DefaultHighlightPainter)h.getPainter()).getColor() ) ) {
                    count++;
                }
            }
            return count;
        } );
    }

    private String selection() throws Exception {
        return call( () -> pane.getSelectionStart() + "-" + pane.getSelectionEnd() );
    }

    /**
     * For example match(22) finds "World" at 29 in the lowercased text and gives "29-34";
     * match(10) gives "15-20".
     */
    private static String match( int from ) {
        int start = TEXT.toLowerCase().indexOf( "world", from );
        return start + "-" + (start + 5);
    }

    /**
     * Depth first in component order; a matching container is returned before its children are
     * searched, and null means nothing matched.
     */
    private static <T extends Component> T find( Container c, Class<T> type, Predicate<T> filter ) {
        for( Component child : c.getComponents() ) {
            if( type.isInstance( child ) && filter.test( type.cast( child ) ) ) {
                return type.cast( child );
            }
            if( child instanceof Container ) {
                T found = find( (Container)child, type, filter );
                if( found != null ) {
                    return found;
                }
            }
        }
        return null;
    }

    private JDialog searchDialog() throws Exception {
        return call( () -> {
            // Only visible dialogs count, so a closed dialog is not returned, and null means that
            // the shortcut opened no dialog.
            for( Window w : frame.getOwnedWindows() ) {
                if( w instanceof JDialog && w.isVisible() ) {
                    return (JDialog)w;
                }
            }
            return null;
        } );
    }

    private static void click( JDialog dialog, String text ) throws Exception {
        call( () -> {
            find( dialog.getContentPane(), AbstractButton.class, b -> text.equals( b.getText() ) ).doClick();
            return null;
        } );
        flush();
    }

    @Test
    public void searchBackwardCloseAndReopen() throws Exception {
        call( () -> {
            frame = new JFrame();
            pane = new JEditorPane();
            pane.setEditorKit( new InetHtmlEditorKit() );
            pane.setText( "<p>" + TEXT + "</p>" );
            frame.add( pane );
            frame.setSize( 400, 300 );
            frame.setVisible( true );
            // The caret starts at the end of the text, offset 34, so a backward search begins
            // behind the last match.
            pane.setCaretPosition( TEXT.length() );
            return null;
        } );
        // The platform's menu shortcut modifier, so the same key combination is pressed on every
        // platform.
        int shortcut = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();

        press( KeyEvent.VK_F, shortcut );
        JDialog dialog = searchDialog();
        assertNotNull( dialog, "Ctrl+F opens the search dialog" );
        call( () -> {
            find( dialog.getContentPane(), JTextField.class, f -> true ).setText( "world" );
            return null;
        } );
        // Setting the text is enough to start the search; flush waits for it before the highlights
        // are counted.
        flush();
        assertEquals( 3, highlights() );
        assertEquals( "Matches: 3", call( () -> find( dialog.getContentPane(), JLabel.class, l -> l.getText().startsWith( "Match" ) ).getText() ) );

        // "Backward" and "Find Next" select the matches from the caret backwards
        click( dialog, "Backward" );
        // Going backward from offset 34, the first Find Next selects the last match, 29-34, and
        // the second selects the one before it, 15-20.
        click( dialog, "Find Next" );
        assertEquals( match( 22 ), selection() );
        click( dialog, "Find Next" );
        assertEquals( match( 10 ), selection() );

        // after "Close" the highlights stay and F3 still searches the last string
        click( dialog, "Close" );
        assertFalse( call( dialog::isVisible ) );
        assertEquals( 3, highlights() );
        // After the selection 15-20, F3 selects 29-34, the next match after it.
        press( KeyEvent.VK_F3, 0 );
        assertEquals( match( 22 ), selection() );

        // Ctrl+F opens the dialog again with the last string, searched at once and selected for overtyping
        call( () -> {
            // With the highlights removed, the count of 3 after reopening can only come from a new
            // search.
            pane.getHighlighter().removeAllHighlights();
            return null;
        } );
        press( KeyEvent.VK_F, shortcut );
        JDialog again = searchDialog();
        JTextField field = find( again.getContentPane(), JTextField.class, f -> true );
        assertEquals( "world", call( field::getText ) );
        assertEquals( "world", call( field::getSelectedText ) );
        assertEquals( 3, highlights() );

        // Ctrl+Shift+F clears the highlights and the string; closing keeps the cleared state for the next search
        press( KeyEvent.VK_F, shortcut | InputEvent.SHIFT_DOWN_MASK );
        assertEquals( 0, highlights() );
        assertEquals( "", call( field::getText ) );
        click( again, "Close" );
    }

    @Test
    public void backslashInTheSearchStringIsTakenLiterally() throws Exception {
        call( () -> {
            frame = new JFrame();
            pane = new JEditorPane();
            pane.setEditorKit( new InetHtmlEditorKit() );
            // The Java literal puts C:\temp\new and C:\Temp into the document; ":\temp" then
            // matches both places only when the backslash is literal and case is ignored, so 2
            // highlights are expected, and "\new" matches once.
            pane.setText( "<p>C:\\temp\\new and C:\\Temp</p>" );
            frame.add( pane );
            frame.setSize( 400, 300 );
            frame.setVisible( true );
            return null;
        } );
        press( KeyEvent.VK_F, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx() );
        JDialog dialog = searchDialog();
        JTextField field = find( dialog.getContentPane(), JTextField.class, f -> true );
        call( () -> {
            field.setText( ":\\temp" );
            return null;
        } );
        flush();
        assertEquals( 2, highlights() );
        call( () -> {
            field.setText( "\\new" );
            return null;
        } );
        flush();
        assertEquals( 1, highlights() );
        // Ctrl+Shift+F clears the search string before Close, so the dialog keeps no string.
        press( KeyEvent.VK_F, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx() | InputEvent.SHIFT_DOWN_MASK );
        click( dialog, "Close" );
    }
}
