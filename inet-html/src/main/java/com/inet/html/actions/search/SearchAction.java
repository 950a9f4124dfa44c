package com.inet.html.actions.search;

import com.inet.html.actions.InetHtmlAction;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;

import javax.swing.JEditorPane;
import javax.swing.SwingUtilities;

/**
 * Action that opens the search or searches for the next or previous occurrence.
 * 
 */
public class SearchAction extends InetHtmlAction
{

    private final boolean init;

    private final boolean forward;

    /**
     * Create a new instance of SearchAction
     * 
     * @param init true to open the search, false to search for the next or previous occurrence
     * @param forward the search direction if init is false
     */
    public SearchAction( boolean init, boolean forward )
    {
        // The action name is "search-init", "search-next" or "search-previous"; forward is ignored
        // when init is true.
        super( "search-" + ( init ? "init" : ( forward ? "next" : "previous" ) ) );
        this.init = init;
        this.forward = forward;

    }


    @Override
    public void actionPerformed( ActionEvent e )
    {
        final JEditorPane editor = getEditor( e );
        if( editor == null )
        {
            return;
        }
        // Does nothing unless a SearchControl is stored under this client property.
        Object controllerObj = editor.getClientProperty( SearchControl.CLIENT_PROPERTY_SEARCH_CONTROLLER );
        if( controllerObj instanceof SearchControl )
        {
            final SearchControl controller = (SearchControl)controllerObj;
            if( init )
            {
                SwingUtilities.invokeLater( new Runnable()
                {

                    @Override
                    public void run()
                    {
                        // Builds the screen rectangle of the visible part. An editor at (100, 200)
                        // on screen with visible rect (0, 300, 400, 500) gives (100, 500, 400,
                        // 500).
                        Point offset = editor.getLocationOnScreen();
                        Rectangle bounds = editor.getVisibleRect();
                        Point visOffset = bounds.getLocation();
                        bounds = new Rectangle( offset, bounds.getSize() );
                        bounds.translate( visOffset.x, visOffset.y );
                        // Passing false keeps the previous query in the dialog.
                        controller.requestSearch( false, bounds );
                    }
                } );
            }
            else
            {
                // Moves the selection to the next or previous match.
                controller.doSearch( forward, true );
            }

        }
    }
}
