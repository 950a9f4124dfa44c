/*
 * Checks the context menu of a BaseEditor. rightClick sends a synthetic right-button press and
 * release to the text pane, then shownPopup finds the open menu through the MenuSelectionManager.
 * items maps the menu entries by their text, so the tests can check labels, accelerators and
 * enabled state and click entries. One test cuts a bold word through the menu and pastes it back.
 * The other opens the menu with the context menu key and checks that it sits below the caret.
 */
package com.inet.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * Opens the context menu of a BaseEditor with a right click and with the context menu key, checks its entries and
 * cuts and pastes through them.
 */
public class BaseEditorPopupTest {

    /**
     * Extended form of the platform menu shortcut. It is combined with Shift for Paste as Plain
     * Text.
     */
    private static final int SHORTCUT = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();

    @Test
    public void rightClickMenuCutAndPaste() throws Exception {
        try( EditorWindow w = EditorWindow.open( "<html><body><p>one <b>bold</b> two</p></body></html>" ) ) {
            w.select( "bold" );
            JPopupMenu popup = rightClick( w, "bold" );
            Map<String, JMenuItem> items = items( popup );
            // containsAll only requires these entries, so the menu may hold more.
            assertTrue( items.keySet().containsAll( List.of( "Edit Hyperlink...", "Copy", "Copy as Plain Text", "Cut", "Paste", "Paste as Plain Text", "Source Code" ) ), items.keySet().toString() );
            assertEquals( KeyStroke.getKeyStroke( KeyEvent.VK_C, SHORTCUT ), items.get( "Copy" ).getAccelerator() );
            assertEquals( KeyStroke.getKeyStroke( KeyEvent.VK_V, SHORTCUT | InputEvent.SHIFT_DOWN_MASK ), items.get( "Paste as Plain Text" ).getAccelerator() );
            assertTrue( items.get( "Cut" ).isEnabled() );

            EditorWindow.run( () -> items.get( "Cut" ).doClick() );
            EditorWindow.flush();
            // Cutting "bold" leaves both spaces around it, hence the double space.
            assertEquals( "one  two", BaseEditorPasteTest.plain( w ) );

            // without a selection, cut and copy are disabled; paste puts the cut HTML back at the caret
            JPopupMenu second = rightClick( w, "two" );
            Map<String, JMenuItem> again = items( second );
            assertFalse( again.get( "Cut" ).isEnabled() );
            assertFalse( again.get( "Copy" ).isEnabled() );
            // Paste must put the cut content back as HTML, so the bold markup returns along with
            // the text.
            EditorWindow.run( () -> again.get( "Paste" ).doClick() );
            EditorWindow.flush();
            assertEquals( "one bold two", BaseEditorPasteTest.plain( w ) );
            assertTrue( w.html().contains( "<b>bold</b>" ), w.html() );
        }
    }

    /**
     * The context menu key opens the menu below the caret.
     */
    @Test
    public void contextMenuKey() throws Exception {
        try( EditorWindow w = EditorWindow.open( "<html><body><p>one two</p></body></html>" ) ) {
            w.caretInto( "two" );
            w.press( KeyStroke.getKeyStroke( KeyEvent.VK_CONTEXT_MENU, 0 ) );
            JPopupMenu popup = EditorWindow.call( BaseEditorPopupTest::shownPopup );
            assertTrue( popup != null && popup.getInvoker() == w.text() );
            // The popup's screen position is converted to text pane coordinates to compare it with
            // the caret rectangle. It needs the same x and a y equal to caret.y plus caret.height.
            Rectangle caret = EditorWindow.call( () -> w.text().modelToView( w.text().getCaretPosition() ) );
            Point at = EditorWindow.call( () -> {
                Point p = popup.getLocationOnScreen();
                SwingUtilities.convertPointFromScreen( p, w.text() );
                return p;
            } );
            assertEquals( caret.x, at.x );
            assertEquals( caret.y + caret.height, at.y );
            assertTrue( items( popup ).containsKey( "Paste" ) );
        }
    }

    private static JPopupMenu rightClick( EditorWindow w, String word ) throws Exception {
        EditorWindow.run( () -> {
            try {
                // One character into the word, so the point lies on the word. modelToView declares
                // the checked BadLocationException, which is rethrown unchecked below.
                Rectangle r = w.text().modelToView( w.offsetOf( word ) + 1 );
                int x = r.x;
                int y = r.y + r.height / 2;
                long when = System.currentTimeMillis();
                // Only the press is flagged as popup trigger and carries BUTTON3_DOWN_MASK. The
                // release has no button down.
                w.text().dispatchEvent( new MouseEvent( w.text(), MouseEvent.MOUSE_PRESSED, when, InputEvent.BUTTON3_DOWN_MASK, x, y, 1, true, MouseEvent.BUTTON3 ) );
                w.text().dispatchEvent( new MouseEvent( w.text(), MouseEvent.MOUSE_RELEASED, when, 0, x, y, 1, false, MouseEvent.BUTTON3 ) );
            } catch( Exception e ) {
                throw new RuntimeException( e );
            }
        } );
        // Flushing first lets the menu be shown before it is looked up.
        EditorWindow.flush();
        JPopupMenu popup = EditorWindow.call( BaseEditorPopupTest::shownPopup );
        // The shown menu must have the text pane as its invoker, not some other component.
        assertTrue( popup != null && popup.getInvoker() == w.text(), String.valueOf( popup ) );
        return popup;
    }

    private static JPopupMenu shownPopup() {
        // The first element of the selected path is the root of the open menu. Null is returned
        // when nothing is selected or that root is not a visible popup.
        MenuElement[] path = MenuSelectionManager.defaultManager().getSelectedPath();
        return path.length > 0 && path[0] instanceof JPopupMenu && ( (JPopupMenu)path[0] ).isVisible() ? (JPopupMenu)path[0] : null;
    }

    /**
     * Maps each item by its text in menu order. Separators and other non-item components are
     * skipped, and when two items share a text the later one wins.
     */
    private static Map<String, JMenuItem> items( JPopupMenu popup ) throws Exception {
        return EditorWindow.call( () -> {
            Map<String, JMenuItem> map = new LinkedHashMap<>();
            for( Component c : popup.getComponents() ) {
                if( c instanceof JMenuItem ) {
                    map.put( ( (JMenuItem)c ).getText(), (JMenuItem)c );
                }
            }
            return map;
        } );
    }
}
