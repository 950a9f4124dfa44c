/*
 * Exercises the hyperlink dialog and link clicks of a BaseEditor. Each dialog test opens an
 * EditorWindow and places a selection or the caret. It opens the dialog titled Hyperlink from the
 * toolbar or with LINK_KEY, lets fill set the name and address fields and press a button by its
 * text, then checks the HTML. The dialog's first text field holds the link text and the second the
 * address. The last test installs a recording HyperlinkHandler and sends synthetic mouse events to
 * the text pane to see which events reach it in read-only and in editable mode.
 */
package com.inet.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.HyperlinkEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.inet.editor.BaseEditorToolBar.DEFAULT_COMPONENTS;
import com.inet.editor.handler.HyperlinkHandler;
import com.inet.html.InetHtmlEditorKit;

/**
 * Hyperlinks in a BaseEditor: insert, edit and remove through the HyperlinkInputDialog opened from the toolbar or the
 * key, and a click on a link reaching the custom HyperlinkHandler.
 */
public class BaseEditorHyperlinkTest {

    /**
     * Key that opens the link dialog in most tests; one test uses the toolbar button instead.
     */
    private static final KeyStroke LINK_KEY = KeyStroke.getKeyStroke( KeyEvent.VK_H, InetHtmlEditorKit.SHORTCUT_KEY_MASK | InputEvent.SHIFT_MASK );

    /**
     * The OK and Cancel buttons are matched against the look and feel's option pane texts rather
     * than fixed words, while Remove Link is matched by its literal text.
     */
    private static final String OK = UIManager.getString( "OptionPane.okButtonText" );

    private static final String CANCEL = UIManager.getString( "OptionPane.cancelButtonText" );

    private EditorWindow window;

    @AfterEach
    void close() throws Exception {
        if( window != null ) {
            window.close();
        }
    }

    /**
     * Waits for the link dialog that the editor opened.
     * @return the dialog
     */
    private static JDialog linkDialog() throws Exception {
        // Dialogs are told apart by title, which also keeps the No Address error dialog from being
        // taken for the link dialog.
        return EditorWindow.waitForWindow( JDialog.class, d -> "Hyperlink".equals( d.getTitle() ) );
    }

    /**
     * Fills the dialog's fields where not null and presses the button with the text.
     */
    private static void fill( JDialog dialog, String name, String url, String button ) throws Exception {
        EditorWindow.run( () -> {
            List<JTextField> fields = new ArrayList<>();
            // The predicate adds each field and returns false, so no field ever matches and the
            // list collects the fields find passes over, in order. Index 0 is then the name and
            // index 1 the address.
            EditorWindow.find( dialog.getContentPane(), JTextField.class, f -> !fields.add( f ) );
            // A null argument leaves the field as the dialog filled it, for example with the
            // selected text as name or an existing link's address.
            if( name != null ) {
                fields.get( 0 ).setText( name );
            }
            if( url != null ) {
                fields.get( 1 ).setText( url );
            }
            EditorWindow.find( dialog.getContentPane(), JButton.class, b -> button.equals( b.getText() ) ).doClick();
        } );
        // The test waits until the dialog hides, then flushes, so the editor's change is done
        // before the HTML is read.
        EditorWindow.waitFor( () -> !dialog.isShowing() );
        EditorWindow.flush();
    }

    @Test
    void insertOnSelectionFromToolbar() throws Exception {
        window = EditorWindow.open( "<p>Hello world</p>" );
        window.select( "world" );
        SwingUtilities.invokeLater( window.tool( DEFAULT_COMPONENTS.btnHyperlink, AbstractButton.class )::doClick );
        JDialog dialog = linkDialog();
        List<JTextField> fields = new ArrayList<>();
        EditorWindow.find( dialog.getContentPane(), JTextField.class, f -> !fields.add( f ) );
        // With a selection, the name field shows the selected text and is read-only, so only the
        // address is given.
        assertEquals( "world", fields.get( 0 ).getText() );
        assertFalse( fields.get( 0 ).isEditable() );
        fill( dialog, null, "http://www.example.com/", OK );
        assertTrue( window.html().contains( "<p>Hello <a href=\"http://www.example.com/\">world</a></p>" ), window.html() );
    }

    @Test
    void insertAtCaretByKey() throws Exception {
        window = EditorWindow.open( "<p>Hello world</p>" );
        // The offset of world plus 5, its length, puts the caret just after world, so the new link
        // named site follows it inside the same paragraph.
        EditorWindow.run( () -> window.text().setCaretPosition( window.offsetOf( "world" ) + 5 ) );
        window.pressLater( LINK_KEY );
        fill( linkDialog(), "site", "http://www.example.com/", OK );
        assertTrue( window.html().contains( "Hello world<a href=\"http://www.example.com/\">site</a></p>" ), window.html() );
    }

    @Test
    void emptyAddressIsRefused() throws Exception {
        window = EditorWindow.open( "<p>Hello world</p>" );
        window.select( "world" );
        window.pressLater( LINK_KEY );
        // An address that is only the scheme must be refused as empty.
        fill( linkDialog(), null, "http://", OK );
        // the error message, then the link dialog again, which is cancelled
        JDialog error = EditorWindow.waitForWindow( JDialog.class, d -> "No Address".equals( d.getTitle() ) );
        // The first button found in the error dialog dismisses it, whatever its text.
        EditorWindow.run( () -> EditorWindow.find( error.getContentPane(), JButton.class, b -> true ).doClick() );
        fill( linkDialog(), null, null, CANCEL );
        assertFalse( window.html().contains( "<a" ), window.html() );
    }

