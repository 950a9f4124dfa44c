package com.inet.editor;

import javax.swing.JTextPane;

/**
 * The text pane that the {@link BaseEditor} edits its content in.
 */
public class InetTextPane extends JTextPane {

    private static final long serialVersionUID = 1L;

    /**
     * Creates an empty text pane.
     */
    public InetTextPane() {
        super();
    }

    /**
     * Notifies the property change listeners of the pane. It is public so that the editor can tell the listeners of the
     * pane, for example the editor kit with "caretUpdate", to refresh.
     * 
     * @param propertyName the name of the property
     * @param oldValue the old value
     * @param newValue the new value
     */
    @Override
    public void firePropertyChange( String propertyName, Object oldValue, Object newValue ) {
        // Only delegates to Component; the override exists to make the method public, so the
        // editor fires the same notification the pane would fire itself.
        super.firePropertyChange( propertyName, oldValue, newValue );
    }
}
