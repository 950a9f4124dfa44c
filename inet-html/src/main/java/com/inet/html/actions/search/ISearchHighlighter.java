package com.inet.html.actions.search;

import java.util.regex.Pattern;

/**
 * Marks the matches of a search in the editor.
 */
public interface ISearchHighlighter
{

    /**
     * Highlight all matches of the pattern and, if requested, select the next match from the current selection.
     *
     * @param pattern the pattern to search
     * @param forward true to select the next match after the selection, false the previous one before it
     * @param updateSelection true to move the selection to the next (or previous) match
     * @return the count of matches
     */
    int doHighlight( Pattern pattern, boolean forward, boolean updateSelection );

    /**
     * Remove the highlights of an earlier search.
     */
    void clearHighlights();
}
