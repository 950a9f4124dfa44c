package com.inet.html.actions.search;

/**
 * The dialog in which the user enters a search query. It is driven by a {@link SearchControl} and calls it back to
 * search.
 */
public interface ISearchDialog
{

    /**
     * Get the kind of the search string.
     *
     * @return 0 for plain text, 1 for wildcards ('?' and '*'), any other value for a regular expression
     */
    int getPatternType();

    /**
     * Get the search string the user entered.
     *
     * @return the search string
     */
    String getSearchString();

    /**
     * Check if the search respects case.
     *
     * @return true for a case sensitive search
     */
    boolean isCaseSensitive();

    /**
     * Check the search direction the user chose.
     *
     * @return true to search forward, false to search backward
     */
    boolean isForward();

    /**
     * Check if the dialog is shown.
     *
     * @return true if it is visible
     */
    boolean isVisible();

    /**
     * Show the dialog.
     *
     * @param clear true to clear the previous search string and status first
     */
    void requestShow( boolean clear );

    /**
     * Set the control that searches when the user asks for it.
     *
     * @param control the search control
     */
    void setController( SearchControl control );

    /**
     * Tell the dialog how many matches the last search found.
     *
     * @param matches the count of matches
     */
    void notifyMatches( int matches );

    /**
     * Clear the search string and status of the dialog.
     */
    void clear();

    /**
     * Close the dialog.
     */
    void close();
}
