package com.inet.html.views;

import com.inet.html.CssDocument;
import com.inet.html.InetHtmlDocument;
import com.inet.html.ViewPainter;
import com.inet.html.css.CSS;
import com.inet.html.css.HTML;
import com.inet.html.css.StyleResolver;
import com.inet.html.css.TemporaryStyle;
import com.inet.html.finder.AttributeFinder;
import com.inet.html.parser.converter.ClearValue;
import com.inet.html.parser.converter.ColorValue;
import com.inet.html.parser.converter.Direction;
import com.inet.html.parser.converter.DisplayValue;
import com.inet.html.parser.converter.FloatValue;
import com.inet.html.parser.converter.FontSize;
import com.inet.html.parser.converter.LengthUnit;
import com.inet.html.parser.converter.LineHeight;
import com.inet.html.parser.converter.ListPositionValue;
import com.inet.html.parser.converter.ListStyleType;
import com.inet.html.parser.converter.Overflow;
import com.inet.html.parser.converter.Position;
import com.inet.html.parser.converter.TextAlign;
import com.inet.html.parser.converter.UnicodeBidi;
import com.inet.html.parser.converter.UriValue;
import com.inet.html.parser.converter.VerticalAlign;
import com.inet.html.parser.converter.VisibilityValue;
import com.inet.html.parser.converter.WhiteSpace;
import com.inet.html.utils.CSSRules;
import com.inet.html.utils.DOMUtils;
import com.inet.html.views.layouts.BlockLayout;
import com.inet.html.views.layouts.ILayouted;
import com.inet.html.views.layouts.Layout;

import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;
import java.util.HashMap;

import javax.swing.SwingConstants;
import javax.swing.text.AttributeSet;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.StyleConstants;
import javax.swing.text.View;

/**
 * bounding boxes used for html views.
 */
public abstract class BoxView extends View {

    /**
     * the used box painter
     */
    public IBoxPainter box;

    /**
     * the original size of the width of the view. If not set then null.
     */
    private LengthUnit widthUnit;

    /**
     * the original size of the height of the view. If not set then null.
     */
    private LengthUnit heightUnit;

    /** the width of the content of this view */
    private int contentWidth = 0;

    /** the height of the content of this view */
    private int contentHeight = 0;

    private int outerWidth = 0;

    private int outerHeight = 0;

    /**
     * the vertical offset in order to position the content somewhere else then the boxes of the box painter. */
    private int contentVerticalOffset = 0;

    private float fontSize = 12;

    private int offset;

    private int length = -1;

    private boolean isMarker = false;

    private boolean isBreak;

    private byte visibility = VisibilityValue.VISIBLE;

    private int lineHeight = -1;

    private byte vAlign = VerticalAlign.BASELINE;

    private Boolean isListItemWithMarker = null;

    private byte justification;

    private short firstLineBaseLine = 0;

    private byte whiteSpace = WhiteSpace.NORMAL;

    /**
     * This attribute can have the values 0 (auto-margin-right), 1 (auto-margin-left and auto-margin-right) or 2
     * (auto-margin-left), otherwise -1. This attribute is used for the block-justifying.
     */
    private byte autoMarginJustify = -1;

    private byte clear;

    private byte overflow = 0;

    private byte display = DisplayValue.BLOCK;

    private byte position = Position.STATIC;

    private byte floatValue = FloatValue.NONE;

    private byte direction = Direction.LTR;

    private byte bidi = UnicodeBidi.NORMAL;

    private boolean isNativeLTR = true;

    private boolean preset;

    private HashMap<Element,IBoxPainter> childPainters;

    /**
     * Constant to align text to the baseline of the line.
     */
    public static final int BASELINE = 2;

    /** Bounding is uptodate, means no new layout needs to be performed. */
    public static final int STATUS_UPTODATE = 0;

    /** Bounding is not uptodate, just new layout needs to be performed. */
    public static final int STATUS_REQ_LAYOUT = 1;

    /** Bounding is not uptodate, new prelayout and layout sequences need to be performed (e.g. content changed). */
    public static final int STATUS_REQ_PRELAYOUT = 2;

    /** insets type for the border widths */
    private static final int MODE_BORDER = 0;

    /** insets type for the padding */
    protected static final int MODE_PADDING = 1;

    /** insets type for the margins */
    protected static final int MODE_MARGIN = 2;

    /**
     * the current Status. Can have the values STATUS_UPTODATE, STATUS_REQ_LAYOUT and STATUS_REQ_PRELAYOUT.
     */
    private int status = STATUS_REQ_PRELAYOUT;

    private ViewPainter painter;

    private HtmlRootView root;

    private RenderContext renderContext;

    private Object elementName;

    /** whether the CSS attribute margin is relative */
    private boolean hasRelativeMargin = false;

    /** whether the CSS attribute padding is relative */
    private boolean hasRelativePadding = false;


    /**
     * constructor of a bounding box.
     *
     * @param elem
     */
    public BoxView( Element elem ) {
        super( elem );
        if( elem == null ) {
            return;
        }
        elementName = elem.getAttributes().getAttribute( StyleConstants.NameAttribute );

        isBreak = elementName == HTML.Tag.BR;
        Document doc = elem.getDocument();
        if( doc instanceof InetHtmlDocument ) {
            ((InetHtmlDocument)doc).checkInit( elem );
        }
        /**
         * the image for the element. Can be null.
         */
        painter = null;
    }

    public BoxView( Element elem, ViewPainter painter ) {
        this( elem );
        this.painter = painter;
    }

    /**
     * Return the boxpainter
     *
     * @return the box painter of this view
     */
    public IBoxPainter getBox() {
        return box;
    }

