package com.inet.html.parser.converter;

import java.util.Hashtable;

/**
 * The CSS overflow-wrap value.
 * 
 */
public class OverflowWrap extends SingleAttributeValue {

    private final static String         BREAK_WORD_STRING      = "break-word";

    private final static String         ANYWHERE_STRING        = "anywhere";

    private final static String         NORMAL_STRING          = "normal";

    /**
     * The default (does nothing)
     */
    public static final byte            NORMAL                 = 0;

    /**
     * A new line is allowed if a word is longer than the div content.
     */
    public static final byte            ANYWHERE               = 1;

    /**
     * A new line is allowed if a word is longer than the div content.
     */
    public static final byte            BREAK_WORD             = 2;

    /**
     * One shared instance per keyword; parsing and getOverflow hand out these instances rather
     * than new ones.
     */
    private static final Hashtable<String, OverflowWrap> MAP   = new Hashtable<>();

    /**
     * Instance on which parseCssValue is called; it is the shared NORMAL value.
     */
    final static OverflowWrap           PARSER;

    private byte                         value;

    static {
        factory( NORMAL_STRING, NORMAL );
        factory( ANYWHERE_STRING, ANYWHERE );
        factory( BREAK_WORD_STRING, BREAK_WORD );

        // Needs the NORMAL entry, so it must stay after the factory calls.
        PARSER = MAP.get( NORMAL_STRING );
    }

    /**
     * get the overflow wrap value as shared Object
     * 
     * @param break_wordValue (like #NORMAL, #BREAK_WORD)
     * @return the overflow wrap value, NORMAL for unknown values
     */
    public static OverflowWrap getOverflow( byte break_wordValue ) {
        // Any byte other than ANYWHERE or BREAK_WORD maps to NORMAL, e.g. 7 gives the normal
        // instance.
        switch( break_wordValue ) {
            case ANYWHERE:
                return MAP.get( ANYWHERE_STRING );
            case BREAK_WORD:
                return MAP.get( BREAK_WORD_STRING );
            default:
                return MAP.get( NORMAL_STRING );
        }
    }

    private static void factory( String strValue, byte intValue ) {
        OverflowWrap overflow = new OverflowWrap();
        overflow.setString( strValue );
        overflow.value = intValue;
        MAP.put( strValue, overflow );
    }

    /**
     * get the overflow mode
     * @return the overflow mode
     */
    public byte getOverflow() {
        return value;
    }

    @Override
    protected AttributeValue parseCssValue( String valueStr, boolean important ) {
        // Matching ignores case, e.g. "Break-Word" gives BREAK_WORD; an unknown keyword returns
        // null and the important flag is not applied.
        return MAP.get( valueStr.toLowerCase() );
    }

    @Override
    public boolean equals( Object obj ) {
        if( obj != null && obj instanceof OverflowWrap ) {
            OverflowWrap src = (OverflowWrap)obj;
            // Values with the same keyword but a different important flag are not equal.
            if( isImportant() != src.isImportant() ) {
                return false;
            }
            return value == src.value;
        }
        return false;
    }
}
