/*
 * Loads HTML files written to a temporary directory into a BaseEditor by URL and checks anchor
 * scrolling and the handling of a missing file. setPage and showDocument are called inside
 * EditorWindow.run. waitForText then waits until the editor has stopped loading and its document
 * holds the expected text. isVisible uses view rectangles to decide whether a piece of text lies
 * inside the visible part of the text pane, which is how the tests check that scrolling reached an
 * anchor.
 */
package com.inet.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Rectangle;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Shows pages from file URLs in a BaseEditor through setPage and showDocument, with and without an anchor.
 */
public class BaseEditorShowDocumentTest {

    @TempDir
    Path dir;

    @Test
    public void setPageAndShowDocument() throws Exception {
        // Sixty filler paragraphs make the page tall. The test expects that the top line, the
        // middle anchor after filler 30 and the end anchor cannot all be visible at once.
        StringBuilder html = new StringBuilder( "<html><body><p>Top line</p>" );
        for( int i = 0; i < 60; i++ ) {
            html.append( "<p>filler " ).append( i ).append( "</p>" );
            if( i == 30 ) {
                html.append( "<p><a name=\"middle\">Middle anchor</a></p>" );
            }
        }
        html.append( "<p id=\"end\">End anchor</p></body></html>" );
        Path page = Files.writeString( dir.resolve( "page.html" ), html );
        Path other = Files.writeString( dir.resolve( "other.html" ), "<html><body><p>Other page</p></body></html>" );
        URL url = page.toUri().toURL();
        // Resolving a bare fragment against the page URL gives the same file with the ref end or
        // middle.
        URL end = new URL( url, "#end" );
        URL middle = new URL( url, "#middle" );
        URL otherUrl = other.toUri().toURL();
        try( EditorWindow w = EditorWindow.open( "" ) ) {
            EditorWindow.run( () -> w.editor.setPage( end ) );
            waitForText( w, "End anchor" );
            EditorWindow.waitFor( () -> isVisible( w, "End anchor" ) );
            assertTrue( EditorWindow.call( () -> !isVisible( w, "Top line" ) ) );

            // an anchor of the shown page scrolls without loading
            Object doc = EditorWindow.call( () -> w.text().getDocument() );
            EditorWindow.run( () -> w.editor.showDocument( middle, null ) );
            EditorWindow.waitFor( () -> isVisible( w, "Middle anchor" ) );
            assertTrue( EditorWindow.call( () -> !isVisible( w, "End anchor" ) ) );
            // The same document object shows that the page was not loaded again.
            assertEquals( doc, EditorWindow.call( () -> w.text().getDocument() ) );

            // another page is loaded
            EditorWindow.run( () -> w.editor.showDocument( otherUrl, null ) );
            waitForText( w, "Other page" );
            assertTrue( w.html().contains( "Other page" ) );
        }
    }

    @Test
    public void missingPageShowsErrorPage() throws Exception {
        URL missing = dir.resolve( "missing.html" ).toUri().toURL();
        URL good = Files.writeString( dir.resolve( "good.html" ), "<html><body><p>Good page</p></body></html>" ).toUri().toURL();
        try( EditorWindow w = EditorWindow.open( "<p>Previous page</p>" ) ) {
            EditorWindow.run( () -> w.editor.setPage( missing ) );
            // A missing file must produce an error page that names the URL.
            waitForText( w, "Page Not Found" );
            assertTrue( w.html().contains( "The page " + missing + " could not be opened." ), w.html() );

            // the next page loads, and notifies its listeners once
            AtomicInteger loaded = new AtomicInteger();
            // The listener is registered only after the error page has loaded, so the count covers
            // the good page alone and must be exactly one.
            EditorWindow.run( () -> w.editor.addTextLoadListener( doc -> loaded.incrementAndGet() ) );
            EditorWindow.run( () -> w.editor.setPage( good ) );
            waitForText( w, "Good page" );
            assertEquals( 1, loaded.get() );
        }
    }

    private static void waitForText( EditorWindow w, String text ) throws Exception {
        // Waits until loading has ended and the text is present, then flushes before any positions
        // are read.
        EditorWindow.waitFor( () -> !w.editor.isLoading() && w.text().getDocument().getText( 0, w.text().getDocument().getLength() ).contains( text ) );
        EditorWindow.flush();
    }

    private static boolean isVisible( EditorWindow w, String text ) throws Exception {
        Rectangle r = w.text().modelToView( w.offsetOf( text ) );
        Rectangle visible = w.text().getVisibleRect();
        // Both the top and bottom pixel rows of the rectangle must lie inside the visible area, so
        // text cut off at an edge does not count. For example, a rectangle at y 100 with height 16
        // needs rows 100 and 115 to be visible.
        return visible.contains( r.x, r.y ) && visible.contains( r.x, r.y + r.height - 1 );
    }
}
