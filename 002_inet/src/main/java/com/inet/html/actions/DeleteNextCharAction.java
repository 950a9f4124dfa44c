package com.inet.html.actions;

import java.awt.event.ActionEvent;

import javax.swing.JEditorPane;
import javax.swing.UIManager;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.Document;

/**
 * Removes the selection, or without selection the character after the caret (Delete). The document joins the
 * elements around the removed range, so at the end of a paragraph the next one is merged into it.
 */
public class DeleteNextCharAction extends InetHtmlAction
{

  private static final long serialVersionUID = 1L;

  /**
   * Creates the action with the name {@link DefaultEditorKit#deleteNextCharAction}.
   */
  public DeleteNextCharAction()
  {
    super( DefaultEditorKit.deleteNextCharAction );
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
    boolean done = false;
    if( editor.isEditable() && editor.isEnabled() )
    {
      Document doc = editor.getDocument();
      int dot = editor.getCaret().getDot();
      int mark = editor.getCaret().getMark();
      try
      {
        if( dot != mark )
        {
          doc.remove( Math.min( dot, mark ), Math.abs( dot - mark ) );
          done = true;
        }
        else if( dot < doc.getLength() )
        {
          // a surrogate pair is removed as one character
          int count = 1;
          if( dot < doc.getLength() - 1 )
          {
            String chars = doc.getText( dot, 2 );
            if( Character.isHighSurrogate( chars.charAt( 0 ) ) && Character.isLowSurrogate( chars.charAt( 1 ) ) )
            {
              count = 2;
            }
          }
          doc.remove( dot, count );
          done = true;
        }
      }
      catch( BadLocationException e )
      {
        // done stays false
      }
    }
    if( !done )
    {
      UIManager.getLookAndFeel().provideErrorFeedback( editor );
    }
  }
}
