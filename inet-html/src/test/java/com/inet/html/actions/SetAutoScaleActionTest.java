/*
 * Tests that SetAutoScaleAction, run twice on the same pane, first scales an 800x100 image down
 * into a 300 pixel wide frame and then shows it at 800 again. The test builds the frame through
 * call and measures the image by the caret rectangles on either side of it. waitForWidth polls for
 * every width check, because the image loads and the layout changes after the calls return, so one
 * measurement could still see the old width. The frame and pane fields are shared by the test body
 * and dispose, which closes the frame after each test.
 */
package com.inet.html.actions;

import static com.inet.editor.EditorWindow.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.html.InetHtmlEditorKit;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.function.IntPredicate;

import javax.imageio.ImageIO;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * SetAutoScaleAction switches image scaling in a JEditorPane with InetHtmlEditorKit: an image wider than the pane is
 * scaled down to the pane's width while it is on, and shown at its own width when it is off again.
 */
public class SetAutoScaleActionTest {

    @TempDir
    Path dir;

    private JFrame frame;

    private JEditorPane pane;

    @AfterEach
    public void dispose() throws Exception {
        // The null check covers a test that failed before it created the frame; invokeAndWait
        // returns only after the frame is disposed on the event dispatch thread.
        SwingUtilities.invokeAndWait( () -> {
            if( frame != null ) {
                frame.dispose();
            }
        } );
    }

    /** The width of the image, the first character of the document. */
    private int imageWidth() throws Exception {
        // Offset 0 is the image and offset 1 is just after it, so the difference of the x values
        // of their caret rectangles is the width shown, e.g. 800 before scaling.
        return call( () -> pane.modelToView( 1 ).x - pane.modelToView( 0 ).x );
    }

    /**
     * Polls every 20 ms for up to 5 seconds and returns the last width even if the predicate never
     * matched, so the assertion that follows reports the real value.
     */
    private int waitForWidth( IntPredicate expected ) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        int w = imageWidth();
        while( !expected.test( w ) && System.currentTimeMillis() < end ) {
            Thread.sleep( 20 );
            w = imageWidth();
        }
        return w;
    }

    @Test
    public void wideImageIsScaledDownOnlyWhileOn() throws Exception {
        File file = dir.resolve( "wide.png" ).toFile();
        ImageIO.write( new BufferedImage( 800, 100, BufferedImage.TYPE_INT_RGB ), "png", file );
        call( () -> {
            frame = new JFrame();
            pane = new JEditorPane();
            pane.setEditorKit( new InetHtmlEditorKit() );
            pane.setText( "<p><img src=\"" + file.toURI() + "\"></p>" );
            frame.add( pane );
            frame.setSize( 300, 200 );
            frame.setVisible( true );
            return null;
        } );
        assertEquals( 800, waitForWidth( w -> w == 800 ) );

        SetAutoScaleAction action = new SetAutoScaleAction( "autoscale" );
        call( () -> {
            action.actionPerformed( new ActionEvent( pane, ActionEvent.ACTION_PERFORMED, "autoscale" ) );
            return null;
        } );
        // The pane width is read after the toggle; the scaled image must fit into it, and a width
        // above zero shows that the image is still there.
        int paneWidth = call( pane::getWidth );
        int scaled = waitForWidth( w -> w < 800 );
        assertTrue( scaled > 0 && scaled <= paneWidth, scaled + " in " + paneWidth );
        Rectangle r = call( () -> pane.modelToView( 0 ) );
        assertTrue( r.height < 100, "the height is scaled with the width: " + r );

        call( () -> {
            action.actionPerformed( new ActionEvent( pane, ActionEvent.ACTION_PERFORMED, "autoscale" ) );
            return null;
        } );
        assertEquals( 800, waitForWidth( w -> w == 800 ) );
    }
}
