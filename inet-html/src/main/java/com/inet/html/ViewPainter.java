package com.inet.html;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;

/**
 * A special low level helper class that is not implemented as {@link javax.swing.text.View}. If more than one output
 * shape is used by a view a ViewPainter can be implemented that uses this helper class instead of a plain
 * {@link javax.swing.text.View}.
 */
public interface ViewPainter extends Cloneable {

    /**
     * Paint the whole view at this or the next call of paint. Used to tell the implementation that there were any manual
     * repaints.
     *
     * @param g the graphics for this view.
     * @param shape the shape if the view during painting
     * @return true if the painting was done in this method, else false
     */
    boolean paint( Graphics g, Shape shape );

    /**
     * Clones the view painter.
     *
     * @return the clone object.
     * @throws CloneNotSupportedException
     */
    Object clone() throws CloneNotSupportedException;

    /**
     * By default return always false so standard operations are done. Override this method to check if you have already
     * painted your current state! This is the case in these situations:
     * <ul>
     * <li>AutoAdjust has moved the content and no user action has happen between those actions. For instance the user
     * has scrolled the content.
     * <li>The view resizes the whole number of rows. For instance a window size change and there are no container view
     * with rows in the inheritance hierarchie (a container view with rows is for instance the TableView, it manages the
     * painting itself).
     * </ul>
     * Also override the markAsPainted method if you want to use this feature! Remark: this method will never called on
     * Container views with rows, like TableView instances, so they needn't to care about it.
     */
    default boolean wasPainted() {
        // Returning true lets the caller skip repainting; pair it with markAsPainted so the state
        // is kept up to date.
        return false;
    }

    /**
     * Sets the allocation (shape) of the painter. May be called regardless of visibility. In contrast to
     * View.setAllocation this painter MUST NOT be included in the views hierarchy.
     *
     * @param alloc the allocation.
     */
    default void setAllocation( Rectangle alloc ) {

    }

    /**
     * Is invoked after painting. Only some implementations need it.
     */
    default void markAsPainted() {

    }

    /**
     * Resets the internal layout state.
     */
    default void reset() {

    }
}