    @Override
    public void setParent( View parent ) {
        // Re-attaching to the same parent is ignored, so the attributes are not resolved again and
        // the box painter is not recreated.
        if( getParent() != null && getParent() == parent ) {
            return;
        }
        super.setParent( parent );
        // The render context and the CSS properties can only be resolved once a parent exists,
        // because getHTMLRoot is taken from the parent chain. Detaching resets the box painter
        // instead.
        if( parent != null ) {
            renderContext = getHTMLRoot().getRenderContext();
            setPropertiesFromAttributes( false );
        } else if( box != null ) {
            box.reset();
        }
    }

    /**
     * Only the sides that were found to be relative are recomputed. This relies on box being set,
     * which setPropertiesFromAttributes does once a parent exists.
     */
    public void updateRelativeValues( int parentWidth ) {
        if( hasRelativeMargin() ) {
            box.setMargins( getBaseInsets( MODE_MARGIN, parentWidth, getElement() ) );
        }
        if( hasRelativePadding() ) {
            box.setPadding( getBaseInsets( MODE_PADDING, parentWidth, getElement() ) );
        }
    }

    Insets getBaseInsets( int type, int reference, Element refElement ) {
        Insets result = null;
        switch( type ) {
            case MODE_BORDER:
                result = new Insets( getLengthInt( refElement, AttributeFinder.BORDER_TOP_WIDTH, type, reference ), //
                        getLengthInt( refElement, AttributeFinder.BORDER_LEFT_WIDTH, type, reference ), //
                        getLengthInt( refElement, AttributeFinder.BORDER_BOTTOM_WIDTH, type, reference ), //
                        getLengthInt( refElement, AttributeFinder.BORDER_RIGHT_WIDTH, type, reference ) );
                break;
            case MODE_PADDING:
                result = new Insets( getLengthInt( refElement, AttributeFinder.PADDING_TOP, type, reference ), //
                        getLengthInt( refElement, AttributeFinder.PADDING_LEFT, type, reference ), //
                        getLengthInt( refElement, AttributeFinder.PADDING_BOTTOM, type, reference ), //
                        getLengthInt( refElement, AttributeFinder.PADDING_RIGHT, type, reference ) );
                break;
            case MODE_MARGIN:
                result = new Insets( getLengthInt( refElement, AttributeFinder.MARGIN_TOP, type, reference ), //
                        getLengthInt( refElement, AttributeFinder.MARGIN_LEFT, type, reference ), //
                        getLengthInt( refElement, AttributeFinder.MARGIN_BOTTOM, type, reference ), //
                        getLengthInt( refElement, AttributeFinder.MARGIN_RIGHT, type, reference ) );
                break;
        }

        // Returns the shared EMPTY_INSETS instance when all four sides are zero or the mode is
        // unknown, instead of a new equal Insets object.
        if( result != null && !IBoxPainter.EMPTY_INSETS.equals( result ) ) {
            return result;
        } else {
            return IBoxPainter.EMPTY_INSETS;
        }
    }

    /*
     * Get the length value of an attribute. If the unit is of percent the reference will be used.
     */
    private int getLengthInt( Element elem, AttributeFinder<?> finder, int type, int reference ) {
        LengthUnit unit = (LengthUnit)StyleResolver.getAttributeValue( elem, finder );
        // An absent value or type AUTO counts as 0 pixels.
        if( unit == null || unit.getType() == LengthUnit.AUTO ) {
            return 0;
        }
        // Type REALTIVE is computed against the reference passed in, which is the parent width. The
        // margin or padding flag is only recorded for this view's own element, so
        // updateRelativeValues knows to recompute these insets when the parent width changes.
        if( unit.getType() == LengthUnit.REALTIVE && elem == getElement() ) {
            hasRelativeMargin = hasRelativeMargin() | type == MODE_MARGIN;
            hasRelativePadding = hasRelativePadding() | type == MODE_PADDING;
        }
        // Type EM is computed against this view's font size instead of the passed reference, so an
        // inset of 2 at a 12px font gives 24. Such insets are also flagged for recomputation.
        if( unit.getType() == LengthUnit.EM && elem == getElement() ) {
            reference = (int)getFontSize();
            hasRelativeMargin = hasRelativeMargin() | type == MODE_MARGIN;
            hasRelativePadding = hasRelativePadding() | type == MODE_PADDING;
        }

        float value = unit.calculateValue( reference, this );
        return Math.round( value );
    }

    /**
     * change the parent only for cloning.
     *
     * @param parent the parent
     */
    protected final void changeOnlyParent( View parent ) {
        super.setParent( parent );
    }

    /**
     * Set the factory css-attributes
     */
    public void factoryPreset( byte floatValue, byte display, byte position ) {
        this.floatValue = floatValue;
        this.display = display;
        this.position = position;
        preset = true;
    }

