/*
 * Toggles bold weight for the selected text of an InetHtmlDocument and for the text typed next
 * into a JTextPane. The weight is sampled at one selected character and its opposite is written
 * over the whole selection; the pane's input attributes are then flipped from their own current
 * value, and updateCaretListeners is called.
 */
package com.inet.html.actions;

import com.inet.html.InetHtmlDocument;
import com.inet.html.css.CSS;
import com.inet.html.parser.converter.FontWeight;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.JEditorPane;
import javax.swing.JTextPane;
import javax.swing.text.Caret;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;

/**
 * Action for to add the FontWeight bold Css value to an Element.
 */
public class BoldAction
       extends InetHtmlAction
{

  private static final long serialVersionUID = 1L;


  /**
   * Default constructor.
   */
  public BoldAction()
  {
    super( "font-bold" );
  }

  /*
   * (non-Javadoc)
   * @see javax.swing.Action#getValue(java.lang.String)
   */
  @Override
  public Object getValue( String key )
  {
    // Compared by reference, so only the Action.SHORT_DESCRIPTION constant itself yields the
    // translated "bold" text.
    if( key == Action.SHORT_DESCRIPTION )
    {
      return getTranslation("bold");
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
          int findFirst = caret.getMark();
          // Samples the character just inside the mark end: with a backward selection (mark 10,
          // dot 4) findFirst becomes 9.
          if( caret.getDot() < caret.getMark() )
          {
            findFirst--;
          }
          // if the \n position is selected, the bold value can be changed in the next line.
          if( htmlDoc.getParagraphElement( findFirst ).getEndOffset()-1 == findFirst )
          {
            findFirst--;
          }
          // Only this one character decides the toggle, so a mixed selection becomes all non-bold
          // if it is bold, and all bold otherwise.
          boolean bold = CSS.isBold( htmlDoc.getCharacterElement( findFirst ) );

          SimpleAttributeSet attributeElement = new SimpleAttributeSet();
          
          CSS.setFontWeight( attributeElement, !bold );

          int start = Math.min( caret.getDot(), caret.getMark() );
          int end = Math.max( caret.getDot(), caret.getMark() );
          
          // Dot 4 and mark 10 give offset 4 and length 6; false merges the weight into the
          // existing attributes rather than replacing them.
          htmlDoc.setCharacterAttributes( start, end - start, attributeElement, false );
        }
        
        if( jEditorPane instanceof JTextPane )
        {
          JTextPane jTextPane = (JTextPane)jEditorPane;

          MutableAttributeSet inputAttributes = jTextPane.getInputAttributes();
          
          Object fontWeight = inputAttributes.getAttribute( CSS.Attribute.FONT_WEIGHT );
          boolean isBold = false;
          // && binds before ||, so a missing weight or a non-bold FontWeight turns bold on, while
          // a bold FontWeight or any other non-null value turns it off.
          if( fontWeight == null || fontWeight instanceof FontWeight && !((FontWeight)fontWeight).isBold() )
          {
            isBold = true;
          }
          CSS.setFontWeight( inputAttributes, isBold );
          updateCaretListeners(jEditorPane);
        }
      }
    }
  }
}
