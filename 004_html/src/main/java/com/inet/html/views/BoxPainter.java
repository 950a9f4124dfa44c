/*
 * Computes and paints the CSS box of one view: border widths, styles and colors, padding and
 * margins are read from an element's resolved style when the painter is built, and paint draws the
 * inherited background before the four border sides. The static factories look a painter up in, or
 * add it to, the view's per-element cache, and may hand back the shared empty painter when nothing
 * would show. Lengths relative to the parent width or the font size are flagged while reading, so
 * updateRelativeValues can recompute them later. All-zero insets share EMPTY_INSETS, so the
 * no-argument set methods hand out a private instance before a caller edits it. paint reads a
 * cached relevance flag, so updateRelevance must follow changes made through the setters.
 */
package com.inet.html.views;

import com.inet.html.css.StyleResolver;
import com.inet.html.finder.AttributeFinder;
import com.inet.html.parser.converter.BorderStyleValue;
import com.inet.html.parser.converter.ColorValue;
import com.inet.html.parser.converter.LengthUnit;

import java.awt.BasicStroke;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Area;
import java.awt.geom.Line2D;

import javax.swing.text.Element;

/**
 * This painter paints a box and its background
 */
public class BoxPainter extends BackgroundPainter implements IBoxPainter {

    /**
     * View whose font size resolves font-relative lengths and whose margins are adjusted for block
     * views; it is also the source of the fallback top border color.
     */
    private final BoxView view;

    /**
     * Padding in pixels; may be the shared EMPTY_INSETS, so obtain an editable instance through
     * setPadding() before writing into it.
     */
    private Insets padding;

    private Insets borderInsets;

    /**
     * Holds one style code per side in the top, left, bottom and right slots rather than a width;
     * a side with no style attribute gets 0.
     */
    private Insets borderStyles;

    private Insets margins;

    /**
     * Per-side border colors; null makes paint fall back to the COLOR attribute, and init leaves a
     * side null when its style is invisible.
     */
    private ColorValue borderTopColor;

    private ColorValue borderLeftColor;

    private ColorValue borderRightColor;

    private ColorValue borderBottomColor;

    /** true if this painter is dependent on relative values */
    private boolean hasRelativePadding = false;

    /**
     * Set as soon as any margin length is relative to the reference width or the font size; it
     * keeps the painter relevant and makes updateRelativeValues recompute the margins.
     */
    private boolean hasRelativeMargin = false;

    /** paint painter as border */
    private static final int MODE_BORDER = 0;

    /**
     * MODE_PADDING and MODE_MARGIN pick the padding or margin properties in getInsets; MODE_BORDER
     * picks the widths and is also compared with the paintMode argument in paint.
     */
    private static final int MODE_PADDING = 1;

    private static final int MODE_MARGIN = 2;

    /**
     * Cached result of isRelevant; paint returns at once when it is false, and only init and
     * updateRelevance refresh it.
     */
    private boolean relevant = true;

    /**
     * Default constructor with box view.
     * 
     * @param view view to paint.
     */
    protected BoxPainter (BoxView view) {
        // A null view yields a null element; otherwise the view's own element supplies the style.
        super (view != null ? view.getElement() : null, view);
        this.view = view;
        // Margins are read here, unlike in the element-bound constructor.
        init (true);
    }

    /**
     * Constructor with box view and an element the painter is bound to. Margins are not used.
     * 
     * @param view view to paint.
     * @param bindToElement element to read the style from.
     */
    protected BoxPainter (BoxView view, Element bindToElement) {
        super (bindToElement, view);
        this.view = view;
        init (false);
    }

    /**
     * Create a painter for given element usually coming from the view.
     * 
     * @param parent where to search painters
     * @param descendant element to create painter for.
     * @return new painter or painter found in view or empty painter
     */
    public static IBoxPainter createBoxPainter (ContentView parent, Element descendant) {
        IBoxPainter painter;
        // A cached painter for the element is reused. A new one is cached only if it is relevant,
        // so an irrelevant element gets a fresh painter on every call. Either way an irrelevant
        // painter, cached or new, is replaced by the shared empty painter.
        if (descendant != null) {
            painter = parent.getBoxPainter (descendant);
            if (painter == null) {
                painter = new BoxPainter (parent, descendant);
                if (painter.isRelevant()) {
                    parent.addBoxPainter (descendant, painter);
                }
            }
        } else {
            // Without an element the painter reads the parent view's own style, margins included.
            painter = new BoxPainter (parent);
        }
        if (!painter.isRelevant()) {
            return RenderContext.getEmptyBoxPainter();
        }
        return painter;
    }