    /**
     * sets the properties of this view based on the html attributes.
     */
    protected void setPropertiesFromAttributes( boolean inline ) {
        if( getParent() == null ) {
            return;
        }
        WhiteSpace wsValue = StyleResolver.getAttributeValue( getElement(), AttributeFinder.WHITE_SPACE );
        if( wsValue != null ) {
            whiteSpace = wsValue.getValue();
        }
        VerticalAlign vAlignValue = StyleResolver.getAttributeValue( getElement(), AttributeFinder.VERTICAL_ALIGN );
        if( vAlignValue != null ) {
            vAlign = vAlignValue.getAlign();
        }

        if( elementName != HTML.Tag.CONTENT ) {
            ClearValue clearValue = StyleResolver.getAttributeValue( getElement(), AttributeFinder.CLEAR );
            if( clearValue != null ) {
                clear = clearValue.getClear();
            }
            VisibilityValue visibilityValue = StyleResolver.getAttributeValue( getElement(), AttributeFinder.VISIBILITY );
            if( visibilityValue != null ) {
                visibility = visibilityValue.getVisibility();
            }
            setBlockProperties();
        }

        // The font size must be resolved before line-height below, because a declared line-height
        // is computed against fontSize.
        Object cssFontSize = getAttributes().getAttribute( TemporaryStyle.Attribute.FONT_SIZE );
        if( cssFontSize == null ) {
            // if there was no CSS font-size set, we need to inherit the font-size everywhere
            if( getParent() instanceof BoxView ) {
                fontSize = ((BoxView)getParent()).getFontSize();
            }
        } else if( cssFontSize.getClass() == Float.class ) {
            fontSize = ((Float)cssFontSize).floatValue();
        } else {
            fontSize = ((FontSize)cssFontSize).getValue( this );
        }

        // if a line-height was declared the line-height might be different for this element and the children
        StyleResolver r = ((CssDocument)getDocument()).getStyleResolver();
        LineHeight lineHeightAttribute = r.getAttributeValueNonInherit( getElement(), AttributeFinder.LINE_HEIGHT );
        if( lineHeightAttribute == null ) {
            // fast inheritance from parent
            View parent = getParent();
            boolean lineHeightSet = false;
            if( parent instanceof BoxView parentBox ) {
                // We can inherit the line-height, however we need to be careful in following case:
                // p { font-size: 30px; line-height: 60px; }
                // Span { font-size: 8px; }
                // We will find the line-height by the Span with font-size: 8px. So we have to check if the line-height is defined
                // for the parent.
                Element parentElement = getElement().getParentElement();
                while( parentBox.getElement() != parentElement && parentElement != null ) {
                    LineHeight parentLH = r.getAttributeValueNonInherit( parentElement, AttributeFinder.LINE_HEIGHT );
                    if( parentLH == null ) {
                        parentElement = parentElement.getParentElement();
                    } else {
                        if( parentLH.isNormal() ) {
                            lineHeight = -1;
                        } else {
                            lineHeight = (int)parentLH.calculateValue( getFontSizeOfElement( parentElement ), this );
                        }
                        lineHeightSet = true;
                        break;
                    }
                }
                // No element between here and the parent view declares line-height, so the parent
                // view's already computed value is inherited unchanged. It may be -1, which stands
                // for normal.
                if( !lineHeightSet ) {
                    lineHeight = parentBox.getLineHeight();
                }
            }
        } else {
            // A declared normal line-height leaves lineHeight at its previous value, -1 by
            // default, which stands for normal.
            if( !lineHeightAttribute.isNormal() ) {
                lineHeight = Math.round( lineHeightAttribute.calculateValue( fontSize, this ) );
            }
        }

        // The box painter is created last, after display is set by setBlockProperties, because
        // createBoxPainter picks the table painter when display is 12.
        box = createBoxPainter();
    }

    /*
     * the font-size as float of the element that is directly defined, otherwise the font-size of the parent view
     */
    private float getFontSizeOfElement( Element element ) {
        Object cssFontSize = element.getAttributes().getAttribute( TemporaryStyle.Attribute.FONT_SIZE );
        if( cssFontSize == null ) {
            // if there was no CSS font-size set, we need to inherit the font-size everywhere
            if( getParent() instanceof BoxView ) {
                return ((BoxView)getParent()).getFontSize();
            } else {
                return 16.0f;
            }
        } else if( cssFontSize.getClass() == Float.class ) {
            return ((Float)cssFontSize).floatValue();
        } else {
            return ((FontSize)cssFontSize).getValue( this );
        }
    }

    /**
     * Returns a suitable box painter
     */
    protected IBoxPainter createBoxPainter() {
        if( display == DisplayValue.TABLE_CELL ) {
            return new TableBoxPainter( this );
        }
        return BoxPainter.createBoxPainter( this );
    }

    /**
     * Sets specific block properties.
     */
    protected void setBlockProperties() {
        widthUnit = StyleResolver.getAttributeValue( getElement(), AttributeFinder.WIDTH );
        heightUnit = StyleResolver.getAttributeValue( getElement(), AttributeFinder.HEIGHT );

        Overflow overflowValue = StyleResolver.getAttributeValue( getElement(), AttributeFinder.OVERFLOW );
        if( overflowValue != null ) {
            overflow = overflowValue.getOverflow();
        }

        TextAlign cssAlign = StyleResolver.getAttributeValue( getElement(), AttributeFinder.TEXT_ALIGN );
        if( cssAlign != null ) {
            justification = cssAlign.getJustification();
        }

        // A factoryPreset call overrides the display, float and position values from CSS exactly
        // once, because preset is cleared directly afterwards. A later call of this method
        // resolves these values from CSS again.
        if( !preset ) {
            // Keep this display value CONTENT to represent block behaviour of this boxView
            if( getElement().getAttributes().getAttribute( StyleConstants.NameAttribute ) == HTML.Tag.CONTENT ) {
                // A CONTENT element always gets display INLINE regardless of CSS.
                display = DisplayValue.INLINE;
            } else {
                DisplayValue displayValue = StyleResolver.getAttributeValue( getElement(), AttributeFinder.DISPLAY );
                display = displayValue != null ? displayValue.getDisplay() : DisplayValue.BLOCK;
            }
            FloatValue floatValueObj = StyleResolver.getAttributeValue( getElement(), AttributeFinder.FLOAT );
            if( floatValueObj != null ) {
                floatValue = floatValueObj.getFloat();
            }
            // A position that was already set to a value other than STATIC, for example through
            // setPosition, is not overwritten from CSS.
            if( position == Position.STATIC ) {
                Position positionValue = StyleResolver.getAttributeValue( getElement(), AttributeFinder.POSITION );
                if( positionValue != null ) {
                    position = positionValue.getPosition();
                }
            }
        }
        preset = false;

        Direction dir = StyleResolver.getAttributeValue( getElement(), AttributeFinder.DIRECTION );
        if( dir != null ) {
            direction = dir.getValue();
        }
        UnicodeBidi bidiValue = StyleResolver.getAttributeValue( getElement(), AttributeFinder.UNICODEBIDI );
        if( bidiValue != null ) {
            bidi = bidiValue.getValue();
        }

        // autoMarginJustify is only computed for blocks. Auto on both sides gives 1, auto only on
        // the left gives 2, and auto only on the right gives 0. Otherwise the previous value, -1
        // by default, is kept.
        if( isBlock() ) {
            LengthUnit marginLeft = StyleResolver.getAttributeValue( getElement(), AttributeFinder.MARGIN_LEFT );
            LengthUnit marginRight = StyleResolver.getAttributeValue( getElement(), AttributeFinder.MARGIN_RIGHT );
            if( marginLeft != null && marginLeft.isAuto() ) {
                if( marginRight != null && marginRight.isAuto() ) {
                    autoMarginJustify = 1;
                } else {
                    autoMarginJustify = 2;
                }
            } else {
                if( marginRight != null && marginRight.isAuto() ) {
                    autoMarginJustify = 0;
                }
            }
        }
    }

