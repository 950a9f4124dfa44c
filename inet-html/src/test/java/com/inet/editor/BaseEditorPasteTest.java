/*
 * Puts HTML, plain text, an image and files into a BaseEditor the ways a user does, then checks
 * the document's text and HTML. Several tests go through paste(), which builds a TransferSupport
 * for the text pane and calls the pane's InetHtmlTransferHandler directly, with Transferables
 * built by transferable() and files(). key() instead posts real key events for the copy and paste
 * shortcuts. dropFile calls the pane's DropTarget with hand-made drag and drop events, and
 * dragMovesText moves the real pointer with a Robot. The results are read through plain() and
 * content(), which trim the document text, or through w.html().
 */
package com.inet.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.EventQueue;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.text.Document;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.inet.html.InetHtmlTransferHandler;

/**
 * Pastes and drops HTML, plain text, an image and files into a BaseEditor through the pane's InetHtmlTransferHandler
 * as a paste (Ctrl+V) or a drop does, and checks the document afterwards.
 */
public class BaseEditorPasteTest {

    /**
     * The platform's menu shortcut modifier (Ctrl or Command) in its extended mask form, so key()
     * sends the same keystrokes the editor has bound for copy and paste.
     */
    private static final int SHORTCUT = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();

    /**
     * A single paragraph; paste() with "two" puts the caret in front of that word, so inserted
     * content lands between "one " and "two".
     */
    private static final String HTML = "<html><body><p>one two</p></body></html>";

    /**
     * JUnit creates a new temporary directory for each test and deletes it afterwards; the files
     * to paste are written there.
     */
    @TempDir
    Path dir;

    @Test
    public void pasteHtml() throws Exception {
        try( EditorWindow w = EditorWindow.open( HTML ) ) {
            // The transferable offers HTML first and a plain string second; the b tag in the
            // result shows that the HTML flavour was used.
            assertTrue( paste( w, "two", transferable( "text/html;class=java.lang.String", "<b>bold</b> ", DataFlavor.stringFlavor, "bold " ) ) );
            // plain() reads text only, so "bold " inserted in front of "two" gives "one bold two".
            assertEquals( "one bold two", plain( w ) );
            assertTrue( w.html().contains( "<b>bold</b>" ), w.html() );
        }
    }

    @Test
    public void pastePlainText() throws Exception {
        try( EditorWindow w = EditorWindow.open( HTML ) ) {
            // Characters that are special in HTML must stay literal text: they read back unchanged
            // from the document and are escaped as entities in the written HTML.
            assertTrue( paste( w, "two", new StringSelection( "a<b> & c " ) ) );
            assertEquals( "one a<b> & c two", plain( w ) );
            assertTrue( w.html().contains( "a&lt;b&gt; &amp; c" ), w.html() );
        }
    }

    @Test
    public void pasteImage() throws Exception {
        try( EditorWindow w = EditorWindow.open( HTML ) ) {
            BufferedImage image = new BufferedImage( 7, 5, BufferedImage.TYPE_INT_RGB );
            // A 7 by 5 image is inserted as an img whose width and height are its pixel size.
            assertTrue( paste( w, "two", transferable( DataFlavor.imageFlavor, image ) ) );
            assertTrue( w.html().matches( "(?s).*one <img width=\"7\" height=\"5\"[^>]*>two.*" ), w.html() );

            // the selected image alone is copied as an image and pasted again
            int at = EditorWindow.call( () -> w.offsetOf( "two" ) - 1 );
            EditorWindow.run( () -> w.text().select( at, at + 1 ) );
            // Copy and paste go through real key events here, so the key bindings and the system
            // clipboard take part, not only the handler.
            key( w, KeyEvent.VK_C, SHORTCUT );
            EditorWindow.run( () -> w.text().setCaretPosition( 0 ) );
            key( w, KeyEvent.VK_V, SHORTCUT );
            // The copied image lands at offset 0, in front of "one", while the first image stays
            // where it was.
            assertTrue( w.html().matches( "(?s).*<p><img width=\"7\" height=\"5\"[^>]*>one <img[^>]*>two.*" ), w.html() );
        }
    }

