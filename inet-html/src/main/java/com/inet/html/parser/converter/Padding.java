/*
 * Supplies LengthUnitBox with the four padding attributes, one per side getter, from PADDING_TOP
 * to PADDING_LEFT, while the box handling itself is inherited unchanged.
 */
package com.inet.html.parser.converter;

import com.inet.html.css.CSS;

/**
 * LengthUnitBox for the padding attribute
 */
public class Padding extends LengthUnitBox {

  @Override
  public CSS.Attribute getTopAttribute() {
    return CSS.Attribute.PADDING_TOP;
  }

  @Override
  public CSS.Attribute getRightAttribute() {
    return CSS.Attribute.PADDING_RIGHT;
  }
  @Override
  public CSS.Attribute getBottomAttribute() {
    return CSS.Attribute.PADDING_BOTTOM;
  }

  @Override
  public CSS.Attribute getLeftAttribute() {
    return CSS.Attribute.PADDING_LEFT;
  }

}
