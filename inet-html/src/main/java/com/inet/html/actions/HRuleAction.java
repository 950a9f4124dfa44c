package com.inet.html.actions;

import com.inet.html.InetHtmlDocument;

import java.awt.event.ActionEvent;

import javax.swing.JEditorPane;
import javax.swing.UIManager;

/**
 * Inserts a horizontal rule at the caret, in place of the selection.
 */
public class HRuleAction extends InetHtmlAction
{

  private static final long serialVersionUID = 1L;

  /**
   * Creates the action with the name "InsertHR".
   */
  public HRuleAction()
  {
    super( "InsertHR" );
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
    // A read-only editor or another document type gets error feedback and stays unchanged.
    if( !editor.isEditable() || !( editor.getDocument() instanceof InetHtmlDocument ) )
    {
      UIManager.getLookAndFeel().provideErrorFeedback( editor );
      return;
    }
    // Removing the selection first leaves the caret at its start, which is where the rule goes.
    if( editor.getSelectionStart() != editor.getSelectionEnd() )
    {
      editor.replaceSelection( "" );
    }
    ( (InetHtmlDocument)editor.getDocument() ).insertHRule( editor.getCaretPosition() );
    updateCaretListeners( editor );
  }
}