    @Test
    public void pasteFiles() throws Exception {
        // The text contains non-ASCII letters, and Files.writeString stores them as UTF-8, so the
        // check below shows that the file's content is read back intact.
        Path text = Files.writeString( dir.resolve( "notes.txt" ), "from a file, grüße" );
        Path html = Files.writeString( dir.resolve( "page.html" ), "<html><body><i>italic</i></body></html>" );
        Path png = dir.resolve( "pic.png" );
        ImageIO.write( new BufferedImage( 4, 3, BufferedImage.TYPE_INT_RGB ), "png", png.toFile() );
        try( EditorWindow w = EditorWindow.open( HTML ) ) {
            assertTrue( paste( w, "two", files( text ) ) );
            assertTrue( plain( w ).contains( "from a file, grüße" ), plain( w ) );
            EditorWindow.run( () -> w.text().setCaretPosition( 0 ) );
            // A null word leaves the caret where setCaretPosition(0) put it.
            assertTrue( paste( w, null, files( html ) ) );
            assertTrue( w.html().contains( "<i>italic</i>" ), w.html() );
            EditorWindow.run( () -> w.text().setCaretPosition( 0 ) );
            assertTrue( paste( w, null, files( png ) ) );
            // The inserted image file shows up in the HTML through its name, pic.png.
            assertTrue( w.html().contains( "pic.png" ), w.html() );

            // files the editor cannot insert are pasted as their names, one a line
            Path bin1 = Files.writeString( dir.resolve( "a.bin" ), "x" );
            Path bin2 = Files.writeString( dir.resolve( "b.bin" ), "x" );
            assertTrue( paste( w, "two", files( bin1, bin2 ) ) );
            // The two names are separated by one br, and the last runs straight into "two" with no
            // break after it.
            assertTrue( w.html().contains( "a.bin<br>b.bintwo" ), w.html() );
        }
    }

    /**
     * Files pasted over a selection: the first replaces the selection, the next follows it.
     */
    @Test
    public void pasteFilesOverSelection() throws Exception {
        Path bin1 = Files.writeString( dir.resolve( "a.bin" ), "x" );
        Path bin2 = Files.writeString( dir.resolve( "b.bin" ), "x" );
        try( EditorWindow w = EditorWindow.open( HTML ) ) {
            w.select( "two" );
            assertTrue( paste( w, null, files( bin1, bin2 ) ) );
            // "two" was selected, so it is gone, and the names take its place as the rest of the
            // paragraph after "one ".
            assertTrue( w.html().contains( "one a.bin<br>b.bin</p>" ), w.html() );
        }
    }

    /**
     * Drops a file on the text as a URI list, as Linux desktops send it: the drop puts the caret where the mouse is and
     * inserts the file content there.
     */
    @Test
    public void dropFile() throws Exception {
        Path text = Files.writeString( dir.resolve( "dropped.txt" ), "dropped" );
        try( EditorWindow w = EditorWindow.open( HTML ) ) {
            // A one-element array lets the drop event's dropComplete pass its result out of the
            // EDT action.
            boolean[] complete = new boolean[1];
            EditorWindow.run( () -> {
                try {
                    // The point is moved 1 right and 2 down from the start of "two", so it falls
                    // inside that character's box and not on its edge.
                    Point p = w.text().modelToView( w.offsetOf( "two" ) ).getLocation();
                    p.translate( 1, 2 );
                    DropTarget target = w.text().getDropTarget();
                    // Each line of a text/uri-list ends in CRLF.
                    Transferable files = transferable( "text/uri-list;class=java.lang.String", text.toUri() + "\r\n" );
                    // These event subclasses return the test's transferable instead of data from a
                    // native drag session; acceptDrag and rejectDrag do nothing because there is
                    // no native drag to answer.
                    target.dragEnter( new DropTargetDragEvent( target.getDropTargetContext(), p, DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY_OR_MOVE ) {
                        @Override
                        public Transferable getTransferable() {
                            return files;
                        }

                        @Override
                        public DataFlavor[] getCurrentDataFlavors() {
                            return files.getTransferDataFlavors();
                        }

                        @Override
                        public void acceptDrag( int dragOperation ) {
                        }

                        @Override
                        public void rejectDrag() {
                        }
                    } );
                    // The same point and actions as dragEnter; dropComplete records whether the
                    // handler reported success, which is asserted below.
                    target.drop( new DropTargetDropEvent( target.getDropTargetContext(), p, DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY_OR_MOVE ) {
                        @Override
                        public Transferable getTransferable() {
                            return files;
                        }

                        @Override
                        public DataFlavor[] getCurrentDataFlavors() {
                            return files.getTransferDataFlavors();
                        }

                        @Override
                        public void dropComplete( boolean success ) {
                            complete[0] = success;
                        }
                    } );
                } catch( Exception e ) {
                    throw new RuntimeException( e );
                }
            } );
            assertTrue( complete[0] );
            // The dropped text becomes a line of its own between "one" and "two", which the
            // newlines in the document text show.
            assertEquals( "one\ndropped\ntwo", plain( w ) );
        }
    }

