/*
 * Parses background-position from one or two tokens into horizontal and vertical LengthUnits, and
 * writes them back as keywords or lengths. Two-token input is parsed one token at a time. The
 * first call on the shared parser builds a new object, and the second call runs on that object,
 * whose isXset and isYset flags decide where center or a bare length goes. equals compares only
 * importance and the two lengths.
 */
package com.inet.html.parser.converter;

import com.inet.html.InetHtmlDocument;

/**
 * Defines the background position.
 */
public class BackgroundPosition extends MultiAttributeValue {

    private LengthUnit percentX;

    private LengthUnit percentY;

    /**
     * Marks that a horizontal value was assigned. It is read on the following token so that center
     * or a bare length then fills Y instead of X.
     */
    private boolean isXset;

    private boolean isYset;

    /**
     * This shared instance never gets a flag set, so parsing through it always allocates a new
     * result and leaves its own fields untouched.
     */
    static final BackgroundPosition PARSER = new BackgroundPosition();

    /**
     * default constructor
     */
    public BackgroundPosition() {
        isXset = false;
        isYset = false;
        percentX = new LengthUnit();
        percentY = new LengthUnit();
    }

    @Override
    public boolean equals( Object obj ) {
        if( obj != null && obj instanceof BackgroundPosition other ) {
            if( other.isImportant() != isImportant() ) {
                return false;
            }
            if( !percentX.equals( other.getPercentX() ) || !percentY.equals( other.getPercentY() ) ) {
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

    @Override
    protected AttributeValue parseCssValue( String valueStr, boolean important ) {
        String value = valueStr.toLowerCase().trim();
        if( "inherit".equals( value ) ) {
            return INHERIT;
        }

        BackgroundPosition resolver = this;
        // Example: "left top" splits into two parts. left creates a new object with X 0%, then top
        // runs on that object and sets Y 0%. Any other token count falls through and is handled
        // below as a single token.
        if( value.indexOf( " " ) > 0 ) {
            String[] parts = value.split( "[\\s\\t]+" );
            if( parts != null && parts.length == 2 ) {
                resolver = (BackgroundPosition)resolver.parseCssValue( parts[0], important );
                // If the first token is rejected, the whole string is tried below as one length,
                // which can still return null.
                if( resolver != null ) {
                    resolver.parseCssValue( parts[1], important );
                    return resolver;
                }
            }
        }

        // The flags tested here are this object's, not resolver's. A fresh call therefore starts a
        // new object, while a second-token call keeps adding to the object it runs on.
        if( !isXset && !isYset || resolver == null ) {
            resolver = new BackgroundPosition();
        }

        // The length is parsed from the untrimmed original text before the keywords are checked.
        // It is used only when no keyword matches.
        LengthUnit len = (LengthUnit)LengthUnit.PARSER.parseCssValue( valueStr, important );

        if( value.equals( "left" ) ) {
            resolver.setPercentX( (LengthUnit)LengthUnit.PARSER.parseCssValue( "0%", important ) );
        } else if( value.equals( "right" ) ) {
            resolver.setPercentX( (LengthUnit)LengthUnit.PARSER.parseCssValue( "100%", important ) );
        } else if( value.equals( "center" ) ) {
            // center fills X unless X is already set. So "center center" gives 50% 50%, and "top
            // center" still puts 50% on X.
            if( !isXset ) {
                resolver.setPercentX( (LengthUnit)LengthUnit.PARSER.parseCssValue( "50%", important ) );
            } else {
                resolver.setPercentY( (LengthUnit)LengthUnit.PARSER.parseCssValue( "50%", important ) );
            }
        } else if( value.equals( "top" ) ) {
            resolver.setPercentY( (LengthUnit)LengthUnit.PARSER.parseCssValue( "0%", important ) );
        } else if( value.equals( "bottom" ) ) {
            resolver.setPercentY( (LengthUnit)LengthUnit.PARSER.parseCssValue( "100%", important ) );
        } else {
            if( len != null ) {
                if( !isXset ) {
                    resolver.setPercentX( len );
                } else {
                    resolver.setPercentY( len );
                }
            } else {
                return null;
            }
        }

        // For two tokens the stored string ends up as the second token, since each call overwrites
        // it.
        resolver.setString( valueStr );
        return resolver;
    }

    private void setPercentX( LengthUnit percentX ) {
        this.percentX = percentX;
        isXset = true;
    }

    private void setPercentY( LengthUnit percentY ) {
        this.percentY = percentY;
        isYset = true;
    }

    @Override
    AttributeValue parseHtmlValue( InetHtmlDocument doc, String value ) {
        return null; // html does not define any background-position
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        if( percentX != null ) {
            // Relative values 0, 0.5 and 1 are printed as keywords. Other lengths use their own
            // text unless it is "null", and a null field prints auto. The output is always the X
            // part, a space, then the Y part.
            if( percentX.getValue() == 0f && percentX.getType() == LengthUnit.REALTIVE ) {
                b.append( "left" );
            } else if( percentX.getValue() == 0.5f && percentX.getType() == LengthUnit.REALTIVE ) {
                b.append( "center" );
            } else if( percentX.getValue() == 1f && percentX.getType() == LengthUnit.REALTIVE ) {
                b.append( "right" );
            } else {
                if( !"null".equals( percentX.toString() ) ) {
                    b.append( percentX.toString() );
                }
            }
        } else {
            b.append( "auto" );
        }

        b.append( " " );

        if( percentY != null ) {
            if( percentY.getValue() == 0f && percentY.getType() == LengthUnit.REALTIVE ) {
                b.append( "top" );
            } else if( percentY.getValue() == 0.5f && percentY.getType() == LengthUnit.REALTIVE ) {
                b.append( "center" );
            } else if( percentY.getValue() == 1f && percentY.getType() == LengthUnit.REALTIVE ) {
                b.append( "bottom" );
            } else {
                if( !"null".equals( percentY.toString() ) ) {
                    b.append( percentY.toString() );
                }
            }
        } else {
            b.append( "auto" );
        }

        return b.toString();
    }
}
