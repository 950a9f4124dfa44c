package com.inet.html.css;

import java.util.HashMap;

/**
 * The tags and attributes of HTML as they are used as names and attribute keys of the elements of an
 * InetHtmlDocument. The constant names equal the names of the tags and attributes of
 * {@link javax.swing.text.html.HTML} in upper case.
 */
public class HTML {

    /**
     * The known tags by their lower-case names.
     */
    private static final HashMap<String, Tag>       TAGS       = new HashMap<>();

    /**
     * The known attributes by their names.
     */
    private static final HashMap<String, Attribute> ATTRIBUTES = new HashMap<>();

    static {
        // Tags are registered under their lower-case HTML name from toString, so getTag("P")
        // returns null.
        for( Tag tag : Tag.values() ) {
            // the virtual tags are no tags of an HTML source
            if( tag != Tag.IMPLIED && tag != Tag.CONTENT && tag != Tag.CSSALL ) {
                TAGS.put( tag.toString(), tag );
            }
        }
        // Unlike tags, every attribute constant is registered, DUMMY and ENDTAG included.
        for( Attribute attribute : Attribute.values() ) {
            // Tags and attributes use separate maps, so a name such as "span" or "style" can be
            // both a tag and an attribute.
            ATTRIBUTES.put( attribute.toString(), attribute );
        }
    }

    /**
     * The HTML tags. The value of the name attribute of an element is one of these tags, or the
     * lower-case name of an unknown tag as String.
     */
    public enum Tag {
        /**
         * Each name must be unique among the registered tags, because a duplicate would replace
         * the earlier constant in TAGS.
         */
        A( "a" ),
        ADDRESS( "address" ),
        APPLET( "applet" ),
        AREA( "area" ),
        B( "b" ),
        BASE( "base" ),
        BASEFONT( "basefont" ),
        BIG( "big" ),
        BLOCKQUOTE( "blockquote" ),
        BODY( "body" ),
        BR( "br" ),
        CAPTION( "caption" ),
        CENTER( "center" ),
        CITE( "cite" ),
        CODE( "code" ),
        DD( "dd" ),
        DFN( "dfn" ),
        DIR( "dir" ),
        DIV( "div" ),
        DL( "dl" ),
        DT( "dt" ),
        EM( "em" ),
        FONT( "font" ),
        FORM( "form" ),
        FRAME( "frame" ),
        FRAMESET( "frameset" ),
        H1( "h1" ),
        H2( "h2" ),
        H3( "h3" ),
        H4( "h4" ),
        H5( "h5" ),
        H6( "h6" ),
        HEAD( "head" ),
        HR( "hr" ),
        HTML( "html" ),
        I( "i" ),
        IMG( "img" ),
        INPUT( "input" ),
        ISINDEX( "isindex" ),
        KBD( "kbd" ),
        LI( "li" ),
        LINK( "link" ),
        MAP( "map" ),
        MENU( "menu" ),
        META( "meta" ),
        NOBR( "nobr" ),
        NOFRAMES( "noframes" ),
        OBJECT( "object" ),
        OL( "ol" ),
        OPTION( "option" ),
        P( "p" ),
        PARAM( "param" ),
        PRE( "pre" ),
        SAMP( "samp" ),
        SCRIPT( "script" ),
        SELECT( "select" ),
        SMALL( "small" ),
        SPAN( "span" ),
        STRIKE( "strike" ),
        S( "s" ),
        STRONG( "strong" ),
        STYLE( "style" ),
        SUB( "sub" ),
        SUP( "sup" ),
        TABLE( "table" ),
        TD( "td" ),
        TEXTAREA( "textarea" ),
        TH( "th" ),
        TITLE( "title" ),
        TR( "tr" ),
        TT( "tt" ),
        U( "u" ),
        UL( "ul" ),
        VAR( "var" ),
        THEAD( "thead" ),
        TBODY( "tbody" ),
        TFOOT( "tfoot" ),
        COLGROUP( "colgroup" ),
        COL( "col" ),
        /** the anonymous block that holds inline content beside blocks */
        IMPLIED( "p-implied" ),
        /** a leaf with text */
        CONTENT( "content" ),
        /** the bucket of the style rules that apply to all tags */
        CSSALL( "*" );

        private final String name;

        /**
         * Create a tag.
         *
         * @param name the name of the tag as written in HTML
         */
        Tag( String name ) {
            this.name = name;
        }

        /**
         * Returns the name of the tag as written in HTML.
         *
         * @return the lower-case tag name
         */
        @Override
        public String toString() {
            // TAGS is keyed by this text, so changing a name changes what getTag finds.
            return name;
        }
    }

