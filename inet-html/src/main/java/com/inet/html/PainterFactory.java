package com.inet.html;

/**
 * Creates the {@link ViewPainter} that {@link InetHtmlFactory} hands to each view it creates.
 */
public interface PainterFactory {

    /**
     * Create a painter for a new view.
     *
     * @return the painter, or null if the view paints itself
     */
    ViewPainter createInstance();
}
