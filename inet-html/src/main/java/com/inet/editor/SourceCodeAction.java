package com.inet.editor;

import com.inet.html.InetHtmlEditorKit;
import com.inet.html.actions.InetHtmlAction;

import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Shows the HTML source code of an editor in a {@link SourceCodeDialog}, where an editable editor's source can also be
 * changed.
 */
public class SourceCodeAction extends InetHtmlAction {

    private static final long serialVersionUID = 1L;

    /**
     * Create a new SourceCodeAction
     */
    public SourceCodeAction() {
        super( "sourcecode" );
        // The visible name is a translation looked up by the same key the action is created with.
        putValue( Action.NAME, HtmlEditorUtils.getTranslation( "sourcecode" ) );
        // shortcut key + U
        putValue( Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke( KeyEvent.VK_U, InetHtmlEditorKit.SHORTCUT_KEY_MASK ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void actionPerformed( ActionEvent e ) {
        JEditorPane editor = getHtmlEditor( e );
        if( editor == null ) {
            // Without an editor in the event, the look and feel's error feedback is given and no
            // dialog opens.
            UIManager.getLookAndFeel().provideErrorFeedback( null );
            return;
        }
        Window window = SwingUtilities.getWindowAncestor( editor );
        // A dialog window owns the new dialog directly. A frame is used as owner the same way, and
        // any other window, or none, gives a null frame owner.
        SourceCodeDialog dialog = window instanceof JDialog ? new SourceCodeDialog( (JDialog)window ) : new SourceCodeDialog( window instanceof Frame ? (Frame)window : null );
        // The dialog writes the changed source back into the editor on Apply and OK.
        dialog.setEditor( editor );
        // The dialog starts with the editor's complete current HTML.
        dialog.setSourceCode( editor.getText() );
        // modal: returns when the dialog is closed
        dialog.showDialog();
        // Disposed right after the modal call returns, so each run of the action builds a fresh
        // dialog.
        dialog.dispose();
    }
}
