package com.inet.html.actions;

import com.inet.editor.BaseEditor;
import com.inet.html.utils.Logger;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.JEditorPane;
import javax.swing.JPopupMenu;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.text.JTextComponent;
import javax.swing.text.StyledEditorKit;

/**
 * An {@link Action} to work in a {@link JEditorPane}.
 */
public abstract class InetHtmlAction extends StyledEditorKit.StyledTextAction
{

  private static final long serialVersionUID = 1L;

  /**
   * A action
   * 
   * @param nm name event command
   */
  public InetHtmlAction( String nm )
  {
    super( nm );
  }

  /**
   * Determines the editor the event belongs to.
   * 
   * @param e the event
   * @return the editor
   */
  protected JEditorPane getHtmlEditor( ActionEvent e )
  {
    Object source = e.getSource();
    if( source instanceof JEditorPane )
      return (JEditorPane)source;

    // First walks up the parents to an enclosing BaseEditor; if none is found, walks again and
    // jumps from popup menus to their invoker, so context menu items resolve to their editor.
    if( source instanceof Container )
    {
      //
      // get from parent
      Container container = (Container)source;
      while( container != null && !( container instanceof BaseEditor ) )
      {
        container = container.getParent();
      }
      if( container != null && container instanceof BaseEditor )
        return ( (BaseEditor)container ).getEditor();

      //
      // get from popup
      container = (Container)source;
      while( container != null && !( container instanceof BaseEditor ) )
      {
        if( container instanceof JPopupMenu )
        {
          container = (Container)( (JPopupMenu)container ).getInvoker();
        }
        else
        {
          container = container.getParent();
        }
      }
      if( container != null && container instanceof BaseEditor )
        return ( (BaseEditor)container ).getEditor();
    }
    // The StyledTextAction lookup is the last resort and may return null.
    return super.getEditor( e );
  }

  /**
   * Returns the translation to an key or the key if none is found.
   * 
   * @param key the key for the translation
   * @return the translation
   */
  static String getTranslation( String key )
  {
    try
    {
      // The bundle is looked up on every call; a missing bundle or key returns the key itself.
      ResourceBundle bundle = ResourceBundle.getBundle( "com.inet.editor.i18n.Resources" );
      key = bundle.getString( key );
    }
    catch( MissingResourceException ex )
    {
      if( Logger.doesLog( 2 ) )
        Logger.warning( "No lokalization for: " + key + " = " + key );
    }
    return key;
  }

  /**
   * updates the caret listeners of the target - swing does not perform this work by default
   * 
   * @param target the modified component.
   */
  void updateCaretListeners( JTextComponent target )
  {
    if( target == null )
      return;

    // Each listener gets its own event holding the caret's dot and mark at this moment.
    CaretListener[] listeners = target.getCaretListeners();
    if( listeners != null )
      for( CaretListener listener : listeners )
      {
        listener.caretUpdate( new UpdateCaretEvent( target ) );
      }
  }

  /**
   * {@link CaretEvent} that notifies {@link CaretListener} of a change
   */
  private class UpdateCaretEvent extends CaretEvent
  {

    private static final long serialVersionUID = -563389637932878887L;

    /**
     * Stays -1 when the event is created without a target.
     */
    private int dot = -1;

    private int mark = -1;

    /**
     * Creates an event.
     * 
     * @param target the target of the event.
     */
    public UpdateCaretEvent( JTextComponent target )
    {
      super( target );
      if( target != null )
      {
        dot = target.getCaret().getDot();
        mark = target.getCaret().getMark();
      }
    }

    /**
     * Get the current position.
     * 
     * @return the dot of the event or -1 if not known.
     */
    @Override
    public int getDot()
    {
      return dot;
    }

    /**
     * Get the mark position.
     * 
     * @return the mark of the event or -1 if not known.
     */
    @Override
    public int getMark()
    {
      return mark;
    }
  }
}
