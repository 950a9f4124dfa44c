package com.inet.html.css;

/**
 * If a class added a listener to it an a method is called on this class, the listener will be notified with this interface about what was changed.
 */
public interface CSSChangeListener {

    /**
     * This method is called, if a css entry was modified. The selector contains information about what is happend.
     *
     * @param selector A new css entry, which have impact of this class.
     */
    void handleNewCSSEntry( Selector selector );
}