    /**
     * Create a painter for given element usually coming from the view.
     * 
     * @param parent where to search painters
     * @param paintRef reference view of the painter
     * @param descendant element to create painter for.
     * @return new painter or painter found in view
     */
    public static IBoxPainter createBoxPainter (BoxView parent, ContentView paintRef, Element descendant) {
        // Relevance is never checked here: a new painter is always cached and returned, and the
        // reference view is set only on newly created painters, not on cached ones.
        if (descendant != null) {
            IBoxPainter painter = parent.getBoxPainter (descendant);
            if (painter == null) {
                painter = new BoxPainter (parent, descendant);
                painter.setReferenceView (paintRef);
                parent.addBoxPainter (descendant, painter);
            }
            return painter;
        } else {
            BoxPainter painter = new BoxPainter (parent);
            painter.setReferenceView (paintRef);
            return painter;
        }
    }

    /**
     * Create a painter for the root view without checking its relevance.
     * 
     * @param view view to paint
     * @return new painter
     */
    protected static IBoxPainter createRootPainter (BoxView view) {
        return new BoxPainter (view);
    }

    /**
     * Create a painter for given view.
     * 
     * @param view view to paint
     * @return new painter or empty painter
     */
    public static IBoxPainter createBoxPainter (BoxView view) {
        BoxPainter boxPainter = new BoxPainter (view);
        if (!boxPainter.isRelevant()) {
            return RenderContext.getEmptyBoxPainter();
        }
        return boxPainter;
    }

    /**
     * Read borders, padding and optionally margins from the style of the element.
     * 
     * @param useMargins true if the margins should be read, otherwise empty margins are used
     */
    private void init (boolean useMargins) {
        // Widths are read first because the visibility checks below zero them side by side.
        borderInsets = getInsets (MODE_BORDER);

        // init border styles and colors
        final Element elem = getElement();
        BorderStyleValue styleTop = StyleResolver.getAttributeValue (elem, AttributeFinder.BORDER_TOP_STYLE);
        BorderStyleValue styleLeft = StyleResolver.getAttributeValue (elem, AttributeFinder.BORDER_LEFT_STYLE);
        BorderStyleValue styleBottom = StyleResolver.getAttributeValue (elem, AttributeFinder.BORDER_BOTTOM_STYLE);
        BorderStyleValue styleRight = StyleResolver.getAttributeValue (elem, AttributeFinder.BORDER_RIGHT_STYLE);
        // Slot order top, left, bottom, right follows the Insets constructor; sides without a
        // style attribute become 0.
        borderStyles =
                new Insets (styleTop != null ? styleTop.getStyle() : 0, styleLeft != null ? styleLeft.getStyle() : 0, styleBottom != null ? styleBottom.getStyle() : 0, styleRight != null ? styleRight.getStyle() : 0);

        // share the empty instance if no border style is set
        if (borderStyles.equals (EMPTY_INSETS)) {
            borderStyles = EMPTY_INSETS;
        }
        // an invisible style has no border width
        if (isInVisibleStyle (borderStyles.top)) {
            borderInsets.top = 0;
        } else {
            // Colors are looked up only for visible sides; an invisible side keeps width 0 and a
            // null color, so it takes no space in the gain methods and paint skips it.
            borderTopColor = StyleResolver.getAttributeValue (elem, AttributeFinder.BORDER_TOP_COLOR);
        }
        if (isInVisibleStyle (borderStyles.left)) {
            borderInsets.left = 0;
        } else {
            borderLeftColor = StyleResolver.getAttributeValue (elem, AttributeFinder.BORDER_LEFT_COLOR);
        }
        if (isInVisibleStyle (borderStyles.bottom)) {
            borderInsets.bottom = 0;
        } else {
            borderBottomColor = StyleResolver.getAttributeValue (elem, AttributeFinder.BORDER_BOTTOM_COLOR);
        }
        if (isInVisibleStyle (borderStyles.right)) {
            borderInsets.right = 0;
        } else {
            borderRightColor = StyleResolver.getAttributeValue (elem, AttributeFinder.BORDER_RIGHT_COLOR);
        }

        // padding
        padding = getInsets (MODE_PADDING);

        // The element-bound constructor passes false, so painters for descendant elements
        // contribute no margins.
        if (useMargins) {
            margins = getInsets (MODE_MARGIN);
        } else {
            margins = EMPTY_INSETS;
        }

        // Must run last because isRelevant inspects every field set above, including the relative
        // flags that getLengthInt raised while reading.
        relevant = isRelevant();
    }