    /**
     * Drags the selected word with the mouse behind a later word and then before an earlier one: the drop inserts it
     * there and the move removes it from where it was.
     */
    @Test
    public void dragMovesText() throws Exception {
        try( EditorWindow w = EditorWindow.open( "<html><body><p>alpha beta gamma delta</p></body></html>" ) ) {
            drag( w, "beta", "delta" );
            // the spaces around the word stay where they were
            EditorWindow.waitFor( () -> "alpha  gamma betadelta".equals( content( w ) ) );
            drag( w, "gamma", "alpha" );
            // Worked result: from "alpha  gamma betadelta", gamma moves in front of alpha and its
            // spaces stay, so three spaces now stand between alpha and beta.
            EditorWindow.waitFor( () -> "gammaalpha   betadelta".equals( content( w ) ) );
        }
    }

    /**
     * Selects the word, presses the mouse two characters inside it so the press lands on the
     * selection, then moves in 20 steps to the start of before and releases there. Both screen
     * points are computed in one EditorWindow.call.
     */
    private static void drag( EditorWindow w, String word, String before ) throws Exception {
        w.select( word );
        Point[] points = EditorWindow.call( () -> new Point[] { onScreen( w, w.offsetOf( word ) + 2 ), onScreen( w, w.offsetOf( before ) ) } );
        // A Robot moves the real pointer, so this test needs the window shown on a real screen.
        Robot robot = new Robot();
        robot.setAutoDelay( 20 );
        robot.mouseMove( points[0].x, points[0].y );
        robot.mousePress( InputEvent.BUTTON1_DOWN_MASK );
        for( int i = 1; i <= 20; i++ ) {
            // Step i puts the pointer i/20 of the way along in integer arithmetic; for example,
            // from x=10 to x=110, step 5 is at 10 + 100*5/20 = 35.
            robot.mouseMove( points[0].x + ( points[1].x - points[0].x ) * i / 20, points[0].y + ( points[1].y - points[0].y ) * i / 20 );
        }
        robot.mouseRelease( InputEvent.BUTTON1_DOWN_MASK );
        // waitForIdle lets the event queue process the release before the caller checks the text.
        robot.waitForIdle();
    }

    /**
     * Turns a document offset into a screen point at the left edge of that character and half way
     * down its line, for the Robot to use.
     */
    private static Point onScreen( EditorWindow w, int offset ) throws Exception {
        Rectangle r = w.text().modelToView( offset );
        Point p = new Point( r.x, r.y + r.height / 2 );
        SwingUtilities.convertPointToScreen( p, w.text() );
        return p;
    }

