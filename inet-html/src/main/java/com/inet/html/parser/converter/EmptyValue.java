package com.inet.html.parser.converter;

import com.inet.html.InetHtmlDocument;

/**
 * This is a special helper class representing an empty value. It must not have a value but can be used to reset a style.
 *
 */
public class EmptyValue extends HtmlAttribute {

    /**
     * Parser instance.
     */
    public static final EmptyValue PARSER = new EmptyValue();
    static {
        PARSER.setString("");
    }

    @Override
    AttributeValue parseHtmlValue(InetHtmlDocument doc, String valueStr) {
        return PARSER;
    }

    @Override
    protected AttributeValue parseCssValue(String value, boolean important) {
        // The shared PARSER is never marked important, so an important empty value gets its own
        // instance. Every other input maps to the shared one.
        if (important) {
            EmptyValue ev = new EmptyValue();
            ev.setString("");
            ev.setImportant(important);
            return ev;
        }
        return PARSER;
    }

}
