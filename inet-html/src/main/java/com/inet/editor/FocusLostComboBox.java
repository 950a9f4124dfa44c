package com.inet.editor;

import java.awt.Component;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.ComboBoxEditor;
import javax.swing.JComboBox;

/**
 * Provides a special combo box which fires action events on focus lost instead of on every change of the selection.
 */
class FocusLostComboBox extends JComboBox implements FocusListener {

    private static final long serialVersionUID = 6975900908437940675L;

    private Object oldItem;

    private Component lastFocusComponent;

    FocusLostComboBox( Object[] tableTypes )
    {
        super( tableTypes );
    }

    /**
     * Do nothing. fireActionEvent() will happen on focus lost once we are done providing our user value.
     */
    @Override
    protected void fireActionEvent()
    {
    }

    /**
     * @see java.awt.event.FocusListener#focusGained(java.awt.event.FocusEvent)
     */
    public void focusGained( FocusEvent e )
    {
        Component opposite = e.getOppositeComponent();
        // differentiate between popup opened along with focus and when editor gained focus.
        if( opposite != this ) {
            oldItem = getSelectedItemInEditor();
            // remember the last focus component so that we can set focus on it after the popup visibility changed.
            lastFocusComponent = opposite;
        }
    }

    /**
     * it gets the selected item in editor. If the combo box pop up selection exists, then it gets from item from combo.
     * Otherwise, it gets item from the editor.
     *
     * @return object selected in editor.
     */
    private Object getSelectedItemInEditor()
    {
        // The index is -1 when the typed text matches no item, so the editor text is used.
        if( getSelectedIndex() >= 0 ) {
            return super.getSelectedItem();
        } else {
            return getEditor().getItem();
        }
    }

    /**
     * @see java.awt.event.FocusListener#focusLost(java.awt.event.FocusEvent)
     */
    public void focusLost( FocusEvent e )
    {
        Object newItem = getSelectedItemInEditor();
        // An event fires only when the value changed: null to null fires nothing, and non-null
        // values are compared with equals.
        if( newItem == null ) {
            if( oldItem != null ) {
                super.fireActionEvent();
            }
        }
        // if new one IS really new
        else if( !newItem.equals( oldItem ) ) {
            super.fireActionEvent();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setPopupVisible( boolean v )
    {
        super.setPopupVisible( v );
        Component previousFocusComponent = lastFocusComponent;
        if( isPopupVisible() || !isVisible() ) {
            // return while the popup is open or the combo is not visible
            return;
        }

        // Focus returns to the component focused before the combo, so leaving it triggers the
        // focusLost comparison.
        if( previousFocusComponent != null ) {
            previousFocusComponent.requestFocusInWindow();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addNotify()
    {
        // Listen on both the combo and its editor component, since focus may land on either.
        super.addFocusListener( this );
        getEditor().getEditorComponent().addFocusListener( this );
        super.addNotify();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeNotify()
    {
        ComboBoxEditor editor = getEditor();
        super.removeFocusListener( this );
        if( editor != null && editor.getEditorComponent() != null ) {
            editor.getEditorComponent().removeFocusListener( this );
        }
        super.removeNotify();
    }

}
