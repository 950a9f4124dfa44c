package com.inet.html.actions;

import com.inet.html.InetHtmlDocument;
import com.inet.html.css.CSS;
import com.inet.html.parser.converter.TextDecoration;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.JEditorPane;
import javax.swing.JTextPane;
import javax.swing.text.Caret;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;

/**
 * Action for to add the TextDecoration underline Css value to an Element.
 */
public class UnderlineAction
       extends InetHtmlAction
{

  private static final long serialVersionUID = 1L;


  /**
   * Default constructor.
   */
  public UnderlineAction()
  {
    super( "font-underline" );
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
      return getTranslation("underline");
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

        Caret caret = jEditorPane.getCaret();

        if( caret.getDot() - caret.getMark() != 0 )
        {
          // As in the bold toggle, the first selected character decides the new state for the
          // whole selection.
          int findFirst = caret.getMark();
          if( caret.getDot() < caret.getMark() )
          {
            findFirst--;
          }
          // if the \n position is selected, the UnderLine value can be changed in the next line.
          if( htmlDoc.getParagraphElement( findFirst ).getEndOffset()-1 == findFirst )
          {
            // When the selection starts at a paragraph's closing newline, the character before it
            // is sampled, so the underline state isn't read from the newline.
            findFirst--;
          }
          boolean underline = CSS.isUnderline( htmlDoc.getCharacterElement( findFirst ) );

          SimpleAttributeSet sas = new SimpleAttributeSet();
          // The new decoration is the opposite of the sampled state.
          CSS.setTextDecoration( sas, underline ? TextDecoration.NONE : TextDecoration.UNDERLINE );
          int start = Math.min( caret.getDot(), caret.getMark() );
          int end = Math.max( caret.getDot(), caret.getMark() );
          htmlDoc.setCharacterAttributes( start, end - start, sas, false );
        }
        if( jEditorPane instanceof JTextPane )
        {
          JTextPane jTextPane = (JTextPane)jEditorPane;
          MutableAttributeSet inputAttributes = jTextPane.getInputAttributes();
          Object textDec = inputAttributes.getAttribute( CSS.Attribute.TEXT_DECORATION );

          boolean setUnderline = true;
          // Any non-null value that isn't a TextDecoration, or whose decoration is not NONE, counts
          // as decorated, so underline is turned off.
          if( textDec != null && ( !(textDec instanceof TextDecoration) ||
              ( (TextDecoration)textDec ).getDecoration() != TextDecoration.NONE ) )
          {
            setUnderline = false;
          }
          CSS.setTextDecoration( inputAttributes, setUnderline ? TextDecoration.UNDERLINE : TextDecoration.NONE );
          // Listeners are told, so controls showing the underline state are refreshed.
          updateCaretListeners(jEditorPane);
        }
      }
    }
  }
}
