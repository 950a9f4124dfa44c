package com.inet.html.actions;

import java.awt.event.ActionEvent;

import javax.swing.JEditorPane;
import javax.swing.UIManager;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.Document;

/**
 * Removes the selection, or without selection the character before the caret (Backspace). The document joins the
 * elements around the removed range, so at the start of a paragraph it is merged with the previous one.
 */
public class DeletePrevCharAction extends InetHtmlAction
{

  private static final long serialVersionUID = 1L;

  /** true if the character after the caret is removed (Delete) */
  private final boolean forward;

  /**
   * Creates the action with the name {@link DefaultEditorKit#deletePrevCharAction}.
   */
  public DeletePrevCharAction()
  {
    this( DefaultEditorKit.deletePrevCharAction, false );
  }

  /**
   * Creates the action for one direction.
   *
   * @param name the name of the action
   * @param forward true to remove the character after the caret, false for the one before it
   */
  DeletePrevCharAction( String name, boolean forward )
  {
    super( name );
    this.forward = forward;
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
          // A selection is removed as a whole, whichever way it was made: dot 8 and mark 3 remove
          // 5 characters starting at 3.
          doc.remove( Math.min( dot, mark ), Math.abs( dot - mark ) );
          done = true;
        }
        else if( forward ? dot < doc.getLength() : dot > 0 )
        {
          // a surrogate pair is removed as one character
          int pairStart = forward ? dot : dot - 2;
          int count = 1;
          // The two characters checked lie just before the caret for Backspace and just after it
          // for Delete. At the document edges the pair would fall outside the text, so a single
          // character is removed; Backspace at 1 gives pairStart -1.
          if( pairStart >= 0 && pairStart + 2 <= doc.getLength() )
          {
            String chars = doc.getText( pairStart, 2 );
            if( Character.isHighSurrogate( chars.charAt( 0 ) ) && Character.isLowSurrogate( chars.charAt( 1 ) ) )
            {
              count = 2;
            }
          }
          doc.remove( forward ? dot : dot - count, count );
          done = true;
        }
      }
      catch( BadLocationException e )
      {
        // done stays false
      }
    }
    // Feedback is given when nothing was removed: a read-only or disabled editor, the caret at the
    // document edge, or a bad location.
    if( !done )
    {
      UIManager.getLookAndFeel().provideErrorFeedback( editor );
    }
  }
}