    /**
     * Ctrl+Shift+C copies the selection as plain text only; Ctrl+Shift+V pastes copied HTML as plain text.
     */
    @Test
    public void plainCopyAndPaste() throws Exception {
        try( EditorWindow w = EditorWindow.open( "<html><body><p>one <b>bold</b> two</p></body></html>" ) ) {
            Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
            w.select( "bold" );
            key( w, KeyEvent.VK_C, SHORTCUT | InputEvent.SHIFT_DOWN_MASK );
            Transferable copied = clipboard.getContents( null );
            // The Shift copy puts only the plain string on the clipboard; the next line checks
            // that the HTML flavour is absent.
            assertEquals( "bold", copied.getTransferData( new DataFlavor( "text/plain;class=java.lang.String" ) ) );
            assertFalse( copied.isDataFlavorSupported( new DataFlavor( "text/html;class=java.lang.String" ) ) );

            // A normal copy of the same selection offers HTML, which the Shift paste below must
            // reduce to text.
            key( w, KeyEvent.VK_C, SHORTCUT );
            assertTrue( clipboard.getContents( null ).isDataFlavorSupported( new DataFlavor( "text/html;class=java.lang.String" ) ) );
            EditorWindow.run( () -> w.text().setCaretPosition( w.offsetOf( "two" ) ) );
            key( w, KeyEvent.VK_V, SHORTCUT | InputEvent.SHIFT_DOWN_MASK );
            // "bold" is pasted right before "two" with no space, giving "one bold boldtwo".
            assertEquals( "one bold boldtwo", plain( w ) );
            // Splitting on <b> gives one part more than there are tags, as text follows the last
            // tag; a count of 1 means the pasted copy has no bold.
            assertEquals( 1, w.html().split( "<b>" ).length - 1, w.html() );

            // without Shift the same clipboard content is pasted with its format
            key( w, KeyEvent.VK_V, SHORTCUT );
            // The same clipboard content now brings its b tag along, so the count rises to 2.
            assertEquals( 2, w.html().split( "<b>" ).length - 1, w.html() );
        }
    }

    /**
     * A custom PasteFileHandler set on the editor gets the pasted files; the files it takes are not inserted, the others
     * are, except in a read-only editor.
     */
    @Test
    public void customPasteHandler() throws Exception {
        Path text = Files.writeString( dir.resolve( "handled.txt" ), "not inserted" );
        List<File> handled = new ArrayList<>();
        // An array so that the handler lambda reads the current choice, which the test changes
        // between pastes.
        boolean[] take = { true };
        try( EditorWindow w = EditorWindow.open( HTML ) ) {
            // The handler checks that it is given the pane's own document, records each file and
            // returns take[0]; true means it has taken the file.
            EditorWindow.run( () -> w.editor.setCustomPasteHandler( ( file, doc ) -> {
                assertEquals( w.text().getDocument(), doc );
                handled.add( file );
                return take[0];
            } ) );
            assertTrue( paste( w, "two", files( text ) ) );
            assertEquals( List.of( text.toFile() ), handled );
            // The taken file leaves the text as it was.
            assertEquals( "one two", plain( w ) );

            // a file the handler leaves is inserted by the editor
            take[0] = false;
            assertTrue( paste( w, "two", files( text ) ) );
            // The handler is asked again and refuses this time, so the editor inserts the file's
            // content itself.
            assertEquals( 2, handled.size() );
            assertTrue( plain( w ).contains( "not inserted" ), plain( w ) );

            // a read-only editor takes files only for the handler
            EditorWindow.run( () -> w.editor.setEditable( false ) );
            String before = plain( w );
            // Read-only with the handler refusing: the paste is not accepted, but the handler
            // still saw the file, which makes three calls so far.
            assertFalse( paste( w, null, files( text ) ) );
            take[0] = true;
            assertTrue( paste( w, null, files( text ) ) );
            // The fourth call is the accepted read-only paste; the text is still unchanged because
            // the handler took the file.
            assertEquals( 4, handled.size() );
            assertEquals( before, plain( w ) );
            // Plain text has no handler to take it, so the read-only editor refuses it.
            assertFalse( paste( w, null, new StringSelection( "text" ) ) );
        }
    }

