package com.inet.editor;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.JFrame;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * Test support: a BaseEditor in a shown JFrame as the example start builds it, with helpers to run code on the EDT,
 * find toolbar components by name, press keys in the text pane and wait for windows that the editor opens.
 */
public final class EditorWindow implements AutoCloseable {

    private static final long TIMEOUT = 10000;

    final BaseEditor editor;

    final JFrame frame;

    private EditorWindow( BaseEditor editor, JFrame frame ) {
        this.editor = editor;
        this.frame = frame;
    }

    /**
     * Opens a frame with a new editor and loads the HTML into it through setText, as the example start does.
     * @param html the HTML
     * @return the window
     */
    static EditorWindow open( String html ) throws Exception {
        EditorWindow window = call( () -> {
            BaseEditor editor = new BaseEditor( true );
            JFrame frame = new JFrame( "BaseEditor" );
            frame.setDefaultCloseOperation( JFrame.DISPOSE_ON_CLOSE );
            frame.add( editor );
            frame.setSize( 800, 600 );
            frame.setVisible( true );
            return new EditorWindow( editor, frame );
        } );
        // Loading waits by polling, so it runs outside the EDT task that built the frame.
        window.load( html );
        return window;
    }

    /**
     * Sets the text as HTML and waits until the editor has applied it.
     * @param html the HTML
     */
    void load( String html ) throws Exception {
        run( () -> editor.setText( html, true ) );
        // This is polled from the test thread; waiting on the EDT would block the loader steps
        // that clear the flag.
        waitFor( () -> !editor.isLoading() );
        flush();
    }

    /**
     * Runs the code on the EDT and waits for it.
     * @param code the code
     */
    static void run( Runnable code ) throws Exception {
        call( () -> {
            code.run();
            return null;
        } );
    }

