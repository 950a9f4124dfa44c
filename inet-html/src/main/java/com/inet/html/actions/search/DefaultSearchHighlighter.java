/*
 * Highlights every match of a regex in the editor's whole text with a semi-transparent yellow
 * painter and, when asked, selects the match nearest the caret in the search direction.
 * doHighlight collects match ranges as Dimension pairs, with width as the start offset and height
 * as the end offset. It passes them to markHighlights, which first calls clearHighlights, and then
 * to markCurrent when updateSelection is set and there is at least one match. clearHighlights
 * removes only highlights drawn with the shared PAINTER, so other highlights in the editor stay.
 */
package com.inet.html.actions.search;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JEditorPane;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.Caret;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Highlighter;

public class DefaultSearchHighlighter implements ISearchHighlighter
{

    /**
     * One shared painter instance lets clearHighlights recognise this class's highlights by
     * identity; a new painter per call would leave old highlights behind.
     */
    private static final DefaultHighlighter.DefaultHighlightPainter PAINTER = new DefaultHighlighter.DefaultHighlightPainter(
        new Color( 255, 255, 0, 127 ) );

    private final JEditorPane editor;

    /**
     * Create a new instance of DefaultSearchHighlighter
     * 
     * @param editor the editor to search in
     */
    public DefaultSearchHighlighter( JEditorPane editor )
    {
        this.editor = editor;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int doHighlight( Pattern pattern, boolean forward, boolean updateSelection )
    {
        List<Dimension> positions = new ArrayList<Dimension>();
        try
        {
            String text = editor.getDocument().getText( 0, editor.getDocument().getLength() );
            Matcher matcher = pattern.matcher( text );
            while( matcher.find() )
            {
                int start = matcher.start();
                int end = matcher.end();
                // Empty matches, such as a* at a position without an a, have no range to paint and
                // are skipped.
                if( start >= end )
                {
                    continue;
                }
                // if the match starts or ends with a character that is not a letter or digit,
                // that character is left out of the highlight, unless the match is a single character
                boolean nwsFirst = end - start == 1 || Character.isLetterOrDigit( text.charAt( start ) );
                boolean nwsLast = end - start == 1 || Character.isLetterOrDigit( text.charAt( end - 1 ) );
                // Example: the match " cat," at 10..15 is trimmed at both ends to 11..14, while a
                // one-character match "," at 10..11 is kept whole.
                positions.add( new Dimension( nwsFirst ? start : start + 1, nwsLast ? end : end - 1 ) );
            }
        }
        catch( BadLocationException e )
        {
            e.printStackTrace();
            // A failed text read reports zero matches and leaves any earlier highlights untouched.
            return 0;
        }
        markHighlights( positions );
        if( positions.size() > 0 && updateSelection )
        {
            markCurrent( positions, forward );
        }
        return positions.size();

    }

    private void markHighlights( List<Dimension> positions )
    {
        clearHighlights();
        Highlighter highlighter = editor.getHighlighter();
        for( Dimension position : positions )
        {
            try
            {
                highlighter.addHighlight( position.width, position.height, PAINTER );
            }
            catch( BadLocationException e )
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Forward returns the first match starting at or after start and wraps to the first match.
     * Backward returns the last match ending at or before start and wraps to the last. This relies
     * on positions being in ascending order, as matcher.find yields them. Example: for matches
     * 2..5 and 8..11 with start 6, forward picks 8..11 and backward picks 2..5.
     */
    private static Dimension findPosition( List<Dimension> positions, int start, boolean forward )
    {
        if( positions.size() == 1 )
        {
            return positions.get( 0 );
        }
        if( forward )
        {
            for( Dimension pos : positions )
            {
                if( pos.width >= start )
                {
                    return pos;
                }
            }
            return positions.get( 0 );
        }
        int count = positions.size() - 1;
        for ( int i = count; i >= 0; i-- )
        {
            Dimension pos = positions.get( i );
            if( pos.height <= start )
            {
                return pos;
            }
        }
        return positions.get( count );
    }

    private void markCurrent( List<Dimension> positions, boolean forward )
    {
        Caret caret = editor.getCaret();
        int position;
        if( forward )
        {
            // Searching forward from the far end of the current selection, and backward from its
            // near end, keeps the match that is already selected from being picked again.
            position = Math.max( caret.getDot(), caret.getMark() );
        }
        else
        {
            position = Math.min( caret.getDot(), caret.getMark() );
        }
        // Collapses any existing selection to that offset before the new match is selected.
        editor.setCaretPosition( position );
        final Dimension newPos = findPosition( positions, position, forward );
        FocusListener[] listeners = editor.getFocusListeners();
        // Each focus listener is sent a synthetic, temporary focus-gained event, even if the
        // editor does not actually hold focus.
        FocusEvent ev = new FocusEvent( editor, FocusEvent.FOCUS_GAINED, true );
        for( FocusListener listener : listeners )
        {
            listener.focusGained( ev );
        }
        // short pause after the synthetic focus event before the selection is set
        try
        {
            Thread.sleep( 10 );
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }

        // The selection is set later on the event thread. Making it visible is deferred once more,
        // so it runs after events queued by select.
        SwingUtilities.invokeLater( new Runnable()
        {

            @Override
            public void run()
            {
                editor.select( newPos.width, newPos.height );
                SwingUtilities.invokeLater( new Runnable()
                {

                    @Override
                    public void run()
                    {
                        Caret caret = editor.getCaret();
                        if( caret != null )
                        {
                            caret.setSelectionVisible( true );
                        }
                    }
                } );
            }
        } );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void clearHighlights()
    {
        Highlighter.Highlight[] highlights = editor.getHighlighter().getHighlights();
        if( highlights != null && highlights.length > 0 )
        {
            for( Highlighter.Highlight hl : highlights )
            {
                if( hl.getPainter() == PAINTER )
                {
                    editor.getHighlighter().removeHighlight( hl );
                }
            }
        }
    }

}