    /**
     * The HTML attributes, the keys of the attributes of the elements.
     */
    public enum Attribute {
        /**
         * Each name must be unique, because a duplicate would replace the earlier constant in
         * ATTRIBUTES.
         */
        FACE( "face" ),
        COMMENT( "comment" ),
        SIZE( "size" ),
        COLOR( "color" ),
        CLEAR( "clear" ),
        BACKGROUND( "background" ),
        BGCOLOR( "bgcolor" ),
        TEXT( "text" ),
        LINK( "link" ),
        VLINK( "vlink" ),
        ALINK( "alink" ),
        WIDTH( "width" ),
        HEIGHT( "height" ),
        ALIGN( "align" ),
        NAME( "name" ),
        HREF( "href" ),
        REL( "rel" ),
        REV( "rev" ),
        TITLE( "title" ),
        TARGET( "target" ),
        SHAPE( "shape" ),
        COORDS( "coords" ),
        ISMAP( "ismap" ),
        NOHREF( "nohref" ),
        ALT( "alt" ),
        ID( "id" ),
        SRC( "src" ),
        HSPACE( "hspace" ),
        VSPACE( "vspace" ),
        USEMAP( "usemap" ),
        LOWSRC( "lowsrc" ),
        CODEBASE( "codebase" ),
        CODE( "code" ),
        ARCHIVE( "archive" ),
        VALUE( "value" ),
        VALUETYPE( "valuetype" ),
        TYPE( "type" ),
        CLASS( "class" ),
        STYLE( "style" ),
        LANG( "lang" ),
        DIR( "dir" ),
        DECLARE( "declare" ),
        CLASSID( "classid" ),
        DATA( "data" ),
        CODETYPE( "codetype" ),
        STANDBY( "standby" ),
        BORDER( "border" ),
        SHAPES( "shapes" ),
        NOSHADE( "noshade" ),
        COMPACT( "compact" ),
        START( "start" ),
        ACTION( "action" ),
        METHOD( "method" ),
        ENCTYPE( "enctype" ),
        CHECKED( "checked" ),
        MAXLENGTH( "maxlength" ),
        MULTIPLE( "multiple" ),
        SELECTED( "selected" ),
        ROWS( "rows" ),
        COLS( "cols" ),
        DUMMY( "dummy" ),
        CELLSPACING( "cellspacing" ),
        CELLPADDING( "cellpadding" ),
        VALIGN( "valign" ),
        HALIGN( "halign" ),
        NOWRAP( "nowrap" ),
        ROWSPAN( "rowspan" ),
        COLSPAN( "colspan" ),
        PROMPT( "prompt" ),
        HTTP_EQUIV( "http-equiv" ),
        CONTENT( "content" ),
        LANGUAGE( "language" ),
        VERSION( "version" ),
        N( "n" ),
        FRAMEBORDER( "frameborder" ),
        MARGINWIDTH( "marginwidth" ),
        MARGINHEIGHT( "marginheight" ),
        SCROLLING( "scrolling" ),
        NORESIZE( "noresize" ),
        MEDIA( "media" ),
        ENDTAG( "endtag" ),
        CHARSET( "charset" ),
        SPAN( "span" ),
        UNICODE_BIDI( "unicode-bidi" ),
        WRAP( "wrap" );

        private final String name;

        /**
         * Create an attribute.
         *
         * @param name the name of the attribute as written in HTML
         */
        Attribute( String name ) {
            this.name = name;
        }

        /**
         * Returns the name of the attribute as written in HTML.
         *
         * @return the attribute name
         */
        @Override
        public String toString() {
            // ATTRIBUTES is keyed by this text, so getAttributeKey needs it exactly, hyphens
            // included, as in "http-equiv".
            return name;
        }
    }

    /**
     * The key of an attribute that is not one of {@link Attribute}. Two keys with the same name are equal.
     */
    public static class UnknownAttribute {

        /**
         * Must not be null, because equals and hashCode dereference it.
         */
        private final String name;

        /**
         * Create the key of an unknown attribute.
         *
         * @param name the name of the attribute as written in HTML
         */
        public UnknownAttribute( String name ) {
            this.name = name;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean equals( Object obj ) {
            // Equal only to another UnknownAttribute, never to an Attribute constant or a String:
            // new UnknownAttribute("face") does not equal Attribute.FACE.
            return obj instanceof UnknownAttribute && name.equals( ((UnknownAttribute)obj).name );
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int hashCode() {
            // Hashes the name alone, consistent with equals, so two keys with the same name find
            // the same entry in a HashMap.
            return name.hashCode();
        }

        /**
         * Returns the name of the attribute.
         *
         * @return the attribute name
         */
        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Get the tag with the given name.
     *
     * @param tagName the lower-case name of the tag
     * @return the tag or null if the name is not a known tag
     */
    public static Tag getTag( String tagName ) {
        // Also returns null for the virtual tags, so getTag("p-implied"), getTag("content") and
        // getTag("*") find nothing.
        return TAGS.get( tagName );
    }

    /**
     * Get the attribute with the given name.
     *
     * @param attributeName the lower-case name of the attribute
     * @return the attribute or null if the name is not a known attribute
     */
    public static Attribute getAttributeKey( String attributeName ) {
        // The lookup is case-sensitive. Unlike getTag, no registered name is left out.
        return ATTRIBUTES.get( attributeName );
    }
}
