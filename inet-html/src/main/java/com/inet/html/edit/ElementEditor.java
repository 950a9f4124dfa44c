package com.inet.html.edit;

import com.inet.html.css.HTML;
import com.inet.html.views.BoxView;

import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.util.List;

import javax.swing.Action;
import javax.swing.JEditorPane;
import javax.swing.text.Element;

/**
 * A ElementEditor changes a element by {@link MouseAdapter} and holds all data for that change.
 */
public interface ElementEditor {

  /**
   * @return the handled tags, that this EditPlugin can change or null
   */
  public HTML.Tag[] getHandledTags();
  
  /**
   * @return the MouseListener changes the element
   */
  public MouseAdapter getMouseHandler();
  
  /**
   * Check if the selected view or Element is the correct one for that plugin.
   * @param view the selected view
   * @param bounds the current element bounds
   * @param elem the element
   * @return true, if the view is valid
   */
  public boolean setSelectedView( BoxView view, Rectangle bounds, Element elem );

  /**
   * Set the editor for that plugin.
   * @param pane the editor pane
   */
  public void setEditor( JEditorPane pane );
  
  /**
   * @return the Painter or null
   */
  public EditPainter getPainter();
  
  /**
   * @return a list of entries for the context menu
   */
  public List<Action> getMenuEntries();
}
