package com.inet.html.edit;

import java.awt.Graphics;

/**
 * A painter that paint over other children.
 */
public interface EditPainter {

  /**
   * Whatever is drawn here lies over the other children.
   */
  public void paint( Graphics g );
  
}
