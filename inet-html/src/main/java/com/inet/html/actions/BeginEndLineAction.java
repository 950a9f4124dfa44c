package com.inet.html.actions;

import com.inet.html.views.HtmlRootView;

import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;

import javax.swing.UIManager;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;
import javax.swing.text.Position;

/**
 * The {@link Action} to jump to the begin or end of a line.
 */
public class BeginEndLineAction extends InetHtmlAction
{

  private static final long serialVersionUID = 1L;

  private final boolean select; // select text while moving

  private final boolean begin; // a begin of line or a end of line action

  /**
   * @param name name
   * @param begin is this a home or an end action
   * @param select is this a selection action
   */
  public BeginEndLineAction( String name, boolean begin, boolean select )
  {
    super( name );
    this.begin = begin;
    this.select = select;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void actionPerformed( ActionEvent ev )
  {
    JTextComponent textComp = getHtmlEditor( ev );
    if( textComp != null )
    {
      try
      {
        int offs = textComp.getCaretPosition();
        offs = getRowBeginEnd( textComp, offs, begin );
        if( select )
        {
          textComp.moveCaretPosition( offs );
        }
        else
        {
          textComp.setCaretPosition( offs );
        }
      }
      catch( BadLocationException bl )
      {
        UIManager.getLookAndFeel().provideErrorFeedback( textComp );
      }
    }
  }

  /**
   * Get the position of the first or last character in the row that contains pos.
   * 
   * @param textComp the text component
   * @param pos cursor position in the document
   * @param begin compute the begin location
   * @return the location
   * @throws BadLocationException if <i>pos</i> represents an invalid location within the document.
   */
  public static int getRowBeginEnd( JTextComponent textComp, int pos, boolean begin ) throws BadLocationException
  {
    // Returns -1 when the position has no view yet, such as before layout; callers then move the
    // caret to -1.
    Rectangle r = textComp.modelToView( pos );
    if( r == null )
      return -1;
    int length = textComp.getDocument().getLength();
    int y1 = r.y;
    int y2 = y1 + r.height;
    // Steps one character at a time while the character's box still overlaps the starting row
    // vertically, and keeps stepping over positions without a view.
    do
    {
      if( begin )
      {
        pos--;
      }
      else
      {
        pos++;
      }
      r = pos > length || pos < 0 ? null : textComp.modelToView( pos );
    }
    while( r != null && y2 > r.y && y1 < r.y + r.height || r == null && pos <= length && pos >= 0 );
    // The loop exits one step past the row, so this steps back onto its last character inside it.
    return pos + ( begin ? 1 : -1 );
  }

  /**
   * Translates an offset into the model into a Rectangle representing the bounding box of the character.
   * 
   * @param textComp the text component
   * @param pos the position
   * @return the Rectangle representing the bounding box of the character
   * @throws BadLocationException if the given position does not represent a valid location in the associated document
   */
  public static Rectangle modelToView( JTextComponent textComp, int pos ) throws BadLocationException
  {
    try
    {
      // Any failure here, such as a root view that is not an HtmlRootView, falls back to the
      // component's own modelToView.
      HtmlRootView rootView = (HtmlRootView)textComp.getUI().getRootView( textComp ).getView( 0 );
      Insets insets = textComp.getMargin();
      Rectangle rec;
      if( insets == null )
      {
        // The allocation is made unbounded so the position is never clipped; only the margin
        // offsets the origin.
        rec = new Rectangle( 0, 0, Integer.MAX_VALUE, Integer.MAX_VALUE );
      }
      else
      {
        rec = new Rectangle( insets.left, insets.top, Integer.MAX_VALUE, Integer.MAX_VALUE );
      }
      return (Rectangle)rootView.nativeModelToView( pos, rec, Position.Bias.Forward );
    }
    catch( Exception e )
    {
      return textComp.modelToView( pos );
    }
  }
}
