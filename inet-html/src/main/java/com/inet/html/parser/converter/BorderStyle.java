package com.inet.html.parser.converter;

import com.inet.html.css.CSS;

/**
 * Defines the border style rendering. This class is also implemented as Box an can be given with a single or with at
 * most 4 parameter.
 */
public class BorderStyle extends Box {

    /**
     * These four getters name the per-side style attributes the Box values are stored under.
     * getParser supplies the parser used for each value.
     */
    @Override
    public CSS.Attribute getTopAttribute() {
        return CSS.Attribute.BORDER_TOP_STYLE;
    }

    @Override
    public CSS.Attribute getRightAttribute() {
        return CSS.Attribute.BORDER_RIGHT_STYLE;
    }

    @Override
    public CSS.Attribute getBottomAttribute() {
        return CSS.Attribute.BORDER_BOTTOM_STYLE;
    }

    @Override
    public CSS.Attribute getLeftAttribute() {
        return CSS.Attribute.BORDER_LEFT_STYLE;
    }

    @Override
    public SingleAttributeValue getParser() {
        return BorderStyleValue.PARSER;
    }

}
