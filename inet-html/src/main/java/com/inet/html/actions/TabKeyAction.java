package com.inet.html.actions;

import com.inet.html.InetHtmlEditorKit;

import java.awt.event.ActionEvent;

import javax.swing.JEditorPane;
import javax.swing.UIManager;

/**
 * Inserts a tab character at the caret, in place of the selection.
 */
public class TabKeyAction extends InetHtmlAction
{

  private static final long serialVersionUID = 1L;

  /**
   * Creates the action with the name {@link InetHtmlEditorKit#TAB_KEY_ACTION}.
   */
  public TabKeyAction()
  {
    super( InetHtmlEditorKit.TAB_KEY_ACTION );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void actionPerformed( ActionEvent ev )
  {
    JEditorPane editor = getHtmlEditor( ev );
    if( editor == null )
    {
      return;
    }
    // Unlike Enter, a disabled editor is refused too.
    if( !editor.isEditable() || !editor.isEnabled() )
    {
      UIManager.getLookAndFeel().provideErrorFeedback( editor );
      return;
    }
    // Replaces a selection with the tab, or inserts it at the caret when nothing is selected.
    editor.replaceSelection( "\t" );
  }
}
