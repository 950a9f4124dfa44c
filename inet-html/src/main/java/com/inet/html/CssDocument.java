package com.inet.html;

import com.inet.html.css.StyleResolver;

import javax.swing.text.AbstractDocument;
import javax.swing.text.Element;

/**
 * A document whose elements are styled by CSS. The views read the styles and the change counters of the document
 * through this interface.
 */
public interface CssDocument {

    /**
     * Get the style resolver that holds the style sheets of the document.
     *
     * @return the style resolver
     */
    StyleResolver getStyleResolver();

    /**
     * Get the revision of the document. It grows with every change, so a view can tell whether the document changed
     * while it worked on it.
     *
     * @return the revision
     */
    int getRevision();

    /**
     * Get the count of full reloads of the document content. It grows each time the whole content is replaced.
     *
     * @return the site count
     */
    int getSiteCount();

    /**
     * Check if the styles of virtual tags (the content elements) are read from the document. If not, the style of
     * their parent element applies.
     *
     * @return true if virtual tags have their own styles
     */
    boolean readStylesOfVirtualTags();

    /**
     * Create an anonymous block element, which wraps inline content that stands beside blocks.
     *
     * @param parent the parent of the new element
     * @return the new element; it is not added to the parent
     */
    AbstractDocument.BranchElement createAnnonymousElement( Element parent );
}
