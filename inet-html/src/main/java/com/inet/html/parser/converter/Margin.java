/*
 * Names the four CSS margin-side attributes for the inherited box handling, each side parsed as a
 * LengthUnit through the parser from LengthUnitBox.
 */
package com.inet.html.parser.converter;

import com.inet.html.css.CSS;

/**
 * Represents a margin for a element
 */
class Margin extends LengthUnitBox
{
  @Override
  public CSS.Attribute getTopAttribute()
  {
    return CSS.Attribute.MARGIN_TOP;
  }

  @Override
  public CSS.Attribute getRightAttribute()
  {
    return CSS.Attribute.MARGIN_RIGHT;
  }

  @Override
  public CSS.Attribute getBottomAttribute()
  {
    return CSS.Attribute.MARGIN_BOTTOM;
  }

  @Override
  public CSS.Attribute getLeftAttribute()
  {
    return CSS.Attribute.MARGIN_LEFT;
  }
}