    /**
     * Runs the code on the EDT and returns its result.
     * @param code the code
     * @return the result
     */
    public static <T> T call( Callable<T> code ) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> error = new AtomicReference<>();
        // Exceptions are caught on the EDT and rethrown here unwrapped. An Error, such as a failed
        // assertion, still arrives wrapped in InvocationTargetException by invokeAndWait.
        SwingUtilities.invokeAndWait( () -> {
            try {
                result.set( code.call() );
            } catch( Exception e ) {
                error.set( e );
            }
        } );
        if( error.get() != null ) {
            throw error.get();
        }
        // This is null for code that returns null, as run does.
        return result.get();
    }

    /**
     * Lets the events queued on the EDT (invokeLater from caret listeners, loader steps) run.
     */
    static void flush() throws Exception {
        // Each invokeAndWait runs everything queued before it. Three rounds also cover tasks that
        // queue further tasks, up to two levels deep.
        for( int i = 0; i < 3; i++ ) {
            SwingUtilities.invokeAndWait( () -> {
            } );
        }
    }

    /**
     * Waits until the condition, checked on the EDT, holds.
     * @param condition the condition
     */
    static void waitFor( Callable<Boolean> condition ) throws Exception {
        long end = System.currentTimeMillis() + TIMEOUT;
        // Each check runs on the EDT. A check that fails after the 10 s deadline throws.
        while( !call( condition ) ) {
            if( System.currentTimeMillis() > end ) {
                throw new AssertionError( "timeout" );
            }
            Thread.sleep( 10 );
        }
    }

    /**
     * Waits for a showing window that matches.
     * @param test the test
     * @return the window
     */
    static <W extends Window> W waitForWindow( Class<W> type, Predicate<W> test ) throws Exception {
        AtomicReference<W> found = new AtomicReference<>();
        waitFor( () -> {
            for( Window w : Window.getWindows() ) {
                // isShowing skips hidden and disposed windows, which getWindows still returns.
                if( type.isInstance( w ) && w.isShowing() && test.test( type.cast( w ) ) ) {
                    found.set( type.cast( w ) );
                    return true;
                }
            }
            return false;
        } );
        return found.get();
    }

    /**
     * Finds a component by type and a condition in the container tree.
     * @param root the root
     * @param type the type
     * @param test the condition
     * @return the first match or null
     */
    static <C extends Component> C find( Container root, Class<C> type, Predicate<C> test ) {
        // The search is depth first in child order, so a match in an earlier child's subtree wins
        // over a later sibling. The root itself is never tested.
        for( Component c : root.getComponents() ) {
            if( type.isInstance( c ) && test.test( type.cast( c ) ) ) {
                return type.cast( c );
            }
            if( c instanceof Container ) {
                C found = find( (Container)c, type, test );
                if( found != null ) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * @param name a name of BaseEditorToolBar.DEFAULT_COMPONENTS
     * @return the toolbar component of that name
     */
    <C extends Component> C tool( BaseEditorToolBar.DEFAULT_COMPONENTS name, Class<C> type ) {
        // Toolbar components are matched by a component name equal to the enum constant's name.
        C c = find( editor.getToolbar(), type, t -> name.name().equals( t.getName() ) );
        if( c == null ) {
            throw new AssertionError( "no toolbar component " + name );
        }
        return c;
    }

    /**
     * @return the text pane of the editor
     */
    JTextComponent text() {
        return editor.getEditor();
    }

    /**
     * Presses and releases the key in the text pane as the keyboard does.
     * @param key the key
     */
    void press( KeyStroke key ) throws Exception {
        run( () -> {
            JTextComponent text = text();
            long when = System.currentTimeMillis();
            text.dispatchEvent( new KeyEvent( text, KeyEvent.KEY_PRESSED, when, key.getModifiers(), key.getKeyCode(), KeyEvent.CHAR_UNDEFINED ) );
            // Press and release share one time stamp. No KEY_TYPED is sent, so these keys never
            // insert a character.
            text.dispatchEvent( new KeyEvent( text, KeyEvent.KEY_RELEASED, when, key.getModifiers(), key.getKeyCode(), KeyEvent.CHAR_UNDEFINED ) );
        } );
        flush();
    }

    /**
     * Presses the key in the text pane later on the EDT, for keys that open a modal dialog.
     * @param key the key
     */
    void pressLater( KeyStroke key ) {
        // This uses invokeLater because a modal dialog blocks the dispatching task until it
        // closes, so run would never return. No release is sent and nothing is flushed.
        SwingUtilities.invokeLater( () -> {
            JTextComponent text = text();
            text.dispatchEvent( new KeyEvent( text, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), key.getModifiers(), key.getKeyCode(), KeyEvent.CHAR_UNDEFINED ) );
        } );
    }

    /**
     * Types the characters into the text pane.
     * @param chars the characters
     */
    void type( String chars ) throws Exception {
        run( () -> {
            JTextComponent text = text();
            for( char c : chars.toCharArray() ) {
                // The KEY_TYPED carries the character, and the pane inserts it at the caret.
                text.dispatchEvent( new KeyEvent( text, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, c ) );
            }
        } );
        flush();
    }

    /**
     * Selects the first occurrence of the word in the document.
     * @param word the word
     */
    void select( String word ) throws Exception {
        run( () -> {
            int start = offsetOf( word );
            text().select( start, start + word.length() );
        } );
        flush();
    }

    /**
     * Puts the caret into the word, after its first character.
     * @param word the word
     */
    void caretInto( String word ) throws Exception {
        // Plus one puts the caret after the word's first character.
        run( () -> text().setCaretPosition( offsetOf( word ) + 1 ) );
        flush();
    }

    /**
     * @param word a word of the document
     * @return its offset in the document
     */
    int offsetOf( String word ) {
        try {
            String content = text().getDocument().getText( 0, text().getDocument().getLength() );
            // Offsets index the document's plain text, so a word is found when its characters are
            // adjacent there, whatever markup surrounds them.
            int index = content.indexOf( word );
            if( index < 0 ) {
                throw new AssertionError( word + " not in " + content );
            }
            return index;
        } catch( javax.swing.text.BadLocationException e ) {
            throw new AssertionError( e );
        }
    }

    /**
     * @return the editor's HTML
     */
    String html() throws Exception {
        return call( editor::getText );
    }

    @Override
    public void close() throws Exception {
        // Every window of the JVM is disposed, including dialogs the editor opened, so none stays
        // showing for the next test.
        run( () -> {
            for( Window w : Window.getWindows() ) {
                w.dispose();
            }
        } );
    }
}
