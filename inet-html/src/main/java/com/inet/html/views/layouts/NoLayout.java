package com.inet.html.views.layouts;

import com.inet.html.views.BoxView;
import com.inet.html.views.ViewPositionInfo;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;

import javax.swing.text.BadLocationException;
import javax.swing.text.Position;

/**
 * A helper layout, which does not layout anything.
 */
public class NoLayout extends Layout {

    /**
     * A single empty rectangle is shared by layout and getSpan and is never changed here.
     */
    private Rectangle span = new Rectangle();

    /**
     * Create a layout for the given view.
     *
     * @param view target view.
     */
    public NoLayout( BoxView view ) {
        super( view );
    }

    /**
     * layout
     *
     * @param forcePreferedWidthUsage layout flag
     * @return current span
     * @see com.inet.html.views.layouts.Layout#layout(boolean)
     */
    @Override
    public Rectangle layout( boolean forcePreferedWidthUsage ) {
        return span;
    }

    /**
     * Layout size
     *
     * @see com.inet.html.views.layouts.Layout#layoutWidth()
     */
    @Override
    public void layoutWidth() {
    }

    /**
     * modelToView
     *
     * @param pos position
     * @param allocation allocated rectangle
     * @param b bias
     * @return allocated place
     * @throws BadLocationException if location is bad
     * @see com.inet.html.views.layouts.Layout#modelToView(int, Shape, Position.Bias)
     */
    @Override
    public Shape modelToView( int pos, Shape allocation, Position.Bias b ) throws BadLocationException {
        ((Rectangle)allocation).height = 16;
        return allocation;
    }

    /**
     * From view to model mapping.
     *
     * @param x current view dimension
     * @param y current view dimension
     * @param shape allocation
     * @param biasReturn bias
     * @return always 0
     * @see com.inet.html.views.layouts.Layout#viewToModel(float, float, Shape, Position.Bias[])
     */
    @Override
    public int viewToModel( float x, float y, Shape shape, Position.Bias[] biasReturn ) {
        // Every point maps to model offset 0.
        return 0;
    }

    /**
     * layout predicted values
     *
     * @param defaultValue use this width as final width
     * @see com.inet.html.views.layouts.Layout#predictWidth(int)
     */
    @Override
    public void predictWidth( int defaultValue ) {
    }

    /**
     * preLayout
     *
     * @see com.inet.html.views.layouts.Layout#preLayout()
     */
    @Override
    public void preLayout() {
    }

    /**
     * layout vertical aligning
     *
     * @param parentHeight height of parent in pixels
     * @param heightWithoutPaddingAndBorder height of this without border, padding, margins
     * @see com.inet.html.views.layouts.Layout#layoutVerticalAlign(int, int)
     */
    @Override
    public void layoutVerticalAlign( int parentHeight, int heightWithoutPaddingAndBorder ) {
    }

    /**
     * Return view, for point in the document
     *
     * @param pt a point in the document
     * @param result result rectangle
     * @return always null
     * @see com.inet.html.views.layouts.Layout#getViewForPosition(Point, java.awt.Rectangle)
     */
    @Override
    public ViewPositionInfo getViewForPosition( Point pt, Rectangle result ) {
        return null;
    }

    /**
     * Get span
     *
     * @see com.inet.html.views.layouts.Layout#getSpan()
     */
    @Override
    public Rectangle getSpan() {
        return span;
    }

    /**
     * @see com.inet.html.views.layouts.Layout#calculateCollapsedMargins()
     */
    @Override
    protected void calculateCollapsedMargins() {
    }
}
