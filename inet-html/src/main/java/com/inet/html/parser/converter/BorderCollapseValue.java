/*
 * Parses border-collapse into COLLAPSE or SEPARATE. inherit gives the shared INHERIT value, and
 * any other text gives null.
 */
package com.inet.html.parser.converter;

/**
 * BorderCollapseValue
 */
public class BorderCollapseValue extends SingleAttributeValue {

    static final BorderCollapseValue PARSER = new BorderCollapseValue();

    // values
    public static final int COLLAPSE = 1;

    public static final int SEPARATE = 0;

    /**
     * An int field starts at 0, which equals SEPARATE, so an instance that is never parsed reads
     * as separate.
     */
    private int type;

    /**
     * @return the collapse type should be COLLAPSE or SEPARATE
     */
    public int getCollapseType() {
        return type;
    }

    @Override
    protected AttributeValue parseCssValue( String valueStr, boolean important ) {
        BorderCollapseValue br = new BorderCollapseValue();
        String lower = valueStr.toLowerCase().trim();
        br.setString( valueStr );

        if( "inherit".equals( lower ) ) {
            return INHERIT;
        }

        // Matches are exact after lowercasing and trimming, so "collapse x" is rejected.
        if( lower.equals( "collapse" ) ) {
            br.type = COLLAPSE;
            return br;
        }

        if( lower.equals( "separate" ) ) {
            br.type = SEPARATE;
            return br;
        }

        return null;
    }

    @Override
    public boolean equals( Object obj ) {
        // Compares importance and type only; the stored text does not take part.
        if( obj != null && obj instanceof BorderCollapseValue other ) {
            if( isImportant() != other.isImportant() ) {
                return false;
            }
            return type == other.type;
        } else {
            return false;
        }
    }

}
