package com.inet.editor.parser;

import java.util.Hashtable;

import javax.swing.text.html.parser.DTD;
import javax.swing.text.html.parser.Element;
import javax.swing.text.html.parser.Entity;

/**
 * One parser run over the shared document type description of a ParserDelegator. The parsing is done by the JDK's
 * DocumentParser; elements and entities are looked up through the ParserDelegator.
 */
public class DocumentParser extends javax.swing.text.html.parser.DocumentParser {

    /**
     * Create a parser for one run.
     *
     * @param delegator the delegator that holds the shared DTD and looks up its elements and entities
     */
    public DocumentParser(ParserDelegator delegator) {
        // A new DelegatorDTD is made for each parser. It wraps the delegator and does not copy the
        // shared DTD's elements.
        super(new DelegatorDTD(delegator));
    }

    /**
     * The shared DTD as the parser sees it: its elements and entities come from the ParserDelegator.
     */
    private static class DelegatorDTD extends DTD {

        private final ParserDelegator delegator;

        DelegatorDTD(ParserDelegator delegator) {
            // Only the name is taken from the shared DTD.
            super(delegator.getDtd().getName());
            this.delegator = delegator;
            // DTD.elementExists can not be overridden; it asks elementHash for the name.
            elementHash = new Hashtable<String, Element>() {
                @Override
                public Element get(Object name) {
                    // Unknown names give null, as a plain hashtable would, so elementExists
                    // answers false for them.
                    return delegator.elementExists((String)name) ? delegator.getElement((String)name) : null;
                }
            };
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Element getElement(String name) {
            // The DTD constructor fetches its standard elements (html, head, body, ...) and redefines "unknown" with
            // the values it already has before the delegator is set; the shared DTD has them all.
            return delegator == null ? ParserDelegator.DEFAULT_DTD.getElement(name) : delegator.getElement(name);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Entity getEntity(String name) {
            // Entities are always looked up in the delegator.
            return delegator.getEntity(name);
        }
    }
}
