package com.inet.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Color;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Highlighter;

import org.junit.jupiter.api.Test;

import com.inet.html.InetHtmlEditorKit;

/**
 * Searches in a BaseEditor as a user does: Ctrl+F opens the DefaultSearchDialog, the search string is typed into it,
 * Enter finds, F3 and Shift+F3 go to the next and previous match, Ctrl+Shift+F clears.
 */
public class BaseEditorSearchTest {

    private static final String HTML = "<html><body><p>Hello world, hello again.</p><p>Third <b>hello</b> here, 3.5 or 345</p></body></html>";

    @Test
    public void findNextPreviousClear() throws Exception {
        try( EditorWindow w = EditorWindow.open( HTML ) ) {
            JDialog dialog = openSearch( w );
            // The search field is the first JTextField in the dialog's tree; another text field
            // must come after it.
            JTextField field = EditorWindow.call( () -> EditorWindow.find( dialog.getContentPane(), JTextField.class, f -> true ) );
            typeInto( field, "hello" );
            // typing searches at once: all three matches, whatever the case, are highlighted
            assertEquals( List.of( "Hello", "hello", "hello" ), EditorWindow.call( () -> highlighted( w ) ) );
            assertEquals( "Matches: 3", EditorWindow.call( () -> status( dialog ) ) );

            // Enter in the field finds the first match after the caret
            EditorWindow.run( () -> w.text().setCaretPosition( w.offsetOf( "world" ) ) );
            // Only a KEY_PRESSED is sent, so the search must react to it without a KEY_TYPED or a
            // release.
            EditorWindow.run( () -> field.dispatchEvent( new KeyEvent( field, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n' ) ) );
            int second = w.offsetOf( "hello again" );
            // The selection may move in a later EDT task, so it is polled instead of read once.
            EditorWindow.waitFor( () -> w.text().getSelectionStart() == second );
            assertEquals( "hello", EditorWindow.call( () -> w.text().getSelectedText() ) );

            // F3 in the editor goes to the next match, Shift+F3 back to the previous one
            int third = w.offsetOf( "hello here" );
            w.press( KeyStroke.getKeyStroke( KeyEvent.VK_F3, 0 ) );
            EditorWindow.waitFor( () -> w.text().getSelectionStart() == third );
            w.press( KeyStroke.getKeyStroke( KeyEvent.VK_F3, InputEvent.SHIFT_DOWN_MASK ) );
            EditorWindow.waitFor( () -> w.text().getSelectionStart() == second );
            // past the last match the search wraps to the first
            w.press( KeyStroke.getKeyStroke( KeyEvent.VK_F3, 0 ) );
            // From the second match, the first F3 reaches the third and the second wraps to
            // "Hello" at offset 0. This needs the document text to start with that word.
            w.press( KeyStroke.getKeyStroke( KeyEvent.VK_F3, 0 ) );
            EditorWindow.waitFor( () -> w.text().getSelectionStart() == 0 );

            // Ctrl+Shift+F clears the highlights and the search string
            w.press( KeyStroke.getKeyStroke( KeyEvent.VK_F, InetHtmlEditorKit.SHORTCUT_KEY_MASK | InputEvent.SHIFT_DOWN_MASK ) );
            assertEquals( List.of(), EditorWindow.call( () -> highlighted( w ) ) );
            assertEquals( "", EditorWindow.call( field::getText ) );
        }
    }

    /**
     * The dialog, opened from the toolbar, searches with wildcards: '?' and '*' are wildcards, every other character is
     * taken literally; "Match case" respects the case.
     */
    @Test
    public void wildcardsAndLiteralCharacters() throws Exception {
        try( EditorWindow w = EditorWindow.open( HTML ) ) {
            // the toolbar's Find button opens the dialog as Ctrl+F does
            EditorWindow.run( () -> w.tool( BaseEditorToolBar.DEFAULT_COMPONENTS.btnFind, JButton.class ).doClick() );
            // The dialog is found by its title, so changing the title breaks both tests.
            JDialog dialog = EditorWindow.waitForWindow( JDialog.class, d -> "Find".equals( d.getTitle() ) );
            EditorWindow.flush();
            JTextField field = EditorWindow.call( () -> EditorWindow.find( dialog.getContentPane(), JTextField.class, f -> true ) );
            typeInto( field, "3.5" );
            // The dot is literal: "3.5" matches, "345" does not.
            assertEquals( List.of( "3.5" ), EditorWindow.call( () -> highlighted( w ) ) );
            // a single punctuation character is highlighted as well
            EditorWindow.run( () -> field.setText( "," ) );
            // One comma follows "world", the other "here".
            assertEquals( List.of( ",", "," ), EditorWindow.call( () -> highlighted( w ) ) );
            EditorWindow.run( () -> field.setText( "h?llo" ) );
            // Without "Match case", '?' stands for one character and "Hello" counts, which gives
            // three matches.
            assertEquals( 3, EditorWindow.call( () -> highlighted( w ) ).size() );
            // "Match case" searches again at once
            EditorWindow.run( () -> EditorWindow.find( dialog.getContentPane(), JCheckBox.class, c -> true ).doClick() );
            // With "Match case", "Hello" drops out.
            assertEquals( List.of( "hello", "hello" ), EditorWindow.call( () -> highlighted( w ) ) );
            EditorWindow.run( () -> field.setText( "Thi*" ) );
            // The '*' match ends at the space, so only "Third" is highlighted.
            assertEquals( List.of( "Third" ), EditorWindow.call( () -> highlighted( w ) ) );
        }
    }

    private static JDialog openSearch( EditorWindow w ) throws Exception {
        w.press( KeyStroke.getKeyStroke( KeyEvent.VK_F, InetHtmlEditorKit.SHORTCUT_KEY_MASK ) );
        JDialog dialog = EditorWindow.waitForWindow( JDialog.class, d -> "Find".equals( d.getTitle() ) );
        // Flushing lets the dialog finish its queued setup before keys are typed into it.
        EditorWindow.flush();
        return dialog;
    }

    private static void typeInto( JTextField field, String chars ) throws Exception {
        EditorWindow.run( () -> {
            for( char c : chars.toCharArray() ) {
                // A KEY_TYPED with VK_UNDEFINED is what the keyboard delivers for a character. The
                // field inserts it, and each change searches again.
                field.dispatchEvent( new KeyEvent( field, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, c ) );
            }
        } );
        // The search started by typing runs before the highlights are read.
        EditorWindow.flush();
    }

    private static List<String> highlighted( EditorWindow w ) throws Exception {
        List<String> list = new ArrayList<>();
        // Only the RGB bits are compared, so a yellow painter counts whatever its alpha. The texts
        // come in the highlighter's order.
        for( Highlighter.Highlight h : w.text().getHighlighter().getHighlights() ) {
            // the search marks in yellow; the selection and the spell checker use other painters
            if( h.getPainter() instanceof DefaultHighlighter.DefaultHighlightPainter
                && ( Color.YELLOW.getRGB() & 0xFFFFFF ) == ( ( (DefaultHighlighter.DefaultHighlightPainter)h.getPainter() ).getColor().getRGB() & 0xFFFFFF ) ) {
                list.add( w.text().getDocument().getText( h.getStartOffset(), h.getEndOffset() - h.getStartOffset() ) );
            }
        }
        return list;
    }

    private static String status( JDialog dialog ) {
        // The status is the label whose text starts with "Match". The result is null if there is
        // none.
        JLabel label = EditorWindow.find( dialog.getContentPane(), JLabel.class, l -> l.getText() != null && l.getText().startsWith( "Match" ) );
        return label != null ? label.getText() : null;
    }
}
