package com.inet.editor.handler;

import com.inet.annotations.PublicApi;

import javax.swing.event.HyperlinkEvent;

/**
 * Handles the hyperlink events of a {@link com.inet.editor.BaseEditor} before the editor's own handling. A handler
 * that returns true has handled the event, and the editor does nothing more with it.
 */
@PublicApi
public interface HyperlinkHandler {

    /**
     * Called when a link is activated, e.g. clicked.
     * 
     * @param event the hyperlink event
     * @return true if the event was handled
     */
    boolean processActivated( HyperlinkEvent event );

    /**
     * Called when the mouse enters a link.
     * 
     * @param event the hyperlink event
     * @return true if the event was handled
     */
    boolean processEntered( HyperlinkEvent event );

    /**
     * Called when the mouse leaves a link.
     * 
     * @param event the hyperlink event
     * @return true if the event was handled
     */
    boolean processExited( HyperlinkEvent event );
}
