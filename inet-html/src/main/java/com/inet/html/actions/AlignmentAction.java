/*
 * Applies a CSS text-align value to the paragraphs of the editor found for an event, and supplies
 * a translated tooltip for the four Swing alignment constants. The alignment given at construction
 * is used unless the event comes straight from the editor and its action command parses as a
 * decimal integer. After the paragraph attributes are set, caret listeners are told of the change.
 */
package com.inet.html.actions;

import com.inet.html.css.CSS;
import com.inet.html.parser.converter.TextAlign;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.JEditorPane;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * Sets the alignment of the selected paragraphs
 * 
 */
public class AlignmentAction extends InetHtmlAction
{

  private static final long serialVersionUID = 1L;

  /**
   * A StyleConstants alignment value; it picks the tooltip text and is the default alignment to
   * apply.
   */
  private int alignment;

  /**
   * @param name name
   * @param alignment alignment
   */
  public AlignmentAction( String name, int alignment )
  {
    super( name );
    this.alignment = alignment;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Object getValue( String key )
  {
    // Reference comparison, so only the Action.SHORT_DESCRIPTION constant itself matches; an
    // alignment outside the four cases falls through to the stored value.
    if( key == Action.SHORT_DESCRIPTION )
    {
      switch( alignment )
      {
        case StyleConstants.ALIGN_LEFT:
          return getTranslation( "font_align_left" );
        case StyleConstants.ALIGN_CENTER:
          return getTranslation( "font_align_center" );
        case StyleConstants.ALIGN_RIGHT:
          return getTranslation( "font_align_right" );
        case StyleConstants.ALIGN_JUSTIFIED:
          return getTranslation( "font_align_justify" );
      }
    }
    return super.getValue( key );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void actionPerformed( ActionEvent e )
  {
    JEditorPane editor = getHtmlEditor( e );
    if( editor != null )
    {
      int align = alignment;
      // A command of "2" overrides the stored alignment with 2; a non-numeric or null command
      // throws NumberFormatException and keeps the stored value.
      if( e != null && e.getSource() == editor )
      {
        // check if we get alignment as parameter
        String s = e.getActionCommand();
        try
        {
          align = Integer.parseInt( s, 10 );
        }
        catch( NumberFormatException nfe )
        {
          // if not use the alignment the action was created for
        }
      }
      MutableAttributeSet attr = new SimpleAttributeSet();
      // The int is narrowed to a byte, so values outside -128..127 wrap around.
      attr.addAttribute( CSS.Attribute.TEXT_ALIGN, new TextAlign( (byte)align ) );
      // With false, the alignment is merged into the existing paragraph attributes instead of
      // replacing them.
      setParagraphAttributes( editor, attr, false );
      updateCaretListeners( editor );
    }
  }
}
