/*
 * Sizes a view that wraps a Swing control, taking its sizes from the component's minimum, maximum
 * and preferred sizes or from style values. preLayout sets the preferred and minimum sizes.
 * layoutWidth stores the outer width in a field that layout later reads, so layoutWidth must run
 * first. Caret mapping and hit testing are not handled here: modelToView gives null, viewToModel
 * gives 0, and getViewForPosition gives null.
 */
package com.inet.html.views.layouts;

import com.inet.html.views.ControlView;
import com.inet.html.views.ViewPositionInfo;

import javax.swing.text.BadLocationException;
import javax.swing.text.Position;

/**
 * Works for text based input fields and buttons.
 */
public class ControlLayout extends Layout {

    private ControlView view;
    /**
     * Outer width set by layoutWidth and read by layout; it stays 0 until layoutWidth has run.
     */
    private int width;
    /**
     * One rectangle, reused and returned by layout and getSpan, so callers see it change on each
     * layout.
     */
    private java.awt.Rectangle span;

    public ControlLayout( ControlView view ) {
        super( view );
        this.view = view;
        span = new java.awt.Rectangle();
    }

    @Override
    public void layoutWidth() {
        javax.swing.JComponent control = view.getControlPanel();
        // With an auto width the control's preferred width is used; otherwise the style width
        // comes from adjustWidth.
        if( view.getWidthUnit().isAuto() && control != null ) {
            width = control.getPreferredSize().width;
        } else {
            width = adjustWidth();
        }
        // Buttons skip this cap; other controls are limited to the component's maximum width.
        if( !( control instanceof javax.swing.JButton ) && control != null && width > control.getMaximumSize().width ) {
            width = control.getMaximumSize().width;
        }
        setCurrentWidth( width );
        // For example, width 120 with left and right border plus padding of 3 each gives a content
        // width of 114.
        view.setContentWidth( width - view.getBox().getLeftBorderPadding() - view.getBox().getRightBorderPadding() );
    }

    @Override
    public java.awt.Rectangle layout( boolean hard ) {
        int height = adjustHeight();
        // A negative result means the style gave no height, so the preferred height is used,
        // capped at the control's maximum height.
        if( height < 0 ) { // could not set the height by style
            height = getPreferredHeight();
            javax.swing.JComponent control = view.getControlPanel();
            if( control != null && height > control.getMaximumSize().height ) {
                height = control.getMaximumSize().height;
            }
        }
        int paddingBorderX = view.getBox().getLeftBorderPadding() + view.getBox().getRightBorderPadding();
        int paddingBordery = view.getBox().getTopBorderPadding() + view.getBox().getBottomBorderPadding();
        view.setSizeContent( width - paddingBorderX, height - paddingBordery );
        span.setBounds( 0, 0, width, height );
        return span;
    }

    @Override
    public java.awt.Shape modelToView( int pos, java.awt.Shape a, Position.Bias b ) throws BadLocationException {
        return null;
    }

    @Override
    public void preLayout() {
        javax.swing.JComponent control = view.getControlPanel();
        if( control != null ) {
            java.awt.Dimension dim = control.getMinimumSize();
            java.awt.Dimension max = control.getMaximumSize();
            // Preferred sizes already set, for example by setPreferredSize, replace the component
            // maximum but never go below its minimum: min width 20 and preferredWidth 15 give 20.
            if( preferredWidth > 0 ) {
                max.width = preferredWidth;
            }
            if( getPreferredHeight() > 0 ) {
                max.height = getPreferredHeight();
            }
            minimumHeight = dim.height; // TODO limit this by the style
            minimumWidth = dim.width;
            setPreferredHeight( Math.max( dim.height, max.height ) );
            preferredWidth = Math.max( dim.width, max.width );
        }
        setPreLayouted();
    }

    @Override
    public int viewToModel( float x, float y, java.awt.Shape a, Position.Bias[] biasReturn ) {
        return 0;
    }

    public void setPreferredSize( int width, int height ) {
        super.preferredWidth = width;
        setPreferredHeight( height );
    }

    @Override
    public void predictWidth( int width ) {
        // Changes only the content width and keeps the content height; the width field used by
        // layout is not touched.
        view.setSizeContent( width, view.getContentHeight() );
    }

    @Override
    protected void calculateCollapsedMargins() {
        // There are no Childlayouts
    }

    @Override
    public void layoutVerticalAlign( int align, int baselineOffset ) {
        // base line alignment is set automatically
    }

    @Override
    public ViewPositionInfo getViewForPosition( java.awt.Point position, java.awt.Rectangle a ) {
        // if this view contains the position, no other view is before it
        return null;
    }

    @Override
    public java.awt.Rectangle getSpan() {
        return span;
    }
}
