/*
 * Requires the optional spell checker with its dictionary loaded, then shows a BaseEditor holding
 * one sentence with the misspelt word wrnog. One test toggles auto spell check and reads the
 * highlighter's ranges back as words. The other right-clicks the word, takes the first submenu of
 * the popup and clicks its wrong entry. Swing actions run inside invokeAndWait, and waitFor polls
 * a condition for at most ten seconds before asserting it.
 */
package com.inet.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.text.Document;
import javax.swing.text.Highlighter;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Tests the spell checking of the editor through the optional spell checker that SpellCheckerProxy loads: the marking
 * of misspelt words with auto spell check on, and the replacements offered in the context menu.
 */
public class SpellCheckTest {

    /**
     * There is exactly one misspelt word, so the first marking is a list of one.
     */
    private static final String TEXT = "This is a wrnog word";

    private BaseEditor editor;

    private JFrame frame;

    @BeforeEach
    public void setUp() throws Exception {
        // Fails at once when the spell checker cannot be loaded, instead of letting later checks
        // fail obscurely.
        assertTrue( SpellCheckerProxy.isSpellCheckerAvailable() );
        // Polling isDictionaryLoaded makes the tests start only once the dictionary is ready.
        waitFor( SpellCheckerProxy::isDictionaryLoaded );
        SwingUtilities.invokeAndWait( () -> {
            editor = new BaseEditor( true );
            frame = new JFrame();
            frame.add( editor );
            frame.setSize( 500, 300 );
            frame.setVisible( true );
            editor.setText( "<html><body><p>" + TEXT + "</p></body></html>", true );
        } );
        // The empty task that follows drains the steps the loader queued on the EDT.
        waitFor( () -> !editor.isLoading() );
        SwingUtilities.invokeAndWait( () -> {
        } );
    }

    @AfterEach
    public void tearDown() throws Exception {
        if( frame != null ) {
            SwingUtilities.invokeAndWait( () -> frame.dispose() );
        }
    }

    /**
     * Wait at most 10 seconds for the condition.
     */
    private static void waitFor( BooleanSupplier condition ) throws InterruptedException {
        // After the loop, the final assertion turns a timeout into a test failure.
        long end = System.currentTimeMillis() + 10000;
        while( !condition.getAsBoolean() && System.currentTimeMillis() < end ) {
            Thread.sleep( 10 );
        }
        assertTrue( condition.getAsBoolean() );
    }

    /**
     * @return the document text
     */
    private String docText() throws Exception {
        Document doc = editor.getEditor().getDocument();
        return doc.getText( 0, doc.getLength() );
    }

    /**
     * @return the marked words
     */
    private List<String> markedWords() throws Exception {
        List<String> words = new ArrayList<>();
        // Each highlight range is cut out of the current document text, so the list holds every
        // highlighter entry, in the order getHighlights returns them.
        for( Highlighter.Highlight highlight : editor.getEditor().getHighlighter().getHighlights() ) {
            words.add( docText().substring( highlight.getStartOffset(), highlight.getEndOffset() ) );
        }
        return words;
    }

    @Test
    public void autoSpellCheckMarksMisspeltWords() throws Exception {
        AtomicReference<List<String>> marked = new AtomicReference<>();
        SwingUtilities.invokeAndWait( () -> {
            // The marks are read in the same EDT task as the click, so marking must already be
            // done when the click returns.
            editor.getToolBarController().getAutoSpell().doClick();
            try {
                marked.set( markedWords() );
            } catch( Exception e ) {
                throw new IllegalStateException( e );
            }
        } );
        assertEquals( List.of( "wrnog" ), marked.get() );

        // a word typed later is checked after the change
        SwingUtilities.invokeAndWait( () -> {
            try {
                Document doc = editor.getEditor().getDocument();
                // speling goes before the space that starts word, giving This is a wrnog speling
                // word.
                doc.insertString( docText().indexOf( " word" ), " speling", null );
            } catch( Exception e ) {
                throw new IllegalStateException( e );
            }
        } );
        // The new word may be checked later, so the count is polled until two marks exist.
        waitFor( () -> {
            try {
                return markedWords().size() == 2;
            } catch( Exception e ) {
                return false;
            }
        } );
        assertTrue( markedWords().contains( "speling" ) );

        // Turning auto spell check off again must remove every mark.
        SwingUtilities.invokeAndWait( () -> editor.getToolBarController().getAutoSpell().doClick() );
        assertEquals( List.of(), markedWords() );
    }

    @Test
    public void checkerMenuReplacesMisspeltWord() throws Exception {
        JEditorPane text = editor.getEditor();
        AtomicReference<JPopupMenu> popup = new AtomicReference<>();
        SwingUtilities.invokeAndWait( () -> {
            try {
                // right click into the misspelt word
                int start = docText().indexOf( "wrnog" );
                // The two rectangles are at the word's start and after its fifth character (wrnog
                // has five). Their middle x and the line's middle y give a point inside the word.
                Rectangle r0 = text.modelToView( start );
                Rectangle r1 = text.modelToView( start + 5 );
                int x = (r0.x + r1.x) / 2;
                int y = r0.y + r0.height / 2;
                // A right-button press, flagged as popup trigger, is sent straight to the pane.
                text.dispatchEvent( new MouseEvent( text, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), InputEvent.BUTTON3_DOWN_MASK,
                                                    x, y, 1, true, MouseEvent.BUTTON3 ) );
            } catch( Exception e ) {
                throw new IllegalStateException( e );
            }
            // The popup is looked up in the same task, right after the press.
            popup.set( findPopup( text ) );
        } );
        assertNotNull( popup.get() );
        AtomicReference<JMenuItem> replacement = new AtomicReference<>();
        SwingUtilities.invokeAndWait( () -> {
            // The checker submenu is taken as the first component of the popup. Selecting the path
            // of popup, then submenu, acts as a user moving onto the submenu.
            JMenu checkerMenu = (JMenu)popup.get().getComponent( 0 );
            MenuSelectionManager.defaultManager().setSelectedPath( new MenuElement[] { popup.get(), checkerMenu } );
            for( Component item : checkerMenu.getMenuComponents() ) {
                // If several items read wrong, the last one is kept.
                if( item instanceof JMenuItem && "wrong".equals( ((JMenuItem)item).getText() ) ) {
                    replacement.set( (JMenuItem)item );
                }
            }
        } );
        assertNotNull( replacement.get() );
        SwingUtilities.invokeAndWait( () -> replacement.get().doClick() );
        // Clicking the suggestion replaces wrnog in the document.
        assertEquals( "This is a wrong word", docText().trim() );
    }

    /**
     * @return the showing popup menu that the text component opened
     */
    private static JPopupMenu findPopup( Component invoker ) {
        for( Window window : Window.getWindows() ) {
            JPopupMenu popup = findPopup( window, invoker );
            if( popup != null ) {
                return popup;
            }
        }
        return null;
    }

    private static JPopupMenu findPopup( Container container, Component invoker ) {
        for( Component child : container.getComponents() ) {
            // A popup counts only if it is showing and was opened for the given component. Walking
            // every window covers popups inside a frame's layers as well as popups in their own
            // windows.
            if( child instanceof JPopupMenu && child.isShowing() && ((JPopupMenu)child).getInvoker() == invoker ) {
                return (JPopupMenu)child;
            }
            if( child instanceof Container ) {
                JPopupMenu popup = findPopup( (Container)child, invoker );
                if( popup != null ) {
                    return popup;
                }
            }
        }
        return null;
    }
}
