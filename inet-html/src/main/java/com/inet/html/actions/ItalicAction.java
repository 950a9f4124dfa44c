/*
 * Toggles italic style for the selected text of an InetHtmlDocument and for text typed next into a
 * JTextPane. The current style is read from one selected character, and its opposite is applied
 * across the selection. The input attributes are toggled separately from their own value before
 * updateCaretListeners is called.
 */
package com.inet.html.actions;

import com.inet.html.InetHtmlDocument;
import com.inet.html.css.CSS;
import com.inet.html.parser.converter.FontStyle;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.JEditorPane;
import javax.swing.JTextPane;
import javax.swing.text.Caret;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;

/**
 * Action for to add the FontStyle italic Css value to an Element.
 */
public class ItalicAction
       extends InetHtmlAction
{

  private static final long serialVersionUID = 1L;


  /**
   * Default constructor.
   */
  public ItalicAction()
  {
    super( "font-italic" );
  }
  
  /*
   * (non-Javadoc)
   * @see javax.swing.Action#getValue(java.lang.String)
   */
  @Override
  public Object getValue( String key )
  {
    // Only the exact Action.SHORT_DESCRIPTION constant, matched by reference, returns the
    // translated "italic" label.
    if( key == Action.SHORT_DESCRIPTION )
    {
      return getTranslation("italic");
    }
    return super.getValue( key );
  }


  /*
   * (non-Javadoc)
   * @see java.awt.event.ActionListener#actionPerformed
   */
  public void actionPerformed(ActionEvent ae )
  {
    JEditorPane editor = getHtmlEditor( ae );

    if( editor != null )
    {

      if( editor.getDocument() instanceof InetHtmlDocument )
      {
        InetHtmlDocument htmlDoc = (InetHtmlDocument)editor.getDocument();

        Caret caret = editor.getCaret();

        // With no selection the document is untouched and only the input attributes below change.
        if( caret.getDot() - caret.getMark() != 0 )
        {
          int findFirst = caret.getMark();
          // When dot is before mark, the mark sits after the last selected character, so one is
          // subtracted to sample inside the selection.
          if( caret.getDot() < caret.getMark() )
          {
            findFirst--;
          }
          // if the \n position is selected, the italic value can be changed in the next line.
          if( htmlDoc.getParagraphElement( findFirst ).getEndOffset()-1 == findFirst )
          {
            findFirst--;
          }
          // A selection of mixed style takes the opposite of this single sample throughout.
          boolean italic = CSS.isItalic( htmlDoc.getCharacterElement( findFirst ) );
          SimpleAttributeSet attributeElement = new SimpleAttributeSet();
          CSS.setFontStyle( attributeElement, !italic );
          int start = Math.min( caret.getDot(), caret.getMark() );
          int end = Math.max( caret.getDot(), caret.getMark() );
          // Offset and length come from the lower and higher caret positions; false keeps other
          // character attributes in place.
          htmlDoc.setCharacterAttributes( start, end - start, attributeElement, false );
        }

        if( editor instanceof JTextPane )
        {
          JTextPane textPane = (JTextPane)editor;

          MutableAttributeSet inputAttr = textPane.getInputAttributes();

          Object fontStyle = inputAttr.getAttribute( CSS.Attribute.FONT_STYLE );
          boolean setItalic = false;
          // Null, or a FontStyle that is not italic, enables italic; an italic FontStyle or a
          // value of any other type disables it.
          if( fontStyle == null || (fontStyle instanceof FontStyle) && !((FontStyle)fontStyle).isItalic() )
          {
            setItalic = true;
          }
          CSS.setFontStyle( inputAttr, setItalic );
          updateCaretListeners(editor);
        }
      }
    }
  }
}
