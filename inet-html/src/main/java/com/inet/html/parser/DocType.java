package com.inet.html.parser;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * This class interpret DocTyp tags and transform them in one of the standard doc types
 */
public class DocType {

    /**
     * The available types of HTML
     */
    public enum Type {

        /**
         * The code was detected to have errors
         */
        quirks,

        /**
         * HTML Type, also used for unknown type
         */
        HTML,

        /**
         * XHTML Type
         */
        XHTML
    }

    /**
     * Sub variants for HTML and XHTML
     */
    public enum Variant {

        /**
         * The code must follow the standard but some elements are allowed that are declared as deprecated.
         */
        Transitional,

        /**
         * This standard is used when strict the original standard is used. Deprecated elements are not allowed.
         */
        Strict,

        /**
         * This type is used by OHTML pages that uses frames.
         */
        Frameset
    }

    private static final String PREFIX = "<!DOCTYPE html PUBLIC \"-//W3C//DTD ";

    private static final String SUFFIX = "\">";

    private static final String HTML5 = "<!DOCTYPE html>";

    private static final NumberFormat VERSION_FORMAT;
    static {
        // The fixed US symbols keep the decimal separator a dot in every default locale. The
        // pattern "0.0#" gives "4.01", "3.2", "2.0" and "1.0".
        DecimalFormatSymbols symbols = new DecimalFormatSymbols( Locale.US );
        VERSION_FORMAT = new DecimalFormat( "0.0#", symbols );
    }

    private Type type;

    private float version;

    private Variant variant;

    /**
     * Construct a quirk standard that is transitional an has version HTML 3
     */
    public DocType() {
        // Same state that parseDocType(null) sets.
        type = Type.quirks;
        version = 3.2f;
        variant = Variant.Transitional;
    }

    /**
     * Construct a specified document type
     * 
     * @param type the main document type
     * @param version the version
     * @param variant the variant
     */
    public DocType( Type type, float version, Variant variant ) {
        this.type = type;
        this.version = version;
        this.variant = variant;
    }

    /**
     * Parse the pure doc type string.
     * 
     * @param docType Doc Type string inside the <code>&lt;!DOCTYPE LINE&gt;</code> tag from a HTML page without the
     *            surrounding &lt;!DOCTYPE and &gt; tags.
     */
    public void parseDocType( String docType ) {
        if( docType == null ) {
            type = Type.quirks;
            version = 3.2f;
            variant = Variant.Transitional;
            return;
        }
        int pos = docType.indexOf( "-//W3C//DTD " );
        // The marker must follow some text. A string that begins with the marker takes the
        // plain-text branch below.
        if( pos > 0 ) {
            // 12 is the length of "-//W3C//DTD ", so pos moves to the first character of the type
            // name.
            pos = pos + 12;
            int end = docType.indexOf( "//", pos );
            if( end > 0 ) {
                // For the public identifier "-//W3C//DTD HTML 4.01 Transitional//EN", this leaves
                // "HTML 4.01 Transitional".
                docType = docType.substring( pos, end ).trim();
                pos = docType.indexOf( ' ' );
                // If there is no space after the type name, the whole string is ignored and the
                // previous state stays.
                if( pos > 0 ) {
                    String typeName = docType.substring( 0, pos );
                    if( typeName.equals( "HTML" ) ) {
                        setType( Type.HTML );
                    } else if( typeName.equals( "XHTML" ) ) {
                        setType( Type.XHTML );
                    } else {
                        setType( Type.quirks );
                        // For an unknown type name, version and variant keep their previous
                        // values.
                        return;
                    }
                    docType = docType.substring( pos ).trim();
                    pos = docType.indexOf( ' ' );
                    if( pos < 0 ) {
                        pos = docType.length();
                    }
                    try {
                        setVersion( Float.parseFloat( docType.substring( 0, pos ) ) );
                    } catch( Throwable e ) {
                        // A version that does not parse as a float turns the result into quirks,
                        // replacing the HTML or XHTML type set just before.
                        setType( Type.quirks );
                        return;
                    }
                    docType = docType.substring( pos ).trim();
                    if( docType.length() == 0 ) {
                        // With no variant word, versions from 2 up to below 4 default to
                        // Transitional and all others to Strict. For example, "HTML 3.2" gives
                        // Transitional and "XHTML 1.1" gives Strict.
                        setVariant( version >= 2 && version < 4 ? Variant.Transitional : Variant.Strict );
                    } else if( docType.equalsIgnoreCase( "Frameset" ) ) {
                        setVariant( Variant.Frameset );
                    } else if( docType.equalsIgnoreCase( "Strict" ) ) {
                        setVariant( Variant.Strict );
                    } else if( docType.contains( "Loose" ) ) {
                        setVariant( Variant.Transitional );
                    }
                }
            }
        } else {
            // find normal HTML text e.g. <!DOCTYPE HTML> used in HTML 4.x and 5.x
            if( docType.toLowerCase().contains( "html" ) ) {
                type = Type.HTML;
                version = 4.01f;
                variant = Variant.Transitional;
            }
            // This runs after the check above, so a bare "html" keeps type and variant and only
            // raises the version to 5.0.
            if( docType.toLowerCase().trim().equals( "html" ) ) {
                version = 5.0f;
            }
        }
    }

