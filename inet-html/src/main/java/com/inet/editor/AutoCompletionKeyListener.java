package com.inet.editor;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * A key listener that auto completes the text entered in the editor of a combo
 * box with the first matching item of the combo box.
 *
 */
public class AutoCompletionKeyListener implements KeyListener {

    private JComboBox cmbTagAdding;

    private Action deletePrevCharAction;

    /**
     * creates an instance of auto completion key listener
     *
     * @param cmbTagAdding the combo
     */
    public AutoCompletionKeyListener(JComboBox cmbTagAdding) {
        this.cmbTagAdding = cmbTagAdding;
        // The combo editor component must be a JTextField, or this cast fails.
        JTextField txtComp = (JTextField)cmbTagAdding.getEditor().getEditorComponent();
        deletePrevCharAction = txtComp.getActionMap().get( "delete-previous" );
        // Backspace first removes the selected auto-completed tail, then runs the original delete
        // action, so one key press drops the tail and the last typed character.
        txtComp.getActionMap().put( "delete-previous", new AbstractAction() {

            private static final long serialVersionUID = 1L;

            /**
             * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
             */
            public void actionPerformed( ActionEvent e )
            {
                // remove selected text first if it is not empty.
                ((JTextField) AutoCompletionKeyListener.this.cmbTagAdding.getEditor().getEditorComponent()).replaceSelection( "" );
                deletePrevCharAction.actionPerformed( e );
            }
        } );
        cmbTagAdding.addPopupMenuListener( new PopupMenuListener() {

            public void popupMenuWillBecomeVisible( PopupMenuEvent e ) {
                // Opening the popup selects the matching item even though the popup is not yet
                // visible.
                autoComplete( true );
            }

            public void popupMenuWillBecomeInvisible( PopupMenuEvent e ) {
            }

            public void popupMenuCanceled( PopupMenuEvent e ) {
            }
        } );
    }

    /**
     * @see java.awt.event.KeyListener#keyPressed(java.awt.event.KeyEvent)
     */
    public void keyPressed( KeyEvent e ) {
    }

    /**
     * @see java.awt.event.KeyListener#keyReleased(java.awt.event.KeyEvent)
     */
    public void keyReleased( KeyEvent e ) {
        // Skip completion while any modifier is held or when a lone Ctrl, Alt or Shift key is
        // released.
        if( e.getModifiers() != 0 || e.getKeyCode() == KeyEvent.VK_CONTROL || e.getKeyCode() == KeyEvent.VK_ALT ||
            e.getKeyCode() == KeyEvent.VK_SHIFT )
        {
            // do nothing
        } else {
            autoComplete( false );
        }
    }

    /**
     * Do auto completion of the string.
     *
     * @param forceMatch select the matching item in the combo even if the
     * popup is not visible
     */
    private void autoComplete( boolean forceMatch ) {
        JTextField txtComp = (JTextField)cmbTagAdding.getEditor().getEditorComponent();
        int dot = txtComp.getCaretPosition();
        String text = txtComp.getText();
        // Blank text would match every item, so nothing is completed.
        if( text.trim().length() == 0 ) {
            return;
        }
        for( int i = 0; i < cmbTagAdding.getItemCount(); i++ ) {
            String item = cmbTagAdding.getItemAt( i ).toString();
            // Case-insensitive prefix match; the first match in item order wins, and its own
            // casing replaces the typed text.
            if( item.toLowerCase().startsWith( text.toLowerCase() ) ) {
                if( cmbTagAdding.isPopupVisible() || forceMatch ) {
                    // set combo to match
                    cmbTagAdding.setSelectedItem( item );
                }
                // set text to match
                txtComp.setText( item );
                // The caret is placed at the end, then moved back to the typed position, so the
                // added tail is selected. For example, "ta" matching "table" selects "ble" and the
                // next key overwrites it.
                txtComp.setCaretPosition( item.length() );
                txtComp.moveCaretPosition( dot );
                break;
            }
        }
    }

    /**
     * @see java.awt.event.KeyListener#keyTyped(java.awt.event.KeyEvent)
     */
    public void keyTyped( KeyEvent e ) {
    }
}
