/*
 * Tests ImageEditor on a pane that shows a 40x30 red PNG between text, using mouse events
 * dispatched straight to the pane. show writes the image, builds the frame, registers a new
 * ImageEditor with the pane's MouseController and waits until the image is laid out at 40x30.
 * bounds gets the image rectangle from the caret rectangles before and after the image's offset,
 * and waitForSize polls it because the layout can change after the events are handled. The tests
 * then compare the document text, the written HTML or the bounds before and after a drag.
 */
package com.inet.html.edit;

import static com.inet.editor.EditorWindow.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.html.InetHtmlEditorKit;
import com.inet.html.css.HTML;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;

import javax.imageio.ImageIO;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.text.Element;
import javax.swing.text.StyleConstants;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * An ImageEditor that a caller adds through InetHtmlEditorKit.MouseController.addHandler selects an image under the
 * mouse, resizes it by dragging a corner and moves it by dragging its inside to another place in the text.
 */
public class ImageEditorTest {

    @TempDir
    Path dir;

    private JFrame frame;

    private JEditorPane pane;

    @AfterEach
    public void dispose() throws Exception {
        SwingUtilities.invokeAndWait( () -> {
            if( frame != null ) {
                frame.dispose();
            }
        } );
    }

    /**
     * A move has no button and no modifier, and a press or drag has button 1 with
     * BUTTON1_DOWN_MASK; a release names button 1 but has mask 0 because the button is up after
     * it.
     */
    private void mouse( int id, int x, int y ) throws Exception {
        call( () -> {
            int mods = id == MouseEvent.MOUSE_MOVED ? 0 : MouseEvent.BUTTON1_DOWN_MASK;
            if( id == MouseEvent.MOUSE_RELEASED ) {
                mods = 0;
            }
            pane.dispatchEvent( new MouseEvent( pane, id, System.currentTimeMillis(), mods, x, y, 1, false, id == MouseEvent.MOUSE_MOVED ? MouseEvent.NOBUTTON : MouseEvent.BUTTON1 ) );
            return null;
        } );
    }

    /** The IMG element of the document. */
    private Element image() throws Exception {
        return call( () -> find( pane.getDocument().getDefaultRootElement() ) );
    }

    private static Element find( Element elem ) {
        // Depth first over the element tree; returns the first IMG element, or null when there is
        // none.
        if( elem.getAttributes().getAttribute( StyleConstants.NameAttribute ) == HTML.Tag.IMG ) {
            return elem;
        }
        for( int i = 0; i < elem.getElementCount(); i++ ) {
            Element found = find( elem.getElement( i ) );
            if( found != null ) {
                return found;
            }
        }
        return null;
    }

    /** The bounds of the image in the pane, from the caret rectangles before and after it. */
    private Rectangle bounds() throws Exception {
        return call( () -> {
            int start = find( pane.getDocument().getDefaultRootElement() ).getStartOffset();
            Rectangle before = pane.modelToView( start );
            Rectangle after = pane.modelToView( start + 1 );
            // The width is the x distance between the two caret rectangles; the height is that of
            // the caret rectangle at the image, which the tests expect to equal the image height,
            // 30 at first.
            return new Rectangle( before.x, before.y, after.x - before.x, before.height );
        } );
    }

