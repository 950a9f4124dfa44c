/*
 * Drives a BaseEditor shown in a frame through the EditorWindow helper, which opens the frame,
 * loads HTML with setText and waits until loading has ended. Each test keeps its window in a field
 * so the after-each hook can dispose the windows even when an assertion fails. Most reads of the
 * content go through EditorWindow.call or run, which hand the work to the EDT and wait for it.
 */
package com.inet.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.KeyEvent;

import javax.swing.AbstractButton;
import javax.swing.KeyStroke;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.inet.editor.BaseEditorToolBar.DEFAULT_COMPONENTS;
import com.inet.html.InetHtmlEditorKit;

/**
 * Setting and getting the HTML of a BaseEditor, its change tracking, and undo and redo by key and toolbar.
 */
public class BaseEditorTextTest {

    /**
     * A new test instance starts with null here, so close skips disposal when open threw before
     * assigning.
     */
    private EditorWindow window;

    @AfterEach
    void close() throws Exception {
        if( window != null ) {
            window.close();
        }
    }

    @Test
    void setAndGetHtml() throws Exception {
        // The style rule must survive the round trip; the check only needs both tokens, not the
        // exact text of the rule.
        window = EditorWindow.open( "<html><head><style>p.x { color: red }</style></head><body><h1>Title</h1><p class=\"x\">Some <b>bold</b> text</p></body></html>" );
        String html = window.html();
        assertTrue( html.contains( "<h1>Title</h1>" ), html );
        assertTrue( html.contains( "<p class=\"x\">Some <b>bold</b> text</p>" ), html );
        assertTrue( html.contains( "color" ) && html.contains( "red" ), html );
        // a second setText replaces the content
        window.load( "<p>other</p>" );
        html = window.html();
        assertTrue( html.contains( "<p>other</p>" ) && !html.contains( "Title" ), html );
        assertTrue( window.editor.isHtml() );
    }

    @Test
    void changeTracking() throws Exception {
        window = EditorWindow.open( "<p>Hello world</p>" );
        assertFalse( window.editor.isChanged() );
        // The caret goes to the start of world, so the typed text lands between Hello and world.
        EditorWindow.run( () -> window.text().setCaretPosition( window.offsetOf( "world" ) ) );
        window.type( "big " );
        // The plain document text is read on the EDT; trim drops the line breaks around the
        // paragraph.
        assertEquals( "Hello big world", EditorWindow.call( () -> window.text().getText( 0, window.text().getDocument().getLength() ) ).trim() );
        assertTrue( window.editor.isChanged() );
        // The flag is reset first, so that the later load, not this reset, is what clears the
        // change made by typing x.
        EditorWindow.run( window.editor::setUnChanged );
        assertFalse( window.editor.isChanged() );
        // loading new text starts again from unchanged
        window.type( "x" );
        assertTrue( window.editor.isChanged() );
        window.load( "<p>new</p>" );
        assertFalse( window.editor.isChanged() );
    }

    @Test
    void undoRedo() throws Exception {
        window = EditorWindow.open( "<p>Hello world</p>" );
        // Toolbar buttons are found by their component name, which tool matches against the enum
        // constant name.
        AbstractButton undo = window.tool( DEFAULT_COMPONENTS.btnUndo, AbstractButton.class );
        AbstractButton redo = window.tool( DEFAULT_COMPONENTS.btnRedo, AbstractButton.class );
        // A fresh load leaves nothing to undo, so the bold action below is the only edit on the
        // stack.
        assertFalse( window.editor.getUndoManager().canUndo() );

        window.select( "world" );
        // Bold on the selection is the one undoable edit; flush drains queued EDT events before
        // the HTML and the button state are read.
        EditorWindow.run( window.tool( DEFAULT_COMPONENTS.btnBold, AbstractButton.class )::doClick );
        EditorWindow.flush();
        assertTrue( window.html().contains( "font-weight:bold" ) );
        assertTrue( undo.isEnabled() );

        // The shortcut keys Z and Y undo and redo; the toolbar buttons below repeat the same
        // cycle.
        window.press( KeyStroke.getKeyStroke( KeyEvent.VK_Z, InetHtmlEditorKit.SHORTCUT_KEY_MASK ) );
        assertFalse( window.html().contains( "font-weight:bold" ), window.html() );
        assertTrue( redo.isEnabled() );
        window.press( KeyStroke.getKeyStroke( KeyEvent.VK_Y, InetHtmlEditorKit.SHORTCUT_KEY_MASK ) );
        assertTrue( window.html().contains( "font-weight:bold" ), window.html() );

        EditorWindow.run( undo::doClick );
        EditorWindow.flush();
        assertFalse( window.html().contains( "font-weight:bold" ), window.html() );
        // With the single edit undone, nothing is left to undo.
        assertFalse( undo.isEnabled() );
        EditorWindow.run( redo::doClick );
        EditorWindow.flush();
        assertTrue( window.html().contains( "font-weight:bold" ), window.html() );
        // After redoing the single edit, nothing is left to redo.
        assertEquals( false, redo.isEnabled() );
    }
}