    /**
     * Posts the key to the focused editor through the event queue, as the keyboard does.
     */
    static void key( EditorWindow w, int keyCode, int modifiers ) throws Exception {
        // The pane is focused first, and the test waits until it owns the focus, so the shortcut
        // reaches it as it would from the keyboard.
        EditorWindow.run( () -> w.text().requestFocusInWindow() );
        EditorWindow.waitFor( () -> w.text().isFocusOwner() );
        EventQueue queue = Toolkit.getDefaultToolkit().getSystemEventQueue();
        long when = System.currentTimeMillis();
        // Press and release are posted with CHAR_UNDEFINED because a shortcut types no character;
        // flush then lets the queue deliver both before the method returns.
        queue.postEvent( new KeyEvent( w.text(), KeyEvent.KEY_PRESSED, when, modifiers, keyCode, KeyEvent.CHAR_UNDEFINED ) );
        queue.postEvent( new KeyEvent( w.text(), KeyEvent.KEY_RELEASED, when, modifiers, keyCode, KeyEvent.CHAR_UNDEFINED ) );
        EditorWindow.flush();
    }

    /**
     * Pastes through the pane's transfer handler as Ctrl+V does: with the selection as the place to insert.
     */
    static boolean paste( EditorWindow w, String before, Transferable data ) throws Exception {
        // Caret placement, handler lookup and import all run inside one EditorWindow.call.
        boolean done = EditorWindow.call( () -> {
            if( before != null ) {
                // With a word given, the caret moves in front of it; with null the current caret
                // or selection is kept, and the paste inserts there.
                w.text().setCaretPosition( w.offsetOf( before ) );
            }
            TransferHandler handler = w.text().getTransferHandler();
            // Fails at once, naming the handler found, if the pane's handler is not an
            // InetHtmlTransferHandler.
            assertTrue( handler instanceof InetHtmlTransferHandler, String.valueOf( handler ) );
            TransferHandler.TransferSupport support = new TransferHandler.TransferSupport( w.text(), data );
            // canImport is asked first, as Swing does; importData runs only if it agrees, and the
            // result is false when either one refuses.
            return handler.canImport( support ) && handler.importData( support );
        } );
        EditorWindow.flush();
        return done;
    }

    static String plain( EditorWindow w ) throws Exception {
        return EditorWindow.call( () -> content( w ) );
    }

    /**
     * @return the text of the document, called on the EDT
     */
    static String content( EditorWindow w ) throws Exception {
        Document doc = w.text().getDocument();
        // trim removes whitespace and line ends at both ends, so the checks compare only the
        // words.
        return doc.getText( 0, doc.getLength() ).trim();
    }

    /**
     * Wraps the paths as a list of File in the Java file list flavour, the form files copied from
     * the desktop take.
     */
    static Transferable files( Path... paths ) throws ClassNotFoundException {
        List<File> list = new ArrayList<>();
        for( Path p : paths ) {
            list.add( p.toFile() );
        }
        return transferable( DataFlavor.javaFileListFlavor, list );
    }

    /**
     * @param flavorsAndData each flavor, as a DataFlavor or a MIME type, followed by its data
     * @return a transferable with these flavors in this order
     */
    static Transferable transferable( Object... flavorsAndData ) throws ClassNotFoundException {
        // A LinkedHashMap keeps the insertion order, so the flavour given first is also reported
        // first.
        Map<DataFlavor, Object> byFlavor = new LinkedHashMap<>();
        // Arguments are read in pairs, flavour at the even index and its data at the next one; a
        // String flavour such as text/html;class=java.lang.String is turned into a DataFlavor from
        // its MIME type.
        for( int i = 0; i < flavorsAndData.length; i += 2 ) {
            Object flavor = flavorsAndData[i];
            byFlavor.put( flavor instanceof DataFlavor ? (DataFlavor)flavor : new DataFlavor( (String)flavor ), flavorsAndData[i + 1] );
        }
        return new Transferable() {
            @Override
            public DataFlavor[] getTransferDataFlavors() {
                return byFlavor.keySet().toArray( new DataFlavor[0] );
            }

            @Override
            public boolean isDataFlavorSupported( DataFlavor flavor ) {
                return byFlavor.containsKey( flavor );
            }

            @Override
            public Object getTransferData( DataFlavor flavor ) throws UnsupportedFlavorException {
                // A flavour that was not given raises UnsupportedFlavorException instead of
                // returning null.
                if( !byFlavor.containsKey( flavor ) ) {
                    throw new UnsupportedFlavorException( flavor );
                }
                return byFlavor.get( flavor );
            }
        };
    }
}