    /**
     * Generate a valid header from the type.
     * 
     * @return a valid doc type text
     */
    public String getTypeString() {
        String dtd = null;
        // This switch also normalises the version field in place, so getVersion() can return a
        // different value after this call. For example, HTML 4.0 becomes 4.01, HTML 1.0 becomes 2,
        // and XHTML 2.0 becomes 1.1.
        switch( type ) {
            case quirks:
                // Quirks has no doctype line, so null is returned.
                return null;
            case HTML:
                if( version >= 5 ) {
                    return HTML5;
                }
                if( version <= 2 ) {
                    version = 2;
                }
                if( version >= 4 && version < 5 ) {
                    version = 4.01f;
                    // Transitional is written as "loose" in the DTD file name. Strict and Frameset
                    // use their lowercased names.
                    dtd = "http://www.w3.org/TR/html4/"
                        + (variant != Variant.Transitional ? variant.name().toLowerCase() : "loose") + ".dtd";
                }
                break;
            case XHTML:
                if( version <= 1 ) {
                    version = 1;
                    dtd = "http://www.w3.org/TR/xhtml1/DTD/xhtml1-" + variant.name().toLowerCase() + ".dtd";
                }
                // Both tests run in order. After the first one sets 1, this one is false, so only
                // one branch applies.
                if( version > 1 ) {
                    version = 1.1f;
                    dtd = "http://www.w3.org/TR/xhtml11/DTD/xhtml11.dtd";
                }
                break;
        }

        StringBuilder typeBuilder = new StringBuilder( PREFIX );
        typeBuilder.append( type.name() ).append( ' ' ).append( VERSION_FORMAT.format( version ) );
        // Only HTML 4.01 and XHTML 1.0 carry the variant word, as in "HTML 4.01 Strict". HTML 2
        // and 3.x and XHTML 1.1 carry none.
        if( version >= 4f && type  == Type.HTML || version == 1f && type == Type.XHTML ) {
            typeBuilder.append( ' ' ).append( variant.name() );
        }
        typeBuilder.append( "//EN" );
        if( dtd != null ) {
            typeBuilder.append( "\" \"" ).append( dtd );
        }
        typeBuilder.append( SUFFIX );
        return typeBuilder.toString();
    }

    /**
     * Get the type of this doc type.
     * 
     * @return the type
     */
    public Type getType() {
        return type;
    }

    /**
     * Set the type of this doc type.
     * 
     * @param type the type to set
     */
    public void setType( Type type ) {
        this.type = type;
    }

    /**
     * Get the version of this doc type.
     * 
     * @return the version
     */
    public float getVersion() {
        return version;
    }

    /**
     * Set the version of this doc type.
     * 
     * @param version the version to set
     */
    public void setVersion( float version ) {
        this.version = version;
    }

    /**
     * Get the variant of this type.
     * 
     * @return the variant
     */
    public Variant getVariant() {
        return variant;
    }

    /**
     * Set the variant of this type.
     * 
     * @param variant the variant to set
     */
    public void setVariant( Variant variant ) {
        this.variant = variant;
    }

    /**
     * Is this a type V4 or heigher
     * 
     * @return true if is a type HTML 4 or above
     */
    public boolean isHTML4OrHigher() {
        // Every XHTML counts, whatever its version.
        return type == Type.XHTML || type == Type.HTML && version >= 4;
    }

    /**
     * Return if this HTML code parsed from an loose (quirk or transational) type.
     * 
     * @return if this a HTML source with a loose doc type
     */
    public boolean isLooseType() {
        switch( type ) {
            case quirks:
                return true;
            case XHTML:
                return false;
            case HTML:
                // HTML 5 is never loose, even with the Transitional variant that parsing a bare
                // "html" leaves.
                return version < 5 && variant == Variant.Transitional;
        }
        return false;
    }

}
