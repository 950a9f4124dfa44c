package com.inet.html.views;

import java.awt.Rectangle;

/**
 * A view with the information about a view position. This class defines also a <b>fallback</b> case which is used for
 * copy operations. It is used when the text position is not absolute correct but a child exists where the text can be
 * wrapped correct. For example <br>
 * &lt;br&gt;Text&lt;br&gt;<br>
 * the second text will start relative at x=0. But for wrap we needs a parent who provide a paint area with a left
 * border. This left border is the child.
 */
public class ViewPositionInfo extends Rectangle {

    private static final long serialVersionUID = 1L;

    private BoxView view;
    private boolean fallback;

    /**
     * Creates a new <code>ViewPositionInfo</code>.
     *
     * @param rect the Rectangle
     * @param view the View
     * @param fallback true if the position is a fallback case
     */
    public ViewPositionInfo( Rectangle rect, BoxView view, boolean fallback ) {
        // With a null rectangle the bounds stay at Rectangle's defaults of 0,0,0,0.
        if( rect != null ) {
            height = rect.height;
            width = rect.width;
            x = rect.x;
            y = rect.y;
        }
        // Fallback marks a position taken from a child's paint area rather than an exact text
        // position.
        this.fallback = fallback;
        this.view = view;
    }

    /**
     *  get the View
     * 
     * @return view the View
     */
    public BoxView getView() {
        return view;
    }

    /**
     * get the fallback field
     * 
     * @return <code>fallback</code>. If true the position is a fallback case.
     */
    public boolean isFallback() {
        return fallback;
    }
}
