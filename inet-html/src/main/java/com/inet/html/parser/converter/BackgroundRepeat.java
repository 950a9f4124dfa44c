/*
 * Parses background-repeat into one of four repeat constants. The Background shorthand parser also
 * feeds it every piece of its value.
 */
package com.inet.html.parser.converter;

/**
 * Defines whether the background image is repeated along the X-axis, the Y-axis, both or not at all.
 */
public class BackgroundRepeat extends SingleAttributeValue {

    public static final int REPEAT_BOTH = 0;

    public static final int REPEAT_X = 1;

    public static final int REPEAT_Y = 2;

    public static final int REPEAT_NONE = 3;

    /**
     * Defaults to REPEAT_BOTH, which the shared PARSER keeps because parsing always fills a new
     * instance.
     */
    private int type = REPEAT_BOTH;

    static final BackgroundRepeat PARSER = new BackgroundRepeat();

    /**
     * @return the repeat type should be REPEAT_X, REPEAT_Y, REPEAT_BOTH or REPEAT_NONE
     */
    public int getRepeatType() {
        return type;
    }

    @Override
    protected AttributeValue parseCssValue( String valueStr, boolean important ) {
        BackgroundRepeat br = new BackgroundRepeat();
        // The text is stored before the inherit check. For inherit, the shared INHERIT value is
        // returned and this new instance is dropped.
        br.setString( valueStr );

        String lower = valueStr.toLowerCase().trim();

        if( "inherit".equals( lower ) ) {
            return INHERIT;
        }

        if( lower.equals( "repeat" ) ) {
            br.type = REPEAT_BOTH;
            return br;
        }

        // Only repeat needs an exact match. The other three are prefix tests, so for example
        // "repeat-x foo" still gives REPEAT_X. Anything else returns null.
        if( lower.startsWith( "repeat-x" ) ) {
            br.type = REPEAT_X;
            return br;
        }

        if( lower.startsWith( "repeat-y" ) ) {
            br.type = REPEAT_Y;
            return br;
        }

        if( lower.startsWith( "no-repeat" ) ) {
            br.type = REPEAT_NONE;
            return br;
        }

        return null;
    }

    @Override
    public boolean equals( Object obj ) {
        if( obj != null && obj instanceof BackgroundRepeat other ) {
            if( isImportant() != other.isImportant() ) {
                return false;
            }
            return type == other.type;
        } else {
            return false;
        }
    }

}