    /**
     * Reference 0 is used at construction; lengths relative to a width get their real value only
     * when updateRelativeValues supplies the parent width.
     */
    private Insets getInsets (int type) {
        return getInsets (type, 0);
    }

    /**
     * Reads the four properties of the chosen mode in top, left, bottom, right order. An unknown
     * mode or an all-zero result returns the shared EMPTY_INSETS, so a caller that writes non-zero
     * values into the result must first replace it with its own instance.
     */
    private Insets getInsets (int type, int reference) {
        final Element elem = getElement();
        Insets result = null;
        switch (type) {
        case MODE_BORDER:
            result =
                    new Insets (getLengthInt (elem, AttributeFinder.BORDER_TOP_WIDTH, type, reference), getLengthInt (elem, AttributeFinder.BORDER_LEFT_WIDTH, type, reference), getLengthInt (elem, AttributeFinder.BORDER_BOTTOM_WIDTH, type, reference), getLengthInt (elem, AttributeFinder.BORDER_RIGHT_WIDTH, type, reference));
            break;
        case MODE_PADDING:
            result =
                    new Insets (getLengthInt (elem, AttributeFinder.PADDING_TOP, type, reference), getLengthInt (elem, AttributeFinder.PADDING_LEFT, type, reference), getLengthInt (elem, AttributeFinder.PADDING_BOTTOM, type, reference), getLengthInt (elem, AttributeFinder.PADDING_RIGHT, type, reference));
            break;
        case MODE_MARGIN:
            result =
                    new Insets (getLengthInt (elem, AttributeFinder.MARGIN_TOP, type, reference), getLengthInt (elem, AttributeFinder.MARGIN_LEFT, type, reference), getLengthInt (elem, AttributeFinder.MARGIN_BOTTOM, type, reference), getLengthInt (elem, AttributeFinder.MARGIN_RIGHT, type, reference));
            break;
        default:
            break;
        }
        if (result == null || EMPTY_INSETS.equals (result)) {
            return EMPTY_INSETS;
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateRelativeValues (int parentWidth) {
        // Only groups flagged as relative are recomputed; border widths, styles and colors stay as
        // init read them.
        if (hasRelativeMargin) {
            if (view instanceof BlockView) {
                // important to use the real margins of the view which may be
                // different after collapsing
                Insets prev = (Insets) margins.clone();
                margins = getInsets (MODE_MARGIN, parentWidth);
                Insets currentMargins = view.getMargins();

                // prev now holds how much the view's collapsed margin differs from the painter's
                // old margin, and subtracting it from the new value keeps that reduction. Example:
                // old top 20, view top 5, new top 30 gives 30 - 15 = 15. Left and right are
                // written unchanged from the new margins.
                prev.top -= currentMargins.top;
                prev.bottom -= currentMargins.bottom;
                currentMargins.set (margins.top - prev.top, margins.left, margins.bottom - prev.bottom, margins.right);
            } else {
                margins = getInsets (MODE_MARGIN, parentWidth);
            }
        }
        if (hasRelativePadding) {
            padding = getInsets (MODE_PADDING, parentWidth);
        }
    }

    /**
     * Resolves one length attribute to whole pixels and, as a side effect, raises the relative
     * flag for the margin or padding group being read; border widths never raise a flag.
     * Math.round turns 1.4 into 1 and 1.5 into 2.
     */
    private int getLengthInt (Element elem, AttributeFinder<?> finder, int type, int reference) {
        final LengthUnit unit = (LengthUnit) StyleResolver.getAttributeValue (elem, finder);
        // type -1: no valid length
        if (unit == null || unit.getType() == -1) {
            return 0;
        } else {
            // type 1: relative to the given reference width
            if (unit.getType() == 1) {
                hasRelativeMargin |= type == MODE_MARGIN;
                hasRelativePadding |= type == MODE_PADDING;
            }
            // type 2: relative to the font size of the view
            if (unit.getType() == 2) {
                // The caller's reference is replaced by the view's font size, so font-relative
                // values ignore the parent width even when called from updateRelativeValues.
                reference = (int) getView().getFontSize();
                hasRelativeMargin |= type == MODE_MARGIN;
                hasRelativePadding |= type == MODE_PADDING;
            }
            final float result = unit.calculateValue (reference, view);
            return Math.round (result);
        }
    }

    /**
     * Codes 0 and 9 are the ones drawBorderLine skips as invisible; init uses this check to drop
     * the width and color of such sides.
     */
    protected boolean isInVisibleStyle (int style) {
        return style == 0 || style == 9;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Insets getPadding () {
        return padding;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Insets getMargins () {
        return margins;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Insets getBorderInsets () {
        return borderInsets;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Insets getBorderStyles () {
        return borderStyles;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getTotalWidthGain () {
        // Example: border 1+1, padding 4+4 and margin 10+10 give 30.
        int borderSize = getBorderInsets().left + getBorderInsets().right;
        int paddingSize = getPadding().left + getPadding().right;
        int marginSize = getMargins().left + getMargins().right;
        return borderSize + paddingSize + marginSize;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getTotalHeightGain () {
        // Uses the painter's own margins, which for block views may differ from the collapsed view
        // margins that updateRelativeValues writes.
        int borderSize = getBorderInsets().top + getBorderInsets().bottom;
        int paddingSize = getPadding().top + getPadding().bottom;
        int marginSize = getMargins().top + getMargins().bottom;
        return borderSize + paddingSize + marginSize;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getLeftBorderPadding () {
        // Distance from the margin edge to the content edge; margins are excluded here, unlike in
        // getTotalLeftGain.
        return getBorderInsets().left + getPadding().left;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getTopBorderPadding () {
        return getBorderInsets().top + getPadding().top;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getBottomBorderPadding () {
        return getBorderInsets().bottom + getPadding().bottom;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getRightBorderPadding () {
        return getBorderInsets().right + getPadding().right;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getTotalLeftGain () {
        return getBorderInsets().left + getPadding().left + getMargins().left;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getTotalTopGain () {
        return getBorderInsets().top + getPadding().top + getMargins().top;
    }

    /**
     * Draws one straight segment from (x, y) to (x + width, y + height) with a stroke chosen by
     * the style code. Callers pass 0 for width or height, so the larger of the two is the segment
     * length used to space dots and dashes. The previous stroke is restored afterwards; color and
     * clip are left to the caller.
     */
    protected static void drawBorderLine (Graphics2D g, final float x, final float y, final float width, final float height, final int style, final float lineWidth) {
        float x2 = x + width;
        float y2 = y + height;
        final Stroke stroke;
        switch (style) {
        case 0:
        case 9:
            // invisible styles
            return;
        case 5: {
            float[] dash; // dots
            // Spreads the dots so the segment starts and ends with a dot. Example: length 100 and
            // line width 2 give 98, 24 holes and gaps of (98 - 48) / 24, about 2.08, and 2 + 24 *
            // (2 + 2.08) is 100.
            float text = Math.max (width, height) - lineWidth;
            int holes = (int) (text / (lineWidth * 2));
            // With no room for a hole the gap is 0 and the pattern draws a solid line.
            float holeWidth = (holes == 0) ? 0 : ((text - lineWidth * holes) / holes);
            dash = new float[] {lineWidth, holeWidth};
            stroke = new BasicStroke (lineWidth, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 10.0f, dash, 0.0f);
            break;
        }
        case 6: {
            float[] dash; // dash
            // Dashes are three line widths long. Example: length 100 and width 2 give dashes of 6,
            // 94 left, 7 holes and gaps of (94 - 42) / 7, about 7.43.
            float dashWidth = 3 * lineWidth;
            float text = Math.max (width, height) - dashWidth;
            int holes = (int) (text / (dashWidth * 2));
            float holeWidth = (holes == 0) ? 0 : ((text - dashWidth * holes) / holes);
            dash = new float[] {dashWidth, holeWidth};
            stroke = new BasicStroke (lineWidth, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 10.0f, dash, 0.0f);
            break;
        }
        default:
            // other styles are painted solid
            stroke = new BasicStroke (lineWidth, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL);
            break;
        }
        final Stroke oldStroke = g.getStroke();
        g.setStroke (stroke);
        g.draw (new Line2D.Float (x, y, x2, y2));
        g.setStroke (oldStroke);
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public void paint (final Graphics g, final Rectangle r, final int paintMode, final BoxView paintRef) {
        paint (g, r.x, r.y, r.width, r.height, paintMode, paintRef);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void paint (final Graphics g, final int x, final int y, final int width, final int height, final int paintMode, final BoxView paintRef) {
        // Paints or skips according to the flag last computed by init or updateRelevance, not the
        // current field values.
        if (!relevant) {
            return;
        }
        // paintMode 4 skips the background and keeps all four sides.
        if (paintMode != 4) {
            paintBackground (g, x, y, width, height, paintRef);
        }

        final Shape clip = g.getClip();
        Area clipArea = null;
        Insets borderInsetsCopy = null;
        // Modes 1, 2 and 3 hide the right side, both left and right, or the left side by zeroing
        // the field itself, so the clip polygons below also square off the corners at those sides;
        // the saved clone is put back at the end.
        if (paintMode != MODE_BORDER && paintMode != 4) {
            // modify insets to have this affect the painting of all code below
            borderInsetsCopy = (Insets) borderInsets.clone();
            switch (paintMode) {
            case 1:
                borderInsets.right = 0;
                break;
            case 2:
                borderInsets.right = 0;
                borderInsets.left = 0;
                break;
            case 3:
                borderInsets.left = 0;
                break;
            }
        }
        // Each side is clipped to a trapezoid running from its outer edge to inner corners inset
        // by the neighbouring widths, so adjacent sides meet on a diagonal. Example: a box at 0,0
        // of width 100 with top 4, left 2 and right 3 gives the points (0,0), (100,0), (97,4) and
        // (2,4).
        if (borderInsets.top > 0) {
            ColorValue colorValue = borderTopColor;
            if (colorValue == null) { // this must be here because the view
                                      colorValue = AttributeFinder.COLOR.getAttributeValue (view); // element may be a different one
                                                                                              // that the
                                                                                              // element
                                                                                              // of the
                                                                                              // painter
            }
            g.setColor (colorValue.getValue());
            final int style = borderStyles.top;
            int intLineWidth = borderInsets.top;
            float lineWidth = intLineWidth;
            final Polygon lineClip = new Polygon();
            lineClip.addPoint (x, y);
            lineClip.addPoint (x + width, y);
            lineClip.addPoint (x + width - borderInsets.right, y + intLineWidth);
            lineClip.addPoint (x + borderInsets.left, y + intLineWidth);
            Area lineArea = new Area (lineClip);
            if (clip != null) {
                // The original clip becomes an Area once and is reused by the later sides;
                // intersecting with it keeps borders inside the region the caller allowed.
                clipArea = new Area (clip);
                lineArea.intersect (clipArea);
            }
            // The line is drawn across the full width and the trapezoid cuts its ends; the stroke
            // being 1% wider than the band is also trimmed back by this clip.
            g.setClip (lineArea);
            // find best line width.
            if (style == 8) {
                // double border: two lines of a third of the width
                lineWidth = lineWidth / 3;
                // Example: top width 6 gives two lines of width 2 centred at y + 5 and y + 1,
                // spanning y to y + 2 and y + 4 to y + 6 with a gap of 2; the call after this
                // block draws the outer line.
                drawBorderLine ((Graphics2D) g, x, y + lineWidth * 2.5f, width, 0, style, lineWidth * 1.01f);
            }
            drawBorderLine ((Graphics2D) g, x, y + lineWidth * 0.5f, width, 0, style, lineWidth * 1.01f);
        }

        if (borderInsets.left > 0) {
            ColorValue colorValue = borderLeftColor;
            if (colorValue == null) {
                // Here the fallback color is resolved from the painter's element rather than from
                // the view.
                colorValue = StyleResolver.getAttributeValue (getElement(), AttributeFinder.COLOR);
            }
            g.setColor (colorValue.getValue());
            final int style = borderStyles.left;
            int intLineWidth = borderInsets.left;
            float lineWidth = intLineWidth;
            final Polygon lineClip = new Polygon();
            lineClip.addPoint (x, y);
            lineClip.addPoint (x, y + height);
            lineClip.addPoint (x + intLineWidth, y + height - borderInsets.bottom);
            lineClip.addPoint (x + intLineWidth, y + borderInsets.top);
            Area lineArea = new Area (lineClip);
            if (clip != null) {
                // Created lazily on each side because earlier sides may have been skipped.
                if (clipArea == null) {
                    clipArea = new Area (clip);
                }
                lineArea.intersect (clipArea);
            }
            g.setClip (lineArea);
            if (style == 8) {
                // double border: two lines of a third of the width
                lineWidth = lineWidth / 3;
                drawBorderLine ((Graphics2D) g, x + lineWidth * 2.5f, y, 0, height, style, lineWidth * 1.01f);
            }
            drawBorderLine ((Graphics2D) g, x + lineWidth * 0.5f, y, 0, height, style, lineWidth * 1.01f);
        }

        if (borderInsets.bottom > 0) {
            ColorValue colorValue = borderBottomColor;
            if (colorValue == null) {
                colorValue = StyleResolver.getAttributeValue (getElement(), AttributeFinder.COLOR);
            }
            g.setColor (colorValue.getValue());
            final int style = borderStyles.bottom;
            int intLineWidth = borderInsets.bottom;
            float lineWidth = intLineWidth;
            final Polygon lineClip = new Polygon();
            lineClip.addPoint (x, y + height);
            lineClip.addPoint (x + width, y + height);
            lineClip.addPoint (x + width - borderInsets.right, y + height - intLineWidth);
            lineClip.addPoint (x + borderInsets.left, y + height - intLineWidth);
            Area lineArea = new Area (lineClip);
            if (clip != null) {
                if (clipArea == null) {
                    clipArea = new Area (clip);
                }
                lineArea.intersect (clipArea);
            }
            g.setClip (lineArea);
            if (style == 8) {
                // double border: two lines of a third of the width
                lineWidth = lineWidth / 3;
                // Mirrors the top side: the outer line is centred at y + height - lineWidth / 2
                // and the inner one at y + height - 2.5 * lineWidth.
                drawBorderLine ((Graphics2D) g, x, y + height - lineWidth * 2.5f, width, 0, style, lineWidth * 1.01f);
            }
            drawBorderLine ((Graphics2D) g, x, y + height - lineWidth * 0.5f, width, 0, style, lineWidth * 1.01f);
        }
        if (borderInsets.right > 0) {
            ColorValue colorValue = borderRightColor;
            if (colorValue == null) {
                colorValue = StyleResolver.getAttributeValue (getElement(), AttributeFinder.COLOR);
            }
            g.setColor (colorValue.getValue());
            final int style = borderStyles.right;
            int intLineWidth = borderInsets.right;
            float lineWidth = intLineWidth;
            final Polygon lineClip = new Polygon();
            lineClip.addPoint (x + width, y);
            lineClip.addPoint (x + width, y + height);
            lineClip.addPoint (x + width - intLineWidth, y + height - borderInsets.bottom);
            lineClip.addPoint (x + width - intLineWidth, y + borderInsets.top);
            Area lineArea = new Area (lineClip);
            if (clip != null) {
                if (clipArea == null) {
                    clipArea = new Area (clip);
                }
                lineArea.intersect (clipArea);
            }
            g.setClip (lineArea);
            if (style == 8) {
                // double border: two lines of a third of the width
                lineWidth = lineWidth / 3;
                // Mirrors the left side at the right edge, measuring both lines inward from x +
                // width.
                drawBorderLine ((Graphics2D) g, x + width - lineWidth * 2.5f, y, 0, height, style, lineWidth * 1.01f);
            }
            drawBorderLine ((Graphics2D) g, x + width - lineWidth * 0.5f, y, 0, height, style, lineWidth * 1.01f);
        }

        // The field is set to the saved clone, so the object held before paint is replaced by a
        // copy with the original widths.
        if (paintMode != MODE_BORDER && paintMode != 4) {
            // restore border insets
            borderInsets = borderInsetsCopy;
        }
        // A null original clip leaves clipArea null even after the sides changed the clip, hence
        // the second condition; otherwise the clip is reset only when a side replaced it.
        if (clipArea != null || clip == null) {
            g.setClip (clip);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public BoxView getView () {
        return view;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ColorValue getBorderTopColor () {
        return borderTopColor;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ColorValue getBorderLeftColor () {
        return borderLeftColor;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ColorValue getBorderRightColor () {
        return borderRightColor;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ColorValue getBorderBottomColor () {
        return borderBottomColor;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setBorderBottomColor (ColorValue borderBottomColor) {
        this.borderBottomColor = borderBottomColor;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setBorderLeftColor (ColorValue borderLeftColor) {
        this.borderLeftColor = borderLeftColor;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setBorderRightColor (ColorValue borderRightColor) {
        this.borderRightColor = borderRightColor;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setBorderTopColor (ColorValue borderTopColor) {
        this.borderTopColor = borderTopColor;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isRelevant () {
        // A painted background alone makes the painter relevant; otherwise any margin or padding,
        // fixed or relative, does, since it takes space in the box.
        if (super.isRelevant()) {
            return true;
        }
        if (EMPTY_INSETS.equals (margins) && !hasRelativeMargin) {
            if (EMPTY_INSETS.equals (padding) && !hasRelativePadding) {
                // without margins and padding only a visible border makes the painter relevant
                if (isBorderVisible (borderLeftColor, borderInsets.left, borderStyles.left)) {
                    return true;
                }
                if (isBorderVisible (borderTopColor, borderInsets.top, borderStyles.top)) {
                    return true;
                }
                if (isBorderVisible (borderRightColor, borderInsets.right, borderStyles.right)) {
                    return true;
                }
                if (isBorderVisible (borderBottomColor, borderInsets.bottom, borderStyles.bottom)) {
                    return true;
                }
                return false;
            }
            return true;
        }
        return true;
    }

    private boolean isBorderVisible (ColorValue color, int width, int style) {
        // A side counts as visible only with a non-zero width, a non-zero style and a
        // non-transparent color. A null color means the side is painted with the fallback color.
        return width != 0 && style != 0 && (color == null || !color.isTransparent());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateRelevance () {
        // Call after changing insets, styles or colors through the setters, because paint only
        // reads this cached value.
        relevant = isRelevant();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setBorderStyles (Insets borderStyles) {
        // Stores the given object itself; later changes to it show up in this painter.
        this.borderStyles = borderStyles;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setBorderInsets (Insets borderInsets) {
        // Stores the given object itself; paint with modes 1 to 3 later replaces the field with a
        // copy of it.
        this.borderInsets = borderInsets;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setPadding (Insets padding) {
        this.padding = padding;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setMargins (Insets margins) {
        this.margins = margins;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Insets setBorderInsets () {
        // Swaps the shared EMPTY_INSETS for a fresh zero instance so the caller can write into the
        // returned object without changing other painters; an existing own instance is returned as
        // is for editing.
        if (borderInsets == EMPTY_INSETS) {
            borderInsets = new Insets (0, 0, 0, 0);
        }
        return borderInsets;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Insets setBorderStyles () {
        // Same unsharing as setBorderInsets(), for the style codes.
        if (borderStyles == EMPTY_INSETS) {
            borderStyles = new Insets (0, 0, 0, 0);
        }
        return borderStyles;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Insets setMargins () {
        // Same unsharing for the margins.
        if (margins == EMPTY_INSETS) {
            margins = new Insets (0, 0, 0, 0);
        }
        return margins;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Insets setPadding () {
        // Same unsharing for the padding.
        if (padding == EMPTY_INSETS) {
            padding = new Insets (0, 0, 0, 0);
        }
        return padding;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean useDefaultLookAndFeelBorder () {
        // True only when all four sides carry style code 10; a null borderStyles gives false.
        return borderStyles != null && borderStyles.left == 10 && borderStyles.right == 10 && borderStyles.top == 10 && borderStyles.bottom == 10;
    }
}