    /**
     * Polls every 20 ms for up to 5 seconds, then compares "WxH" strings so that a failure shows
     * both sizes at once.
     */
    private void waitForSize( int width, int height ) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        Rectangle r = bounds();
        while( (r.width != width || r.height != height) && System.currentTimeMillis() < end ) {
            Thread.sleep( 20 );
            r = bounds();
        }
        assertEquals( width + "x" + height, r.width + "x" + r.height );
    }

    /** Shows a 40x30 image between text in a pane with an ImageEditor added by the caller. */
    private void show( boolean editable ) throws Exception {
        File file = dir.resolve( "red.png" ).toFile();
        BufferedImage img = new BufferedImage( 40, 30, BufferedImage.TYPE_INT_RGB );
        Graphics g = img.getGraphics();
        g.setColor( Color.RED );
        g.fillRect( 0, 0, 40, 30 );
        g.dispose();
        ImageIO.write( img, "png", file );

        call( () -> {
            frame = new JFrame();
            pane = new JEditorPane();
            pane.setEditorKit( new InetHtmlEditorKit() );
            pane.setEditable( editable );
            pane.setText( "<p>Before <img src=\"" + file.toURI() + "\"> after</p><p>Second paragraph here</p>" );
            frame.add( pane );
            frame.setSize( 400, 300 );
            frame.setVisible( true );
            // The ImageEditor is added to the MouseController found among the pane's listeners; if
            // no MouseController is found, no handler is added.
            for( MouseListener l : pane.getMouseListeners() ) {
                if( l instanceof InetHtmlEditorKit.MouseController ) {
                    ((InetHtmlEditorKit.MouseController)l).addHandler( new ImageEditor() );
                }
            }
            return null;
        } );
        waitForSize( 40, 30 );
    }

    @Test
    public void resizeAndMoveAnImageWithTheMouse() throws Exception {
        show( true );
        Rectangle r = bounds();

        // hover selects the image, dragging its lower right corner resizes it
        mouse( MouseEvent.MOUSE_MOVED, r.x + 20, r.y + 15 );
        mouse( MouseEvent.MOUSE_PRESSED, r.x + 40, r.y + 30 );
        mouse( MouseEvent.MOUSE_DRAGGED, r.x + 50, r.y + 40 );
        mouse( MouseEvent.MOUSE_DRAGGED, r.x + 60, r.y + 50 );
        mouse( MouseEvent.MOUSE_RELEASED, r.x + 60, r.y + 50 );
        waitForSize( 60, 50 );
        String html = call( pane::getText );
        // Both sizes must appear inside the img tag, with an optional space after the colon; (?s)
        // lets .* match across line breaks.
        assertTrue( html.matches( "(?s).*<img[^>]*width: ?60px[^>]*>.*" ) && html.matches( "(?s).*<img[^>]*height: ?50px[^>]*>.*" ), html );

        // dragging its inside to the second paragraph moves it there
        Rectangle target = call( () -> pane.modelToView( pane.getDocument().getText( 0, pane.getDocument().getLength() ).indexOf( "paragraph" ) ) );
        r = bounds();
        mouse( MouseEvent.MOUSE_MOVED, r.x + 30, r.y + 25 );
        mouse( MouseEvent.MOUSE_PRESSED, r.x + 30, r.y + 25 );
        mouse( MouseEvent.MOUSE_DRAGGED, r.x + 30, r.y + 60 );
        mouse( MouseEvent.MOUSE_DRAGGED, target.x, target.y + target.height / 2 );
        mouse( MouseEvent.MOUSE_RELEASED, target.x, target.y + target.height / 2 );
        String text = call( () -> pane.getDocument().getText( 0, pane.getDocument().getLength() ) );
        Element moved = image();
        // The two spaces that were around the image stay together where it was, and the image now
        // starts at the index of "Second " plus its 7 characters.
        assertTrue( text.startsWith( "Before  after\nSecond " ), text );
        assertEquals( text.indexOf( "Second " ) + 7, moved.getStartOffset(), text );
        // The size set by the resize stays the same after the move.
        waitForSize( 60, 50 );
    }

    @Test
    public void dropOnTheImageItselfOrDragInAReadOnlyPaneChangesNothing() throws Exception {
        show( true );
        String html = call( pane::getText );
        Rectangle r = bounds();
        mouse( MouseEvent.MOUSE_MOVED, r.x + 20, r.y + 15 );
        // Press and release both fall inside the image, 5 pixels apart, so the drop lands on the
        // image and the HTML must stay the same.
        mouse( MouseEvent.MOUSE_PRESSED, r.x + 20, r.y + 15 );
        mouse( MouseEvent.MOUSE_DRAGGED, r.x + 25, r.y + 15 );
        mouse( MouseEvent.MOUSE_RELEASED, r.x + 25, r.y + 15 );
        assertEquals( html, call( pane::getText ) );
        // dispose closes the first frame so that show can build a second, read-only one; r from
        // the first pane is reused, and the last assertion checks the image there at 40x30.
        dispose();

        show( false );
        html = call( pane::getText );
        mouse( MouseEvent.MOUSE_MOVED, r.x + 20, r.y + 15 );
        mouse( MouseEvent.MOUSE_PRESSED, r.x + 40, r.y + 30 );
        mouse( MouseEvent.MOUSE_DRAGGED, r.x + 60, r.y + 50 );
        mouse( MouseEvent.MOUSE_RELEASED, r.x + 60, r.y + 50 );
        assertEquals( html, call( pane::getText ) );
        assertEquals( new Rectangle( r.x, r.y, 40, 30 ), bounds() );
    }
}
