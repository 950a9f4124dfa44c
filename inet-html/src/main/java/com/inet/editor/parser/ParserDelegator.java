package com.inet.editor.parser;

import com.inet.html.css.HTML;

import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.parser.DTD;
import javax.swing.text.html.parser.Element;
import javax.swing.text.html.parser.Entity;

/**
 * Parser of an HTML document. The document type description is stored globally in one instance of DTD whereas this
 * ParserDelegator is an instance just for a parser run.
 *
 */
public class ParserDelegator extends HTMLEditorKit.Parser {

    /** the shared document type description */
    public static final DTD DEFAULT_DTD;
    static {
        // An AssertionError thrown here becomes an ExceptionInInitializerError, and the class
        // cannot be used afterwards.
        try {
            //call ParserDelegator to create all needed static fields of the DTD class
            new javax.swing.text.html.parser.ParserDelegator();

            DEFAULT_DTD = DTD.getDTD("html32");
            // DTD.getDTD keeps DTDs by name, so a second call must give back the same instance as
            // the first.
            if (DEFAULT_DTD != DTD.getDTD("html32")) {
                throw new AssertionError("DTD html32 could not be initialized");
            }
        } catch (IOException ex) {
            // this is fatal
            throw new AssertionError(ex);
        }
    }

    /** shared elements of the default DTD */
    static final Element style, link, script;

    static {
        style = DEFAULT_DTD.getElement("style");
        link = DEFAULT_DTD.getElement("link");
        script = DEFAULT_DTD.getElement("script");
    }

    /** a common hash map for elements */
    private static final Map<String, Element> ELEMENT_HASH;

    /** a common hash map for entities */
    private static final Map<Object, Entity> ENTITY_HASH;

    static {
        // The DTD tables are Hashtables; holding their lock keeps the copy consistent while they
        // are iterated.
        synchronized (DEFAULT_DTD.elementHash) {
            ELEMENT_HASH = new ConcurrentHashMap<>(DEFAULT_DTD.elementHash);
        }
        synchronized (DEFAULT_DTD.entityHash) {
            // Only read after this point, so a plain HashMap is enough.
            ENTITY_HASH = new HashMap<>(DEFAULT_DTD.entityHash);
        }
    }

    /**
     * Create a parser.
     */
    public ParserDelegator() {
    }

    /**
     * Create a parser; the given DTD is ignored and the shared one is used.
     *
     * @param dtd not used
     */
    @Deprecated
    public ParserDelegator( DTD dtd ) {
        this();
    }

    /**
     * Get the shared document type description.
     *
     * @return the shared DTD
     */
    @Nonnull
    public DTD getDtd() {
        return DEFAULT_DTD;
    }

    /**
     * Check if an element with the given tag name is known.
     *
     * @param name name of the tag
     * @return true if the tag exists
     */
    boolean elementExists(String name) {
        if (HTML.getTag(name) != null) {
            return true;
        }
        switch (name) {
            case "source":
            case "figure":
            case "figcaption":
            case "video":
                return true;
            default:
                // Names added by getElement are in ELEMENT_HASH too, so they count as existing
                // afterwards.
                return !"unknown".equals(name) && ELEMENT_HASH.get(name) != null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void parse(Reader r, HTMLEditorKit.ParserCallback cb, boolean ignoreCharSet) throws IOException {
        // Each call gets a new DocumentParser, so no parse state is shared between runs.
        new DocumentParser(this).parse(r, cb, ignoreCharSet);
    }

    /**
     * Get the description for an element, creating it in the DTD if it is not known yet.
     *
     * @param name name of the element
     * @return the description
     */
    public Element getElement(String name) {
        Element e = ELEMENT_HASH.get(name);
        if (e == null) {
            // DTD.getElement defines an unknown name instead of returning null, which matters
            // because the ConcurrentHashMap rejects null values. Two threads missing the same name
            // both end up storing the one Element the DTD holds.
            synchronized (DEFAULT_DTD.elementHash) {
                e = DEFAULT_DTD.getElement(name);
                ELEMENT_HASH.put(name, e);
            }
        }
        return e;
    }

    /**
     * Get the description for an entity.
     *
     * @param name name of the entity
     * @return description or null
     */
    @Nullable
    Entity getEntity(String name) {
        return ENTITY_HASH.get(name);
    }
}
