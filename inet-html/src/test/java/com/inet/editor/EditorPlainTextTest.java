/*
 * Builds a BaseEditor in a visible frame on the EDT, loads HTML, and waits until the editor no
 * longer reports loading before each check. One test toggles the format button twice and checks
 * the text, the changed flag, the button label and the bold button after each switch. The other
 * test puts a content with both an HTML and a string flavor on the system clipboard and sends the
 * paste-as-plain-text key. The frame field lets the after-each hook dispose the frame.
 */
package com.inet.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.inet.html.InetHtmlEditorKit;

/**
 * Tests the editor's switch between HTML and plain text (the toolbar's format button) and pasting HTML as plain text
 * (Ctrl+Shift+V).
 */
public class EditorPlainTextTest {

    private BaseEditor editor;

    private JFrame frame;

    @AfterEach
    public void tearDown() throws Exception {
        // This stays null when createEditor failed before the frame was made.
        if( frame != null ) {
            SwingUtilities.invokeAndWait( () -> frame.dispose() );
        }
    }

    /**
     * Create the editor in a frame on the EDT and load the HTML.
     */
    private void createEditor( String html ) throws Exception {
        SwingUtilities.invokeAndWait( () -> {
            editor = new BaseEditor( true );
            // key events reach only a showing component
            frame = new JFrame();
            frame.add( editor );
            frame.setSize( 500, 300 );
            frame.setVisible( true );
            editor.setText( html, true );
        } );
        waitLoaded();
    }

    /**
     * Wait bounded until the last setText is applied and its steps on the EDT are done.
     */
    private void waitLoaded() throws Exception {
        // The bound is ten seconds: the loop stops at the deadline even if loading goes on, and
        // the final assertion then fails instead of hanging.
        long end = System.currentTimeMillis() + 10000;
        while( editor.isLoading() && System.currentTimeMillis() < end ) {
            Thread.sleep( 10 );
        }
        // The empty task runs after every event queued before it, so steps the loader posted to
        // the EDT have finished.
        SwingUtilities.invokeAndWait( () -> {
        } );
        assertFalse( editor.isLoading() );
    }

    @Test
    public void switchHtmlAndPlainText() throws Exception {
        createEditor( "<html><body><p>Hello <b>World</b></p></body></html>" );
        assertTrue( editor.isHtml() );
        assertFalse( editor.isChanged() );

        // The first click switches to plain text: the markup goes, the bold word becomes plain,
        // and a newline ends the paragraph.
        SwingUtilities.invokeAndWait( () -> editor.getToolBarController().getHtmlFormat().doClick() );
        waitLoaded();
        assertFalse( editor.isHtml() );
        assertEquals( "Hello World\n", editor.getText() );
        // The switch counts as a change, unlike setText. The button now offers the way back, so
        // its label is HtmlText, and bold is disabled.
        assertTrue( editor.isChanged() );
        assertEquals( HtmlEditorUtils.getTranslation( "HtmlText" ), editor.getToolBarController().getHtmlFormat().getText() );
        assertFalse( editor.getToolBarController().getBold().isEnabled() );

        SwingUtilities.invokeAndWait( () -> editor.getToolBarController().getHtmlFormat().doClick() );
        waitLoaded();
        assertTrue( editor.isHtml() );
        String html = editor.getText();
        // Switching back wraps the plain line in a paragraph; the former bold markup is not
        // restored.
        assertTrue( html.contains( "<p>Hello World</p>" ), html );
        assertEquals( HtmlEditorUtils.getTranslation( "PlainText" ), editor.getToolBarController().getHtmlFormat().getText() );
        assertTrue( editor.getToolBarController().getBold().isEnabled() );
    }

    @Test
    public void pasteHtmlAsPlainText() throws Exception {
        createEditor( "<html><body><p>Start</p></body></html>" );
        // The clip offers both flavors; the HTML flavor carries bold markup that must not reach
        // the document.
        DataFlavor htmlFlavor = new DataFlavor( "text/html;class=java.lang.String" );
        Transferable clip = new Transferable() {
            @Override
            public DataFlavor[] getTransferDataFlavors() {
                return new DataFlavor[] { htmlFlavor, DataFlavor.stringFlavor };
            }

            @Override
            public boolean isDataFlavorSupported( DataFlavor flavor ) {
                return htmlFlavor.equals( flavor ) || DataFlavor.stringFlavor.equals( flavor );
            }

            @Override
            public Object getTransferData( DataFlavor flavor ) throws UnsupportedFlavorException {
                if( htmlFlavor.equals( flavor ) ) {
                    return "<b>Bold</b> text";
                }
                if( DataFlavor.stringFlavor.equals( flavor ) ) {
                    return "Bold text";
                }
                // Any other flavor is refused, as the Transferable contract requires.
                throw new UnsupportedFlavorException( flavor );
            }
        };
        AtomicReference<String> html = new AtomicReference<>();
        SwingUtilities.invokeAndWait( () -> {
            // Setting the clipboard, placing the caret, sending the key and reading the text all
            // happen in one EDT task, so the text is read right after the key.
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents( clip, null );
            JEditorPane text = editor.getEditor();
            text.setCaretPosition( docOffsetAfter( text, "Start" ) );
            // Only KEY_PRESSED is sent, with the shortcut mask plus Shift on V.
            text.dispatchEvent( new KeyEvent( text, KeyEvent.KEY_PRESSED, System.currentTimeMillis(),
                                              InetHtmlEditorKit.SHORTCUT_KEY_MASK | InputEvent.SHIFT_MASK, KeyEvent.VK_V,
                                              KeyEvent.CHAR_UNDEFINED ) );
            html.set( editor.getText() );
        } );
        // Converted back to text, the result is Start followed directly by the pasted text,
        // because the caret sat right after Start.
        assertEquals( "StartBold text\n", HtmlConverter.html2text( html.get() ), html.get() );
        // Neither a b tag nor a bold style may appear in the HTML.
        assertFalse( html.get().contains( "<b>" ) || html.get().contains( "bold" ), html.get() );
    }

    /**
     * @return the document offset right after the first occurrence of the word
     */
    private static int docOffsetAfter( JEditorPane text, String word ) {
        try {
            String content = text.getDocument().getText( 0, text.getDocument().getLength() );
            // With content Start, indexOf returns 0 and the offset is 0 + 5 = 5.
            return content.indexOf( word ) + word.length();
        } catch( Exception e ) {
            // The checked exception from getText is wrapped so the helper fits inside a Runnable.
            throw new IllegalStateException( e );
        }
    }
}
