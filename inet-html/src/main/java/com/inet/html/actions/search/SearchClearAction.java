package com.inet.html.actions.search;

import com.inet.html.actions.InetHtmlAction;

import java.awt.event.ActionEvent;

import javax.swing.JEditorPane;

/**
 * Action that clears the search: the highlights of the matches and the search string of the dialog.
 */
public class SearchClearAction extends InetHtmlAction
{

    private static final long serialVersionUID = 1L;

    /**
     * Create a new instance of SearchClearAction with the name "search-clear".
     */
    public SearchClearAction()
    {
        super( "search-clear" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void actionPerformed( ActionEvent e )
    {
        JEditorPane editor = getEditor( e );
        // Without an editor there is no client property to look up, so the action does nothing.
        if( editor == null )
        {
            return;
        }
        // Does nothing unless a SearchControl is stored under this client property.
        Object controllerObj = editor.getClientProperty( SearchControl.CLIENT_PROPERTY_SEARCH_CONTROLLER );
        // instanceof is false for null, so an editor without a stored control is ignored, as is a
        // property holding some other type.
        if( controllerObj instanceof SearchControl )
        {
            ( (SearchControl)controllerObj ).clearSearch();
        }
    }
}
