/*
 * A null-object box painter that keeps no state: every inset getter returns a static zero Insets,
 * every gain and border-padding getter returns 0, every lookup returns null or false, and every
 * setter, paint and reset call does nothing. A view can hold this in place of a real IBoxPainter
 * without null checks and get a box that draws no background or border.
 */
package com.inet.html.views;

import com.inet.html.parser.converter.ColorValue;

import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.text.Element;

/**
 * The BlankBoxPainter is a IBoxPainter implementation that does no background and border painting.
 */
public class BlankBoxPainter implements IBoxPainter {

	/**
	 * Each named zero insets backs its matching getter below, which returns the same static
	 * instance on every call.
	 */
	private static final Insets EMPTY_INSETS_BORDER = new Insets( 0, 0, 0, 0 );

	private static final Insets EMPTY_INSETS_BORDER_STYLES = new Insets( 0, 0, 0, 0 );

	private static final Insets EMPTY_INSETS_PADDING = new Insets( 0, 0, 0, 0 );

	private static final Insets EMPTY_INSETS_MARGIN = new Insets( 0, 0, 0, 0 );

	/**
	 * Only the four no-argument set methods return this; they change nothing.
	 */
	private static final Insets DUMMY_INSETS = new Insets( 0, 0, 0, 0 );

	@Override
	public Insets getBorderInsets() {
		return EMPTY_INSETS_BORDER;
	}

	@Override
	public Insets getPadding() {
		return EMPTY_INSETS_PADDING;
	}

	@Override
	public Insets getMargins() {
		return EMPTY_INSETS_MARGIN;
	}

	@Override
	public Insets getBorderStyles() {
		return EMPTY_INSETS_BORDER_STYLES;
	}

	/**
	 * Each gain and border-padding getter returns 0, in line with the zero border, padding and
	 * margin insets.
	 */
	@Override
	public int getTotalLeftGain() {
		return 0;
	}

	@Override
	public int getTotalTopGain() {
		return 0;
	}

	@Override
	public int getTotalHeightGain() {
		return 0;
	}

	@Override
	public int getTotalWidthGain() {
		return 0;
	}

	@Override
	public void updateRelevance() {
		// nothing to do
	}

	@Override
	public int getTopBorderPadding() {
		return 0;
	}

	@Override
	public int getLeftBorderPadding() {
		return 0;
	}

	@Override
	public int getBottomBorderPadding() {
		return 0;
	}

	@Override
	public int getRightBorderPadding() {
		return 0;
	}

	/**
	 * Both paint overloads and paintBackground draw nothing, whatever bounds, z-index or view are
	 * passed.
	 */
	@Override
	public void paint( Graphics g, Rectangle bounds, int zindex, BoxView paintType ) {
		// nothing to do
	}

	@Override
	public void paint( Graphics g, int x, int y, int w, int h, int zindex, BoxView paintType ) {
		// nothing to do
	}

	@Override
	public ColorValue getBackgroundValue() {
		return null;
	}

	@Override
	public void setBackgroundValue( ColorValue backgroundValue ) {
		// nothing to do
	}

	/**
	 * No element, view, reference view or last paint rectangle is kept, so these getters return
	 * null and callers must allow for that.
	 */
	@Override
	public Element getElement() {
		return null;
	}

	@Override
	public BoxView getView() {
		return null;
	}

	@Override
	public boolean isRelevant() {
		return false;
	}

	@Override
	public Rectangle getLastPaint() {
		return null;
	}

	@Override
	public void paintBackground( Graphics g, int x, int y, int width, int height, BoxView currentView ) {
		// nothing to do
	}

	@Override
	public BoxView getReferenceView() {
		return null;
	}

	/**
	 * Since setInitDone has no effect, isInitDone stays false even after setInitDone is called.
	 */
	@Override
	public boolean isInitDone() {
		return false;
	}

	@Override
	public void setInitDone() {
		// nothing to do
	}

	@Override
	public void setLastPaint( Rectangle lastPaint ) {
		// nothing to do
	}

	@Override
	public void setReferenceView( BoxView view ) {
		// nothing to do
	}

	/**
	 * Border colors are never stored: each setter drops its value and each matching getter returns
	 * null.
	 */
	@Override
	public void setBorderBottomColor( ColorValue borderBottomColor ) {
		// nothing to do
	}

	@Override
	public void setBorderLeftColor( ColorValue borderLeftColor ) {
		// nothing to do
	}

	@Override
	public void setBorderRightColor( ColorValue borderRightColor ) {
		// nothing to do
	}

	@Override
	public void setBorderTopColor( ColorValue borderTopColor ) {
		// nothing to do
	}

	@Override
	public ColorValue getBorderBottomColor() {
		return null;
	}

	@Override
	public ColorValue getBorderLeftColor() {
		return null;
	}

	@Override
	public ColorValue getBorderRightColor() {
		return null;
	}

	@Override
	public ColorValue getBorderTopColor() {
		return null;
	}

	@Override
	public void setBorderInsets( Insets borderInsets ) {
		// nothing to do
	}

	@Override
	public void setBorderStyles( Insets borderStyles ) {
		// nothing to do
	}

	@Override
	public void setMargins( Insets margins ) {
		// nothing to do
	}

	@Override
	public void setPadding( Insets padding ) {
		// nothing to do
	}

	/**
	 * Returns the shared zero insets instead of storing anything, as do the three methods after
	 * it.
	 */
	@Override
	public Insets setBorderInsets() {
		return DUMMY_INSETS;
	}

	@Override
	public Insets setBorderStyles() {
		return DUMMY_INSETS;
	}

	@Override
	public Insets setMargins() {
		return DUMMY_INSETS;
	}

	@Override
	public Insets setPadding() {
		return DUMMY_INSETS;
	}

	@Override
	public void reset() {
		// nothing to do
	}

	@Override
	public boolean useDefaultLookAndFeelBorder() {
		return false;
	}

    /**
     * Reports the background as not opaque, since no color or image is ever painted.
     */
    @Override
    public boolean isBackgroundOpaque() {
        return false;
    }

}
