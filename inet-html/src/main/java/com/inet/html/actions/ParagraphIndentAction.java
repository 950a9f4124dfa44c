/*
 * Changes the indent of the paragraphs covered by the selection of an InetHtmlDocument. The step
 * size and the direction are fixed at construction; actionPerformed passes them, with the
 * selection offset and length, to changeIndent.
 */
package com.inet.html.actions;

import com.inet.html.InetHtmlDocument;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.JEditorPane;

/**
 * Action that changes the indent of the selected paragraphs.
 */
public class ParagraphIndentAction
       extends InetHtmlAction
{

  private static final long serialVersionUID = 1L;

  
  /**
   * Amount handed to changeIndent on every invocation.
   */
  private int stepSize;

  /**
   * Chooses the action name and the tooltip key, and is negated before it is handed to
   * changeIndent.
   */
  private boolean typeLeft;
  
  /**
   * Default constructor.
   */
  public ParagraphIndentAction( boolean typeLeft, int stepSize )
  {
    super( typeLeft ? "paraIndentLeft" : "paraIndentRight" );
    this.typeLeft = typeLeft;
    this.stepSize = stepSize;
  }


  /*
   * (non-Javadoc)
   * @see javax.swing.Action#getValue(java.lang.String)
   */
  @Override
  public Object getValue( String key )
  {
    if( key == Action.SHORT_DESCRIPTION )
    {
      if( typeLeft )
        return getTranslation("block_left");
      else
        return getTranslation("block_right");
    }
    return super.getValue( key );
  }


  /*
   * (non-Javadoc)
   * @see java.awt.event.ActionListener#actionPerformed
   */
  public void actionPerformed(ActionEvent ae )
  {
    JEditorPane jEditorPane = getHtmlEditor( ae );

    if( jEditorPane != null )
    {
      if( jEditorPane.getDocument() instanceof InetHtmlDocument )
      {
        InetHtmlDocument htmlDoc = (InetHtmlDocument)jEditorPane.getDocument();

        int start = jEditorPane.getSelectionStart();
        int end = jEditorPane.getSelectionEnd();
        
        // The last argument is true for the right-indent action and false for the left one; a
        // caret without a selection gives length zero.
        htmlDoc.changeIndent( stepSize, start, end - start, !typeLeft );
      }
    }
  }
}