    @Test
    void editAndRemove() throws Exception {
        window = EditorWindow.open( "<p>Go <a href=\"http://old.example.com/\">there</a> now</p>" );
        // With the caret inside an existing link, the dialog opens on that link, and its address
        // field shows the old address.
        window.caretInto( "there" );
        window.pressLater( LINK_KEY );
        JDialog dialog = linkDialog();
        List<JTextField> fields = new ArrayList<>();
        EditorWindow.find( dialog.getContentPane(), JTextField.class, f -> !fields.add( f ) );
        assertEquals( "http://old.example.com/", fields.get( 1 ).getText() );
        fill( dialog, null, "http://new.example.com/", OK );
        assertTrue( window.html().contains( "Go <a href=\"http://new.example.com/\">there</a> now" ), window.html() );

        window.caretInto( "there" );
        window.pressLater( LINK_KEY );
        // Remove Link must drop the anchor but keep its text in place.
        fill( linkDialog(), null, null, "Remove Link" );
        String html = window.html();
        assertFalse( html.contains( "<a" ), html );
        assertTrue( html.contains( "Go there now" ), html );
    }

    @Test
    void editTakesOnlyTheLinkAtTheCaret() throws Exception {
        // a one-character run between two links with the same address stays out of the edited link
        window = EditorWindow.open( "<p><a href=\"http://a.example.com/\">there</a>,<a href=\"http://a.example.com/\">again</a></p>" );
        window.caretInto( "there" );
        window.pressLater( LINK_KEY );
        JDialog dialog = linkDialog();
        List<JTextField> fields = new ArrayList<>();
        EditorWindow.find( dialog.getContentPane(), JTextField.class, f -> !fields.add( f ) );
        // Only "there" may be taken. If the comma and the second link were merged into the edited
        // link, the name would read "there,again".
        assertEquals( "there", fields.get( 0 ).getText() );
        fill( dialog, null, null, CANCEL );
    }

    @Test
    void clickReachesHandler() throws Exception {
        window = EditorWindow.open( "<p>Go <a href=\"http://www.example.com/page\">there</a> now</p>" );
        List<HyperlinkEvent> events = new ArrayList<>();
        // Each callback records its event. Entered returns false, while activated and exited
        // return true.
        window.editor.setCustomHyperlinkHandler( new HyperlinkHandler() {

            @Override
            public boolean processActivated( HyperlinkEvent event ) {
                events.add( event );
                return true;
            }

            @Override
            public boolean processEntered( HyperlinkEvent event ) {
                events.add( event );
                return false;
            }

            @Override
            public boolean processExited( HyperlinkEvent event ) {
                events.add( event );
                return true;
            }
        } );
        // a read-only editor activates a link on a plain click
        EditorWindow.run( () -> window.editor.setEditable( false ) );
        // This is the view rectangle two characters into "there". Its left edge and half its
        // height give a point on the link text.
        Rectangle r = EditorWindow.call( () -> window.text().modelToView( window.offsetOf( "there" ) + 2 ) );
        int x = r.x, y = r.y + r.height / 2;
        // A synthetic mouse move over the link must yield exactly one entered event.
        EditorWindow.run( () -> window.text().dispatchEvent( new MouseEvent( window.text(), MouseEvent.MOUSE_MOVED, System.currentTimeMillis(), 0, x, y, 0, false ) ) );
        assertEquals( 1, events.size(), events.toString() );
        assertEquals( HyperlinkEvent.EventType.ENTERED, events.get( 0 ).getEventType() );
        // an entered event the handler leaves to the editor shows the link's tooltip
        assertNotNull( window.text().getToolTipText() );
        // A plain click on the read-only editor must add the activated event, carrying the link's
        // full URL.
        click( x, y, 0 );
        assertEquals( 2, events.size(), events.toString() );
        assertEquals( HyperlinkEvent.EventType.ACTIVATED, events.get( 1 ).getEventType() );
        assertEquals( "http://www.example.com/page", events.get( 1 ).getURL().toString() );

        // an editable editor only places the caret on a plain click, and activates the link with the shortcut key
        EditorWindow.run( () -> window.editor.setEditable( true ) );
        click( x, y, 0 );
        assertEquals( 2, events.size(), events.toString() );
        // The click with the menu shortcut mask, in the extended form MouseEvent takes, must be
        // the third event and again an activation.
        click( x, y, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx() );
        assertEquals( 3, events.size(), events.toString() );
        assertEquals( HyperlinkEvent.EventType.ACTIVATED, events.get( 2 ).getEventType() );
        assertEquals( "http://www.example.com/page", events.get( 2 ).getURL().toString() );
    }

    /**
     * Presses and releases the left mouse button in the text pane with the extended modifiers held.
     */
    private void click( int x, int y, int modifiers ) throws Exception {
        EditorWindow.run( () -> {
            // The press carries BUTTON1_DOWN_MASK because the button is down during it. The
            // release carries only the held keys, as AWT reports a real click.
            window.text().dispatchEvent( new MouseEvent( window.text(), MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), modifiers | InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1 ) );
            window.text().dispatchEvent( new MouseEvent( window.text(), MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), modifiers, x, y, 1, false, MouseEvent.BUTTON1 ) );
        } );
    }
}