    /**
     * sets the justification of the element.
     *
     * @param justification the justification
     */
    public void setJustification( byte justification ) {
        this.justification = justification;
    }

    /**
     * checks whether the width is set by a value in css
     *
     * @return true if the width is set
     */
    public boolean isWidthSet() {
        return widthUnit != null;
    }

    /**
     * Set the size including borders and padding of the view.
     */
    @Override
    public void setSize( float newWidth, float newHeight ) {
        // The outer size is rounded up. The content size is derived by subtracting border and
        // padding, so an outer width of 100 with 2px borders and 5px padding on each side gives
        // 86. The result can become negative when the insets are larger than the outer size.
        outerWidth = (int)Math.ceil( newWidth );
        outerHeight = (int)Math.ceil( newHeight );

        int borderSize = box.getBorderInsets().left + box.getBorderInsets().right;
        int paddingSize = box.getPadding().left + box.getPadding().right;
        contentWidth = outerWidth - borderSize - paddingSize;

        borderSize = box.getBorderInsets().top + box.getBorderInsets().bottom;
        paddingSize = box.getPadding().top + box.getPadding().bottom;
        contentHeight = outerHeight - borderSize - paddingSize;
    }

    /**
     * Set the size of the content of the view.
     */
    public void setSizeContent( float newWidth, float newHeight ) {
        // This is the reverse of setSize. The content size is rounded up and the border and
        // padding are added to get the outer size.
        contentWidth = (int)Math.ceil( newWidth );
        contentHeight = (int)Math.ceil( newHeight );
        int borderSize = box.getBorderInsets().left + box.getBorderInsets().right;
        int paddingSize = box.getPadding().left + box.getPadding().right;
        outerWidth = contentWidth + borderSize + paddingSize;

        borderSize = box.getBorderInsets().top + box.getBorderInsets().bottom;
        paddingSize = box.getPadding().top + box.getPadding().bottom;
        outerHeight = contentHeight + borderSize + paddingSize;
    }

    /**
     * Sets the width of this view to the content size
     */
    public void setContentWidth( float newWidth ) {
        contentWidth = (int)Math.ceil( newWidth );
        // Layouted views are told the new width, truncated to an int, before the outer width is
        // recomputed.
        if( this instanceof ILayouted ) {
            ((ILayouted)this).predictWidth( (int)newWidth );
        }

        int borderSize = box.getBorderInsets().left + box.getBorderInsets().right;
        int paddingSize = box.getPadding().left + box.getPadding().right;
        outerWidth = contentWidth + borderSize + paddingSize;
    }

    /**
     * Gets the CSS width of the view, or null if not set.
     */
    public LengthUnit getWidthUnit() {
        return widthUnit;
    }

    /**
     * Gets the CSS height of the view, or null if not set.
     */
    public LengthUnit getHeightUnit() {
        return heightUnit;
    }

    /**
     * Gets the justification of this element.
     */
    public int getJustification() {
        // A justification of TextAlign.INITIAL means it was not set. It then follows the
        // direction: left for LTR and right otherwise.
        if( justification == TextAlign.INITIAL ) {
            return isLTR() ? StyleConstants.ALIGN_LEFT : StyleConstants.ALIGN_RIGHT;
        } else {
            return justification;
        }
    }

    public int getAutoMarginJustify() {
        return autoMarginJustify;
    }

    /**
     * Gets the proper alignment.
     */
    @Override
    public float getAlignment( int axis ) {
        if( axis == X_AXIS ) {
            switch( getJustification() ) {
                case StyleConstants.ALIGN_LEFT:
                    return 0;
                case StyleConstants.ALIGN_RIGHT:
                    return 1;
                default:
                    return 0.5f;
            }
        } else
            return vAlign;
    }

    /**
     * Gets the proper align.
     *
     * @param axis the axis
     * @return the aligned value
     */
    public int getSwingAlign( int axis ) {
        if( axis == X_AXIS ) {
            switch( getJustification() ) {
                case StyleConstants.ALIGN_LEFT:
                    return SwingConstants.LEFT;
                case StyleConstants.ALIGN_RIGHT:
                    return SwingConstants.RIGHT;
                default:
                    return SwingConstants.CENTER;
            }
        } else {
            switch( vAlign ) {
                case VerticalAlign.SUB:
                case VerticalAlign.TEXT_BOTTOM:
                case VerticalAlign.BOTTOM:
                    return SwingConstants.BOTTOM;
                case VerticalAlign.SUPER:
                case VerticalAlign.TEXT_TOP:
                case VerticalAlign.TOP:
                    return SwingConstants.TOP;
                default:
                    return SwingConstants.CENTER;
            }
        }
    }

