package com.inet.html.parser.converter;

/**
 * Defines the background size.
 */
public class BackgroundSize extends SingleAttributeValue {

    private LengthUnit percentX;

    private LengthUnit percentY;

    private boolean isContain;

    private boolean isCover;

    static final BackgroundSize PARSER = new BackgroundSize();

    /**
     * default constructor
     */
    public BackgroundSize() {
        isContain = false;
        isCover = false;
        // Both axes start as auto, so a fresh instance reports isAuto as true.
        percentX = (LengthUnit)LengthUnit.PARSER.parseCssValue( "auto", false );
        percentY = (LengthUnit)LengthUnit.PARSER.parseCssValue( "auto", false );
    }

    @Override
    public boolean equals( Object obj ) {
        if( obj != null && obj instanceof BackgroundSize other ) {
            if( other.isImportant() != isImportant() ) {
                return false;
            }
            // Compares importance, both lengths and the contain and cover flags, but not the
            // original string.
            if( !percentX.equals( other.getPercentX() ) || !percentY.equals( other.getPercentY() ) ) {
                return false;
            }
            if( isContain != other.isContain || isCover != other.isCover ) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * @return Returns the percentX.
     */
    public LengthUnit getPercentX() {
        return percentX;
    }

    /**
     * @return Returns the percentY.
     */
    public LengthUnit getPercentY() {
        return percentY;
    }

    /**
     * @return true if both sizes are auto and neither contain nor cover is set
     */
    public boolean isAuto() {
        return percentX.isAuto() && percentY.isAuto() && !isContain && !isCover;
    }

    @Override
    protected AttributeValue parseCssValue( String valueStr, boolean important ) {
        String value = valueStr.toLowerCase().trim();
        if( "inherit".equals( value ) ) {
            return INHERIT;
        }

        // A new instance is built for every call, so the shared PARSER is never changed.
        BackgroundSize size = new BackgroundSize();
        size.setImportant( important );
        size.setString( valueStr );

        // The value is already lowercased and trimmed; a leading contain or cover wins and any
        // later tokens are ignored.
        String[] parts = value.split( "[\\s\\t]+" );
        if( parts != null && parts.length != 0 ) {
            if( "contain".equalsIgnoreCase( parts[0] ) ) {
                size.isContain = true;
                return size;
            } else if( "cover".equalsIgnoreCase( parts[0] ) ) {
                size.isCover = true;
                return size;
            }
            // One token sets only the width and leaves the height auto; tokens after the second
            // are dropped. An empty value still yields one empty token.
            if( parts.length == 1 ) {
                size.percentX = new LengthUnit( parts[0] );
            } else {
                size.percentX = new LengthUnit( parts[0] );
                size.percentY = new LengthUnit( parts[1] );
            }
        }

        return size;
    }

    /**
     * @return return true if the picture should be automatically resized, so that there is no horizontal repetition of
     *         the background image. The image may not completely cover the background area (it may be clipped
     *         vertically).
     */
    public boolean isCover() {
        return isCover;
    }

    /**
     * @return return true if the picture should be automatically resized, so that there is no vertical repetition of the
     *         background image. The image may not cover the background area horizontally.
     */
    public boolean isContain() {
        return isContain;
    }

    @Override
    public String toString() {

        if( isContain ) {
            return "contain";
        } else if( isCover ) {
            return "cover";
        }

        // An auto height is omitted, so "50% auto" prints as the width alone.
        StringBuilder b = new StringBuilder();
        b.append( percentX.toString() );
        if( !percentY.isAuto() ) {
            b.append( ' ' ).append( percentY.toString() );
        }
        return b.toString();
    }
}
