package com.inet.html.parser.converter;

import java.util.HashMap;

/**
 * Defines the border style renderer.
 *
 */
public class BorderStyleValue extends SingleAttributeValue {

    // values
    /** none: no border */
    public static final int NONE = 0;

    /** inset: the border is a 3D inset with the color value */
    public static final int INSET = 1;

    /** groove: the border is the color shown as a grooved border */
    public static final int GROOVE = 2;

    /** outset: the border is a 3D outset with the color value. */
    public static final int OUTSET = 3;

    /** ridge: the border is the color shown as a ridged border */
    public static final int RIDGE = 4;

    /** dotted: the border is the color shown as a dotted border */
    public static final int DOTTED = 5;

    /** dashed: the border is the color shown as a dashed border */
    public static final int DASHED = 6;

    /** solid: the border is a solid rectangle filled with the color value */
    public static final int SOLID = 7;

    /** double: the border is two parallel rectangle lines filled with the color value */
    public static final int DOUBLE = 8;

    /** hidden: no border is shown; the layout behaves as usual */
    public static final int HIDDEN = 9;

    /** lnfdefault: the border is the default style for the platform */
    public static final int LNF_DEFAULT = 10;

    private int style;

    /**
     * MAP is declared before the static block so it exists when factory fills it. It holds one
     * shared instance per lowercase keyword.
     */
    private static final HashMap<String, BorderStyleValue> MAP = new HashMap<>();

    static final BorderStyleValue PARSER;

    static {
        factory( "none", NONE ); //   : no border
        factory( "hidden", HIDDEN ); //   :  layout behaves as usual
        factory( "dotted", DOTTED ); //   : the border is the color shown as a dotted border
        factory( "dashed", DASHED ); //   : the border is the color shown as a dashed border
        factory( "solid", SOLID ); //     : the border is a solid rectangle filled with the color value
        factory( "double", DOUBLE ); //    : the border is two parallel rectangle lines filled with the color value
        factory( "groove", GROOVE ); //   : the border is the color shown as a grooved border
        factory( "ridge", RIDGE ); //    : the border is the color shown as a ridged border
        factory( "inset", INSET ); //    : the border is a 3D inset with the color value
        factory( "outset", OUTSET ); //   : the border is a 3D outset with the color value
        factory( "lnfdefault", LNF_DEFAULT ); //   : the border is the default style for the platform
        // This must stay after the factory calls: PARSER is the registered "none" instance.
        PARSER = MAP.get( "none" );
    }

    /**
     * Default constructor for builders.
     *
     * @param strValue string of css property
     * @param intValue the style int value
     */
    public BorderStyleValue( String strValue, int intValue ) {
        super();
        style = intValue;
        setString( strValue );
    }

    private BorderStyleValue() {
        super();
    }

    /**
     * Registers one instance under its keyword; a repeated keyword would replace the earlier
     * entry.
     */
    private static void factory( String strValue, int intValue ) {
        BorderStyleValue style = new BorderStyleValue();
        style.style = intValue;
        style.setString( strValue );
        MAP.put( strValue, style );
    }

    /**
     * Return style
     *
     * @return Returns the style.
     */
    public int getStyle() {
        return style;
    }

    @Override
    protected AttributeValue parseCssValue( String valueStr, boolean important ) {
        // "inherit" is matched case-insensitively before the map lookup.
        if( "inherit".equalsIgnoreCase( valueStr ) ) {
            return INHERIT;
        }
        // Input is lowercased but not trimmed, so " solid" misses and yields null, as does null
        // input. The shared instances are returned as they are, and the important argument is not
        // applied to them.
        return MAP.get( valueStr != null ? valueStr.toLowerCase() : null );
    }

    @Override
    public boolean equals( Object obj ) {
        // Compares importance and style only; the keyword string is ignored.
        if( obj != null && obj instanceof BorderStyleValue other ) {
            if( isImportant() != other.isImportant() ) {
                return false;
            }
            return style == other.style;
        } else {
            return false;
        }
    }
}