    /**
     * Gets the resize weight.
     *
     * @param axis the axis
     * @return the weight
     */
    @Override
    public int getResizeWeight( int axis ) {
        LengthUnit unit;
        if( axis == X_AXIS ) {
            unit = widthUnit;
        } else {
            unit = heightUnit;
        }
        // Only an absolute CSS size makes the view refuse to resize. A missing or relative size
        // gives a weight of 1.
        if( unit != null && unit.isAbsolute() ) {
            return 0;
        }
        return 1;
    }

    /**
     * Gets the width of the content of this bounds.
     *
     * @return the width of the content
     */
    public int getContentWidth() {
        return contentWidth;
    }

    /**
     * Gets the height of the content of this bounds.
     *
     * @return the height
     */
    public int getContentHeight() {
        // The content height is clamped to at least 1, so an empty or collapsed box never reports
        // 0 or a negative height.
        return contentHeight > 1 ? contentHeight : 1;
    }

    /**
     * Gets the outer height of the bounds.
     *
     * @return the outer height
     */
    public int getOuterHeight() {
        // The outer height is clamped to at least 1 like the content height. The outer width is
        // not clamped.
        return outerHeight > 1 ? outerHeight : 1;
    }

    /**
     * Gets the outer width of the bounds.
     *
     * @return the outer width
     */
    public int getOuterWidth() {
        return outerWidth;
    }

    /**
     * The height of the content of the view. Does not include padding, border or margins.
     *
     * @return the content height of the view
     */
    public int getCompleteHight() {
        return getContentHeight();
    }

    /**
     * The left inset of the view together with border and padding.
     *
     * @return the left inset
     */
    public int getLeftInset() {
        return box.getPadding().left + box.getBorderInsets().left;
    }

    /**
     * The right inset of the view together with border and padding.
     *
     * @return the right inset
     */
    public int getRightInset() {
        return box.getPadding().right + box.getBorderInsets().right;
    }

    /**
     * The top inset of the view together with border and padding.
     *
     * @return the top inset
     */
    public int getTopInset() {
        return box.getPadding().top + box.getBorderInsets().top;
    }

    /**
     * The bottom inset of the view together with border and padding.
     *
     * @return the bottom inset
     */
    public int getBottomInset() {
        return box.getPadding().bottom + box.getBorderInsets().bottom;
    }

    /**
     * Get the margins as inset.
     */
    public Insets getMargins() {
        return box.getMargins();
    }

    /**
     * Gets the view index for the given model position.
     *
     * @param pos the model position
     * @param b the bias
     * @return the child view index representing the position
     */
    @Override
    public int getViewIndex( int pos, javax.swing.text.Position.Bias b ) {
        // With a backward bias the position just before the given offset is looked up, so a caret
        // at a child boundary maps to the preceding child.
        if( b == javax.swing.text.Position.Bias.Backward ) {
            pos--;
        }
        return getViewIndex( pos );
    }

