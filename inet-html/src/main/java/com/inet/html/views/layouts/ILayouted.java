package com.inet.html.views.layouts;

/**
 * All views which have handled their childs by a Layout manager.
 */
public interface ILayouted {
    /**
     * perform the prelayout
     */
    public void performPreLayout();

    /**
     * get the associated layout
     * 
     * @return the layout
     */
    public Layout getLayout();

    /**
     * use this value as maximum width for the box. The width may be corrected by the layout.
     * 
     * @param width int
     */
    public void predictWidth( int width );
}
