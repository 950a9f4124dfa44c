/*
 * Turns the selected range of an InetHtmlDocument into a numbered or bulleted list by passing the
 * selection start and length to changeListStatus. The list kind is fixed at construction and also
 * picks the action name and the tooltip text.
 */
package com.inet.html.actions;

import com.inet.html.InetHtmlDocument;
import com.inet.html.utils.Logger;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.JEditorPane;
import javax.swing.text.BadLocationException;

/**
 * Action for to add the a list or numbered list to a Element.
 */
public class ListAction
       extends InetHtmlAction
{

  private static final long serialVersionUID = 1L;

  /**
   * Set once in the constructor; sent unchanged to changeListStatus and used to choose the tooltip
   * key.
   */
  private boolean numberedList;


  /**
   * Default constructor.
   * @param numberedList true for a numbered list, false for a bulleted list
   */
  public ListAction( boolean numberedList )
  {
      super( numberedList ? "numberedListAction" : "bulletListAction" );
      this.numberedList = numberedList;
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
      if( numberedList )
      {
        return getTranslation("numbered_list");
      }
      else
      {
        return getTranslation("bulled_list");
      }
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

        // Selection start is never after its end, so the length is zero or more; an empty
        // selection is still passed on.
        int start = jEditorPane.getSelectionStart();
        int end = jEditorPane.getSelectionEnd();

        try
        {
          htmlDoc.changeListStatus( start, end - start, numberedList );
        }
        catch( BadLocationException e )
        {
          // A BadLocationException is logged only when the logger reports level 1 active;
          // otherwise it is silently dropped.
          if( Logger.doesLog( 1 ) )
          {
            Logger.error( e );
          }
        }
      }
    }
  }
}
