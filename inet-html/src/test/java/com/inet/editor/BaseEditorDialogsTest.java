/*
 * Drives the image and source dialogs of a BaseEditor through real Swing components and checks the
 * HTML it produces. Each test opens an EditorWindow and starts an action with a queued toolbar
 * click or a pressed key. It then waits for the dialog, works it, waits for it to close and
 * flushes before reading the HTML. The window is held in a field so that close can shut it after
 * every test, including one whose assertion failed.
 */
package com.inet.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.inet.editor.BaseEditorToolBar.DEFAULT_COMPONENTS;
import com.inet.html.InetHtmlEditorKit;

/**
 * The dialogs of a BaseEditor: inserting an image chosen in the file chooser of AddImageAction, and viewing and
 * editing the HTML source in the SourceCodeDialog of SourceCodeAction.
 */
public class BaseEditorDialogsTest {

    /**
     * JUnit gives each test a new temporary directory, and the image file is written into it.
     */
    @TempDir
    Path dir;

    private EditorWindow window;

    @AfterEach
    void close() throws Exception {
        // Null when EditorWindow.open threw or never ran, so there is nothing to close.
        if( window != null ) {
            window.close();
        }
    }

    @Test
    void addImageFromFile() throws Exception {
        File file = dir.resolve( "dot.png" ).toFile();
        // The image is 7 by 5 pixels, so the inserted img tag must carry width 7 and height 5.
        BufferedImage image = new BufferedImage( 7, 5, BufferedImage.TYPE_INT_RGB );
        image.setRGB( 0, 0, Color.RED.getRGB() );
        ImageIO.write( image, "png", file );

        window = EditorWindow.open( "<p>Hello world</p>" );
        EditorWindow.run( () -> window.text().setCaretPosition( window.offsetOf( "world" ) ) );
        // invokeLater queues the click and returns at once, so this thread is free to wait for the
        // dialog the click opens.
        SwingUtilities.invokeLater( window.tool( DEFAULT_COMPONENTS.btnAddImage, AbstractButton.class )::doClick );
        // The file chooser dialog is told apart from other dialogs by the JFileChooser in its
        // content pane.
        JDialog dialog = EditorWindow.waitForWindow( JDialog.class, d -> EditorWindow.find( d.getContentPane(), JFileChooser.class, c -> true ) != null );
        EditorWindow.run( () -> {
            JFileChooser chooser = EditorWindow.find( dialog.getContentPane(), JFileChooser.class, c -> true );
            assertTrue( chooser.getFileFilter().accept( file ) );
            // The filter must refuse a name ending in .txt, even though that file is never
            // created.
            assertTrue( !chooser.getFileFilter().accept( dir.resolve( "x.txt" ).toFile() ) );
            chooser.setSelectedFile( file );
            chooser.approveSelection();
        } );
        EditorWindow.waitFor( () -> !dialog.isShowing() );
        EditorWindow.flush();
        String html = window.html();
        // The caret was placed before "world", so the image lands between "Hello " and "world".
        // Its size is read from the file and its file URI is the source.
        assertTrue( html.contains( "<p>Hello <img width=\"7\" height=\"5\" src=\"" + file.toURI() + "\">world</p>" ), html );
    }

    /**
     * Opens the source dialog by its key, replaces the word in the source and presses the button.
     */
    private void editSource( String word, String replacement, String button ) throws Exception {
        // Shortcut plus U opens the SourceCodeDialog, which is then awaited by its type alone.
        window.pressLater( KeyStroke.getKeyStroke( KeyEvent.VK_U, InetHtmlEditorKit.SHORTCUT_KEY_MASK ) );
        SourceCodeDialog dialog = EditorWindow.waitForWindow( SourceCodeDialog.class, d -> true );
        JTextPane source = EditorWindow.call( () -> EditorWindow.find( dialog.getContentPane(), JTextPane.class, p -> true ) );
        // The dialog must start with exactly the editor's current HTML.
        assertEquals( window.html(), EditorWindow.call( source::getText ) );
        EditorWindow.run( () -> {
            source.setText( source.getText().replace( word, replacement ) );
            EditorWindow.find( dialog.getContentPane(), JButton.class, b -> button.equals( b.getText() ) ).doClick();
        } );
        EditorWindow.waitFor( () -> !dialog.isShowing() );
        EditorWindow.flush();
    }

    @Test
    void editSource() throws Exception {
        window = EditorWindow.open( "<p>Hello world</p>" );
        // Cancel must discard the replacement and leave the editor unchanged. Only the later OK
        // replaces world and marks the editor as changed.
        editSource( "world", "<i>gone</i>", "Cancel" );
        assertTrue( window.html().contains( "<p>Hello world</p>" ), window.html() );
        assertTrue( !window.editor.isChanged() );
        editSource( "world", "<b>source</b>", "OK" );
        String html = window.html();
        assertTrue( html.contains( "<p>Hello <b>source</b></p>" ), html );
        assertTrue( window.editor.isChanged() );
    }
}