    /**
     * Gets the view index for the given model position.
     *
     * @param pos the model position
     * @return the child view index representing the position
     */
    public int getViewIndex( int pos ) {
        // A linear scan over the children. It returns -1 when no child covers the position,
        // including when the position equals the last end offset.
        for( int i = 0; i < getViewCount(); i++ ) {
            View v = getView( i );
            if( pos >= v.getStartOffset() && pos < v.getEndOffset() ) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Gets the start offset.
     *
     * @return the start offset
     */
    @Override
    public int getStartOffset() {
        return super.getStartOffset() + offset;
    }

    /**
     * Gets the end offset.
     *
     * @return the end
     */
    @Override
    public int getEndOffset() {
        // A length of -1 means no explicit range was set, so the element's own end offset is used.
        // Otherwise the range is measured from the adjusted start.
        return length >= 0 ? super.getStartOffset() + offset + length : super.getEndOffset();
    }

    /**
     * Sets the start and end offset.
     *
     * @param start the start
     * @param end the end
     */
    public void setStartAndEndOffset( int start, int end ) {
        // The range is stored relative to the element's start, so it moves along when the
        // element's start offset changes.
        offset = start - super.getStartOffset();
        length = end - start;
    }

    /**
     * Paints the border and background of the bounds.
     *
     * @param g the graphics
     * @param allocation the allocation
     */
    @Override
    public void paint( Graphics g, Shape allocation ) {
        // Only VISIBLE is painted. Any other value suppresses the border and background.
        if( getVisibility() != VisibilityValue.VISIBLE ) {
            return;
        }
        if( isCanceledByPainter( g, allocation ) ) {
            return;
        }
        Rectangle rect = (Rectangle)allocation;
        box.paint( g, rect, IBoxPainter.PAINT_MODE_NORMAL, this );
    }

    /**
     * Check whether the paintig is canceled by a painter set.
     *
     * @param g graphics
     * @param allocation Shape
     * @return boolean true if painting is canceled
     */
    protected boolean isCanceledByPainter( Graphics g, Shape allocation ) {
        ViewPainter viewPainter = getPainter();
        // The view painter is only consulted for views without children. When it returns false,
        // the border and background are not painted.
        if( viewPainter != null && getViewCount() == 0 ) {
            // if there are child views, we do not use the background painter
            if( !viewPainter.paint( g, allocation ) ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Check if the element is in flow.
     */
    public boolean isInFlow() {
        return CSSRules.isInFlow( position, floatValue );
    }

    /**
     * Get the basic font size for this view.
     */
    public float getFontSize() {
        return fontSize;
    }

    /**
     * Get the current lineheight.
     */
    public int getLineHeight() {
        return lineHeight;
    }

    /**
     * Returns if this view begin a new line.
     *
     * @return if this view is a block
     */
    public boolean isBlock() {
        Object name = getAttributes().getAttribute( StyleConstants.NameAttribute );
        if( name == HTML.Tag.IMPLIED ) {
            return true;
        }
        return CSSRules.isBlockFormatRequired( this );
    }

    /**
     * Returns if this view is a block formatting context (BFC). I.e. that this is requiring additional processing during layouting.
     * Inline views are currently not supported.
     *
     * @return a block formatting context forcing elements
     */
    public boolean isBlockFormattingContext() {
        // An overflow value other than VISIBLE, floating or absolute positioning makes a block a
        // formatting context. Inline views never are.
        return isBlock() && ((overflow != Overflow.VISIBLE) || isFloating() || isAbsolutePositioned());
    }

    /**
     * Gets the value of the css-attribute "clear".
     */
    public int getClear() {
        return clear;
    }

    /**
     * checks the visibility of the view
     *
     * @return the visibility of the view.
     */
    public int getVisibility() {
        return visibility;
    }

    /**
     * Performs the prelayout of all child views that require it.
     */
    public void performPreLayout() {
        int n = getViewCount();
        for( int i = 0; i < n; i++ ) {
            // Every child is assumed to be a BoxView, so a child of another type fails the cast.
            // Only children that need prelayout are descended into.
            BoxView view = (BoxView)getView( i );
            if( view != null && view.getStatus() == STATUS_REQ_PRELAYOUT ) {
                view.performPreLayout();
            }
        }
    }

    /**
     * calculates the content size of this block.<br>
     * sthis method has to set the sizes of this box correctly.
     */
    public abstract void performLayoutWidth();

    /**
     * This method will be called for each object that is declared as a block-level object (display=block or liste-item). This
     * method will do the complex block-layout. It must set the positions of the children correctly.<br>
     *
     * @param force force the layout
     * @return the new size of the bounds
     */
    public abstract Rectangle performLayout( boolean force );

    /**
     * this method is called during a the performlayoutProcess this method handle vertical align
     *
     * @param valign vertical align
     */
    public abstract void performLayoutVAlign( int valign );

    /**
     * Forces a layout by delegating to the parent view.
     */
    public void forceLayout() {
        View parent2 = getParent();
        if( parent2 != null ) {
            ((BoxView)parent2).forceLayout();
        }
    }

    /**
     * Forces a layout update by delegating to the parent view.
     *
     * @param timeout the timeout passed to the parent
     */
    public void forceLayout( long timeout ) {
        if( getParent() != null ) {
            ((BoxView)getParent()).forceLayout( timeout );
        }
    }

    /**
     * sets the contentVerticalOffset of this view
     *
     * @param contentVerticalOffset the new vertical offset of the content
     */
    public void setContentVerticalOffset( int contentVerticalOffset ) {
        this.contentVerticalOffset = contentVerticalOffset;
    }

    /**
     * get the contentVerticalOffset of this view
     *
     * @return the vertical offset of the content
     */
    public int getContentVerticalOffset() {
        return contentVerticalOffset;
    }

    /**
     * set the marker
     *
     * @param isMarker true if is ist marker
     */
    public void setMarker( boolean isMarker ) {
        this.isMarker = isMarker;

    }

    /**
     * get the marker value
     *
     * @return the marker value
     */
    public boolean isMarker() {
        return isMarker;
    }

    /*
     * Get the background value or null if not defined
     */
    public ColorValue getBackgroundValue() {
        return box.getBackgroundValue();
    }

    /*
     * Get the top border color or null if not defined
     */
    public ColorValue getBorderTopColor() {
        return box.getBorderTopColor();
    }

    /*
     * Get the left border color or null if not defined
     */
    public ColorValue getBorderLeftColor() {
        return box.getBorderLeftColor();
    }

    /*
     * Get the right border color or null if not defined
     */
    public ColorValue getBorderRightColor() {
        return box.getBorderRightColor();
    }

    /*
     * Get the bottom border color or null if not defined
     */
    public ColorValue getBorderBottomColor() {
        return box.getBorderBottomColor();
    }

    /**
     * Set the bottom border color
     *
     * @param borderBottomColor value ColorValue of bottom border color
     */
    public void setBorderBottomColor( ColorValue borderBottomColor ) {
        box.setBorderBottomColor( borderBottomColor );
    }

    /**
     * Set the left border color
     *
     * @param borderLeftColor value ColorValue of left border color
     */
    public void setBorderLeftColor( ColorValue borderLeftColor ) {
        box.setBorderLeftColor( borderLeftColor );
    }

    /**
     * Set the right border color
     *
     * @param borderRightColor value ColorValue of right border color
     */
    public void setBorderRightColor( ColorValue borderRightColor ) {
        box.setBorderRightColor( borderRightColor );
    }

    /**
     * Set the top border color
     *
     * @param borderTopColor value ColorValue of top border color
     */
    public void setBorderTopColor( ColorValue borderTopColor ) {
        box.setBorderTopColor( borderTopColor );
    }

    /**
     *
     * @param backgroundValue ColorValue of background color
     */
    public void setBackgroundValue( ColorValue backgroundValue ) {
        box.setBackgroundValue( backgroundValue );
    }

    public int getFirstLineBaseLine() {
        return firstLineBaseLine;
    }

    /**
     *
     * @param firstLineBaseLine the first base line
     */
    public void setFirstLineBaseLine( short firstLineBaseLine ) {
        this.firstLineBaseLine = firstLineBaseLine;
    }

    /**
     * Is it a break element (BR)
     *
     * @return boolean True if it's a break
     */
    public boolean isBreak() {
        return isBreak;
    }

    /**
     * Is this list element with a marker (list item marker set with display: list-item)
     */
    public boolean isListItemWithMarker() {
        // The result is cached after the first call, including false. A later change to the
        // children or styles is therefore not seen.
        if( isListItemWithMarker != null ) {
            return isListItemWithMarker;
        }

        // For block layouts the answer depends only on whether the first child view is a marker
        // view.
        if( this instanceof ILayouted && ((ILayouted)this).getLayout() instanceof BlockLayout ) {
            if( getViewCount() > 0 ) {
                View view0 = getView( 0 );
                isListItemWithMarker = view0 instanceof BoxView && ((BoxView)view0).isMarker();
            } else {
                isListItemWithMarker = Boolean.FALSE;
            }
            return isListItemWithMarker;
        }

        Element element = getElement();
        if( element.getAttributes().getAttribute( StyleConstants.NameAttribute ) == HTML.Tag.IMPLIED ) {
            // if list item has no CSS defined marker we have to check the parent
            // In following example it must result true for > element "C"
            // <ul>
            // <li><b>A</b></li>
            // <li>B</li>
            // <li>C</li>
            // </ul>
            Element parent = element.getParentElement();
            // isListItem() test is not needed because, if parent is not list item it has no IMPLIED child elements
            if( element.getElementCount() == 0 || parent.getElement( 0 ) != element ) {
                // this is not the first child element of the <LI> -> no marker
                isListItemWithMarker = Boolean.FALSE;
                return false;
            }
            ListPositionValue markerPosition = StyleResolver.getAttributeValue( element, AttributeFinder.LIST_STYLE_POSITION );
            // OUTSIDE means the CSS handles the marker position, so no special marker is reported.
            if( markerPosition != null && markerPosition.getType() == ListPositionValue.OUTSIDE ) {
                // the marker is handled from CSS -> <LI> is rendered without special marker but exists
                isListItemWithMarker = Boolean.FALSE;
                return false;
            }
            element = parent;
        }
        DisplayValue disp = StyleResolver.getAttributeValue( element, AttributeFinder.DISPLAY );
        FloatValue floating = StyleResolver.getAttributeValue( element, AttributeFinder.FLOAT );
        // A marker requires display LIST_ITEM without floating, and either a list-style-type other
        // than NONE or a list-style-image that is set.
        if( disp != null && (disp.getDisplay() == DisplayValue.LIST_ITEM) && (floating == null || floating.getFloat() == FloatValue.NONE) ) {
            ListStyleType type = StyleResolver.getAttributeValue( element, AttributeFinder.LIST_STYLE_TYPE );
            UriValue image = AttributeFinder.LIST_STYLE_IMAGE.getAttributeValue( this );
            if( (type != null && type.getType() != ListStyleType.NONE) || (image != null && !image.isNone()) ) {
                isListItemWithMarker = Boolean.TRUE;
                return true;
            }
        }
        isListItemWithMarker = Boolean.FALSE;
        return false;
    }

    /**
     * Add a BoxPainter for a child element of this BoxView. Using of such painters makes sense if the base-background-characteristics
     * of this view are different from the ones of the child element. E.g. if this BoxView wants not paint a background and this is
     * handled by the child element.
     *
     * @param elem The element of this BoxView for which the painter is
     * @param painter an IBoxPainter for the element
     */
    public void addBoxPainter( Element elem, IBoxPainter painter ) {
        if( painter == null || elem == null ) {
            return;
        }
        // The map is created lazily on the first painter added. A null element or painter is
        // ignored, and a second painter for the same element replaces the first.
        if( this.childPainters == null ) {
            this.childPainters = new HashMap<Element,IBoxPainter>();
        }
        childPainters.put( elem, painter );
    }

    /**
     * Gets the alternative BoxPainter for a child element of this BoxView.
     *
     * @param descendant The descendant element, for which an alternative painter is asked for. Can be also the element of the BoxView
     * @return - the IBoxPainter if an alternative exists for the element. - null if no alternative BoxPainter exists for the
     *         descendant element.
     */
    public IBoxPainter getBoxPainter( Element descendant ) {
        if( childPainters != null ) {
            return childPainters.get( descendant );
        }
        return null;
    }

    /**
     * Gets the value of the CSS-whiteSpace value.
     *
     * @return the whiteSpace
     */
    public int getWhiteSpace() {
        return whiteSpace;
    }

    /**
     * Gets the status of this bounds.
     *
     * @return status one of STATUS_UPTODATE, STATUS_REQ_LAYOUT and STATUS_REQ_PRELAYOUT
     * @see #setStatus(int)
     */
    public int getStatus() {
        return status;
    }

    /**
     * Set the status of this bounds. The status STATUS_REQ_LAYOUT and STATUS_REQ_PRELAYOUT is propagated to the parents which have a
     * lower status.
     *
     * @param status one of STATUS_UPTODATE, STATUS_REQ_LAYOUT and STATUS_REQ_PRELAYOUT
     */
    public void setStatus( int status ) {
        // Any request for a new layout or prelayout first waits on the root via
        // blockOnLayoutRunning and then marks the ancestors. Setting STATUS_UPTODATE is local only
        // and never touches the parent.
        if( status != STATUS_UPTODATE ) {
            getHTMLRoot().blockOnLayoutRunning();
            propagateStatus( status );
        } else {
            this.status = status;
        }
    }

    /**
     * Stores the status and escalates the parent only when the parent's status is lower, so a
     * parent already needing prelayout is never lowered to needing layout only. Because it calls
     * setStatus on the parent, the escalation climbs until an ancestor already has at least this
     * status or the parent is not a BoxView.
     */
    private void propagateStatus( int status ) {
        this.status = status;
        View v = getParent();
        if( v instanceof BoxView ) {
            BoxView parentView = (BoxView)v;
            if( parentView.getStatus() < status ) {
                parentView.setStatus( status );
            }
        }
    }

    /**
     * Set the status of this bounds.
     *
     * @param status one of STATUS_UPTODATE, STATUS_REQ_LAYOUT and STATUS_REQ_PRELAYOUT
     */
    public void setStatusLocal( int status ) {
        this.status = status;
    }

    /**
     * Get the view information for the given position from the layout, or null if not available.
     */
    public ViewPositionInfo getViewForPosition( Point position, Rectangle bounds ) {
        if( this instanceof ILayouted ) {
            Layout layout = ((ILayouted)this).getLayout();
            if( layout != null ) {
                return layout.getViewForPosition( position, bounds );
            }
        }
        return null;
    }

    /**
     * @return The root view, taken from the parent if not set
     */
    public HtmlRootView getHTMLRoot() {
        // The root is looked up lazily through the parent chain and then cached. This fails when
        // there is neither a root nor a BoxView parent.
        if( root == null ) {
            View parent = getParent();
            root = ((BoxView)parent).getHTMLRoot();
        }
        return root;
    }

    /**
     * Set the root view.
     *
     * @param root The root view of all views
     */
    public void setRoot( HtmlRootView root ) {
        this.root = root;
    }

    /**
     * getter of the image
     *
     * @return the view painter or null
     */
    public ViewPainter getPainter() {
        return painter;
    }

    /**
     * Sets the ViewPainter
     *
     * @param viewPainter painter for view
     */
    public void setPainter( ViewPainter viewPainter ) {
        painter = viewPainter;
    }

    /**
     * Returns whether the view can be broken into some child views.
     *
     * @return if the content of this view can be broken into some child views.
     */
    public boolean isBreakable() {
        return true;
    }

    public int getDisplay() {
        return display;
    }

    /**
     * Return the current render context
     *
     * @return the rendercontext
     * @see RenderContext
     */
    public RenderContext getRenderContext() {
        return renderContext;
    }

    /**
     * Check whether the current view represents a table cell
     *
     * @return boolean true If the view is a table cell.
     */
    public boolean isTableCell() {
        return display == DisplayValue.TABLE_CELL;
    }

    public int getOverflow() {
        return overflow;
    }

    /**
     * Check whether the view is floating.
     */
    public boolean isFloating() {
        return CSSRules.isFloating( position, floatValue );
    }

    public int getFloat() {
        return floatValue;
    }

    public int getPosition() {
        return position;
    }

    protected void setPosition( byte position ) {
        this.position = position;
    }

    /**
     * Check whether the view has a position value set, that is fixed or absolute.
     */
    public boolean isAbsolutePositioned() {
        // ABSOLUTE and FIXED, the values from ABSOLUTE up, count as absolute positioning.
        return position >= Position.ABSOLUTE;
    }

    public Rectangle getSpan() {
        return new Rectangle( 0, 0, getOuterWidth(), getOuterHeight() );
    }

    public int getDirection() {
        return direction;
    }

    public int getUnicodeBidi() {
        return bidi;
    }

    public boolean isLTR() {
        // The view counts as LTR if the direction is LTR, or if bidi is NORMAL and the element is
        // natively LTR.
        return (bidi == UnicodeBidi.NORMAL && isNativeLTR) || direction == Direction.LTR;
    }

    public void setIsNativeLTR( boolean isLTR ) {
        this.isNativeLTR = isLTR;
    }

    /**
     * whether the current element us a left-to-right by nature (depending on the language)<br>
     * This is different from isLTR() as the later must not be natural but represents only the render result
     *
     * @return whether the views element is natural an left-to-right element.
     */
    public boolean isNativeLTR() {
        return isNativeLTR;
    }

    /**
     * Gets the ID.
     *
     * @return the ID
     */
    public String getID() {
        AttributeSet attributes = getElement().getAttributes();
        Object id = attributes.isDefined( HTML.Attribute.ID ) ? attributes.getAttribute( HTML.Attribute.ID ) : null;
        return id != null ? id.toString() : null;
    }

    public Object getTag() {
        return getElement().getAttributes().getAttribute( StyleConstants.NameAttribute );
    }

    /**
     * Whether the margin contains relative values.
     *
     * @return whether the margin contains relative values.
     */
    protected boolean hasRelativeMargin() {
        return hasRelativeMargin;
    }

    /**
     * Whether the padding contains relative values.
     *
     * @return whether the padding contains relative values.
     */
    protected boolean hasRelativePadding() {
        return hasRelativePadding;
    }

    public boolean getVisibleDOM( Rectangle2D clip, DOMUtils.ResultMap result ) {
        if( this instanceof ILayouted ) {
            double clipStart = clip.getY();
            double clipEnd = clip.getMaxY();
            // The clip is moved up by the content offset, so the layout tests the children in
            // content coordinates. The original top and bottom are kept for the emptiness check
            // below.
            if( getContentVerticalOffset() != 0 ) {
                clip = new Rectangle2D.Double( clip.getX(), clip.getY() - getContentVerticalOffset(), clip.getWidth(), clip.getHeight() );
            }
            Layout layout = ((ILayouted)this).getLayout();
            boolean hasVisibleChildren = layout.getVisibleElements( clip, result );
            // Add width and height attribute to current element before we leave the current element.
            DOMUtils.DOMVisibilityResult viewResult = new DOMUtils.DOMVisibilityResult( this, hasVisibleChildren ? DOMUtils.Visibility.visible : DOMUtils.Visibility.dummy );
            viewResult.setAttribute( CSS.Attribute.WIDTH, new LengthUnit( getContentWidth() ) );
            // The HTML and BODY elements get only a width and no height.
            if( getTag() != HTML.Tag.HTML && getTag() != HTML.Tag.BODY ) {
                viewResult.setAttribute( CSS.Attribute.HEIGHT, new LengthUnit( getContentHeight() ) );
            }
            result.put( getElement(), viewResult );
            // A block without visible children that begins above the clip and extends below it is
            // treated as empty. The clipped distance is recorded and its entry is removed again.
            if( !hasVisibleChildren && isBlock() && clipStart < 0 && getOuterHeight() > clipEnd ) {
                result.setFirstClippedContentLocation( -clipStart );
                // if there are no visible elements and we are left with the top then this block is regarded as empty
                result.remove( getElement() );
            }
            return hasVisibleChildren;
        } else {
            // Views without a layout cannot report their visible DOM here and must override this
            // method.
            throw new IllegalStateException( "getVisibleDOM requires a custom implementation for non-layouted views" );
        }
    }
}
