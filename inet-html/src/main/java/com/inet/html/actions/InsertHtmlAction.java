package com.inet.html.actions;

import com.inet.html.InetHtmlDocument;

import java.awt.event.ActionEvent;

import javax.swing.UIManager;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.JTextComponent;

/**
 * {@link Action} to insert HTML text into a {@link JTextComponent}.
 */
public class InsertHtmlAction extends InetHtmlAction
{

  private static final long serialVersionUID = 1L;

  private final String htmlStartP;

  private final String htmlInsideP;

  private final String htmlEndP;

  private Object source;

  /**
   * Creates an {@link Action} with a fixed HTML string.
   * 
   * @param name the name of the {@link Action}
   * @param html text to insert.
   */
  public InsertHtmlAction( String name, String html )
  {
    super( name );
    htmlInsideP = html;
    htmlStartP = null;
    htmlEndP = null;
    source = null;
  }

  /**
   * Creates an {@link Action} with a fixed HTML string.
   * 
   * @param name the name of the {@link Action}
   * @param html text to insert.
   * @param sourceID source passed on when pasting the HTML
   * @see InetHtmlDocument#pasteHTML(String, int, int, Object)
   */
  public InsertHtmlAction( String name, String html, Object sourceID )
  {
    super( name );
    htmlInsideP = html;
    htmlStartP = null;
    htmlEndP = null;
    source = sourceID;
  }

  /**
   * Constructs an InsertHtmlAction.
   * 
   * @param name the name of the action
   * @param htmlAtStart the HTML string to insert when the caret is at the start of a paragraph
   * @param htmlInside the HTML string to insert when the caret is inside a paragraph
   * @param htmlAtEnd the HTML string to insert when the caret is at the end of a paragraph
   */
  public InsertHtmlAction( String name, String htmlAtStart, String htmlInside, String htmlAtEnd )
  {
    super( name );
    htmlStartP = htmlAtStart;
    htmlInsideP = htmlInside;
    htmlEndP = htmlAtEnd;
  }

  /**
   * Get the HTML code to insert.
   * 
   * @return the HTML code.
   */
  public String getHtml()
  {
    return htmlInsideP;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void actionPerformed( ActionEvent ev )
  {
    JTextComponent comp = getHtmlEditor( ev );
    // The editor is not checked here, so an event with no editor found throws.
    Document doc = comp.getDocument();
    if( doc instanceof InetHtmlDocument )
    {
      int pos = comp.getCaretPosition();
      try
      {
        InetHtmlDocument htmlDoc = (InetHtmlDocument)doc;
        if( htmlStartP != null )
        {
          Element p = htmlDoc.getParagraphElement( pos );
          // The end check uses getEndOffset() - 1 because the paragraph end includes its trailing
          // newline. In an empty paragraph start and end coincide and the start text wins.
          if( pos == p.getStartOffset() )
          {
            htmlDoc.pasteHTML( htmlStartP, pos, pos, source );
          }
          else if( pos == p.getEndOffset() - 1 )
          {
            htmlDoc.pasteHTML( htmlEndP, pos, pos, source );
          }
          else
          {
            // The four-argument constructor leaves source null.
            htmlDoc.pasteHTML( htmlInsideP, pos, pos, source );
          }
        }
        else
        {
          htmlDoc.pasteHTML( getHtml(), pos, pos, source );
        }
        return;
      }
      catch( Exception e )
      {
        // Any paste failure is printed and followed by error feedback instead of being thrown.
        e.printStackTrace();
      }
    }
    UIManager.getLookAndFeel().provideErrorFeedback( comp );
  }
}
