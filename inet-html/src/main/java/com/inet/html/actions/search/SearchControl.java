package com.inet.html.actions.search;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.util.regex.Pattern;

import javax.swing.JEditorPane;

/**
 * Control component for searchable HTMLEditor instances.
 * <p>
 * The SearchControl provides a dialog for the user to enter a search query. It controls the the search via this dialog. The results are presented in the
 * search UI component attached to the JeditorPane via a client property with the key {@link SearchControl#CLIENT_PROPERTY_SEARCH_CONTROLLER}
 */
public class SearchControl {

    /**
     * Name of the client property to store the SearchControl in at the JEditorPane.
     */
    public static final String CLIENT_PROPERTY_SEARCH_CONTROLLER = "searchController";

    /**
     * Owned by this control; the dialog calls back into it after the constructor registers this
     * instance as its controller.
     */
    private final ISearchDialog        dialog;

    private final ISearchHighlighter   highlighter;

    /**
     * Create a new SearchControl for the given editor with default dialog and highlighter.
     *
     * @param editor the JEditorPane to search in
     */
    public SearchControl( JEditorPane editor ) {
        this( new DefaultSearchDialog( editor ), new DefaultSearchHighlighter( editor ) );
    }

    /**
     * Create a new SearchControl with the given dialog and highlighter.
     *
     * @param dialog      the dialog to use
     * @param highlighter the highlighter to use
     */
    public SearchControl( ISearchDialog dialog, ISearchHighlighter highlighter ) {
        this.dialog = dialog;
        // Registers before the highlighter field is set, so a dialog that calls back into doSearch
        // during setController would hit a null highlighter.
        dialog.setController( this );
        this.highlighter = highlighter;
    }

    /**
     * Request to search in the attached JEditorPane.
     * <p>
     * The search is requested by making the dialog visible (or by adjusting it's content and make that visible).
     *
     * @param clear        passed to the dialog when it is requested to show
     * @param parentBounds the area of the focus owner or the parent of the dialog. The dialog is positioned at the center coordinates of that rectangle.
     * @see #doSearch(boolean, boolean)
     */
    public void requestSearch( boolean clear, Rectangle parentBounds ) {
        // The dialog is shown before positioning, so its size is already known when the location
        // is computed.
        dialog.requestShow( clear );
        // Only a dialog that is itself a Component gets positioned, and the cast below assumes
        // such a Component is a Window; a non-Window Component would throw ClassCastException.
        if( dialog instanceof Component ) {
            Window dComponent = (Window)dialog;
            // Centers the dialog on parentBounds, e.g. bounds (100,100,400,200) and a 200x100
            // dialog give center (300,200) and location (200,150).
            Point center = new Point( (int)parentBounds.getCenterX(), (int)parentBounds.getCenterY() );
            Dimension size = dComponent.getSize();
            dComponent.setLocation( center.x - size.width / 2, center.y - size.height / 2 );
        }
    }

    /**
     * Search for the next (or previous) occurrence of the search string according to dialog properties.
     *
     * @param forward         search forward (first occurrence)
     * @param updateSelection update the selection to be moved to the next (or previous) match and initiate a new search
     */
    public void doSearch( boolean forward, boolean updateSelection ) {

        String query = dialog.getSearchString();
        boolean caseSensitive = dialog.isCaseSensitive();
        int patternType = dialog.getPatternType();

        Pattern pattern = compilePattern( query, caseSensitive, patternType );

        // The pattern drives both the highlighting and the count the dialog reports.
        int found = highlighter.doHighlight( pattern, forward, updateSelection );

        dialog.notifyMatches( found );
    }

    /**
     * Clear the search.
     * <p>
     * A possibly existing search result highlighting will be removed and the dialog is cleared to contain no previous search string.
     */
    public void clearSearch() {
        clearHighlights();
        dialog.clear();
    }

    /**
     * Remove a possible highlight from an earlier search.
     */
    public void clearHighlights() {
        highlighter.clearHighlights();
    }

    /**
     * Generates a regex pattern from the given query according to the search settings.
     *
     * @param query         the search query (user input)
     * @param caseSensitive whether to respect case
     * @param type          kind of input (0 plain, 1 wildcard, otherwise regular expression)
     * @return the generated regex pattern
     */
    private Pattern compilePattern( String query, boolean caseSensitive, int type ) {
        // A null query yields an empty pattern, which matches at every position.
        if( query == null )
            return Pattern.compile( "" );
        // Without UNICODE_CASE, CASE_INSENSITIVE folds only US-ASCII letters.
        int flags = caseSensitive ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE;
        String resultString;
        switch( type ) {
            case 0: //plain
                // Escapes regex metacharacters with a backslash, e.g. "a.b" becomes "a\.b", so the
                // query matches literally.
                resultString = query.replace( "\\", "\\\\" );
                resultString = resultString.replaceAll( "(\\[|\\]|\\.|\\(|\\)|\\?|\\*|\\+|\\{|\\}|\\^|\\$|\\|)", "\\\\$1" );
                return Pattern.compile( resultString, flags );
            case 1: //wildcard
                // Same escaping as plain mode except '?' and '*', which stay free to become
                // wildcards below.
                resultString = query.replace( "\\", "\\\\" );
                resultString = resultString.replaceAll( "(\\[|\\]|\\.|\\(|\\)|\\+|\\{|\\}|\\^|\\$|\\|)", "\\\\$1" );
                resultString = resultString.replace( "?", "." );
                // Reluctant ".*?" keeps each wildcard match as short as possible, e.g. "a*" on "ab
                // ac" can match twice rather than spanning both words.
                resultString = resultString.replace( "*", ".*?" );
                //can't definde "finished at word end" as (.*?)\\b
                if( resultString.endsWith( ".*?" ) ) { //$NON-NLS-1$
                    // A trailing reluctant ".*?" would match nothing, so a required whitespace
                    // character makes it extend to the end of the word, e.g. "ab*" then matches
                    // "abc " including the space.
                    resultString += "\\s";
                }
                return Pattern.compile( resultString, flags );
            default: //reg exp
                // The query is used as a raw regex; invalid syntax throws PatternSyntaxException
                // to the caller.
                return Pattern.compile( query, flags );
        }
    }

}
