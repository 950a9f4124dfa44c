/*
 * Provides one lookup object per style property, each pairing a CSS property key, an HTML
 * presentational attribute key, or both, with a value class and an inheritance flag. Every
 * constant is a GenericFinder whose constructor records it in GenericFinder's static CSS and HTML
 * maps, so getFinder can turn an attribute key back into its finder once this interface has been
 * initialized. The find methods each read one source: the element's own style attributes,
 * stylesheet rules through Styles, or the element's HTML attributes. Each returns a raw Object, or
 * null when the stored value is not of the finder's value class. getAttributeValue passes the
 * view's element and the finder to StyleResolver, which combines these sources into the typed
 * result.
 */
package com.inet.html.finder;

import com.inet.html.css.CSS;
import com.inet.html.css.HTML;
import com.inet.html.css.Selector;
import com.inet.html.css.Styles;
import com.inet.html.parser.converter.Background;
import com.inet.html.parser.converter.BackgroundPosition;
import com.inet.html.parser.converter.BackgroundRepeat;
import com.inet.html.parser.converter.BackgroundSize;
import com.inet.html.parser.converter.BorderCollapseValue;
import com.inet.html.parser.converter.BorderStyleValue;
import com.inet.html.parser.converter.ClearValue;
import com.inet.html.parser.converter.ColorValue;
import com.inet.html.parser.converter.Direction;
import com.inet.html.parser.converter.DisplayValue;
import com.inet.html.parser.converter.EmptyValue;
import com.inet.html.parser.converter.FloatValue;
import com.inet.html.parser.converter.FontFamily;
import com.inet.html.parser.converter.FontSize;
import com.inet.html.parser.converter.FontStyle;
import com.inet.html.parser.converter.FontVariant;
import com.inet.html.parser.converter.FontWeight;
import com.inet.html.parser.converter.IntegerValue;
import com.inet.html.parser.converter.LengthUnit;
import com.inet.html.parser.converter.LineHeight;
import com.inet.html.parser.converter.ListPositionValue;
import com.inet.html.parser.converter.ListStyleType;
import com.inet.html.parser.converter.MultiIntegerValue;
import com.inet.html.parser.converter.Overflow;
import com.inet.html.parser.converter.OverflowWrap;
import com.inet.html.parser.converter.Position;
import com.inet.html.parser.converter.TextAlign;
import com.inet.html.parser.converter.TextDecoration;
import com.inet.html.parser.converter.TransformValue;
import com.inet.html.parser.converter.UnicodeBidi;
import com.inet.html.parser.converter.UriValue;
import com.inet.html.parser.converter.UrlValue;
import com.inet.html.parser.converter.VerticalAlign;
import com.inet.html.parser.converter.VisibilityValue;
import com.inet.html.parser.converter.WhiteSpace;
import com.inet.html.parser.converter.ZIndexValue;

import java.util.List;

import javax.swing.text.Element;
import javax.swing.text.View;

/**
 * An interface that affords searching for Attributes
 *
 */
public interface AttributeFinder<T> {

  /**
   * Constructor arguments are CSS key, HTML key, inherited flag and value class, and a null key
   * turns off that source. These constants are only created, and only entered into GenericFinder's
   * maps, when this interface is initialized. Until some field here has been read,
   * GenericFinder.getFinder finds none of them. BACKGROUND has no HTML key, so its
   * findHtmlAttribute always returns null.
   */
  public static AttributeFinder<Background> BACKGROUND          = new GenericFinder<>( CSS.Attribute.BACKGROUND, null, false, Background.class );
  public static AttributeFinder<BackgroundPosition> BACKGROUND_POSITION = new GenericFinder<>( CSS.Attribute.BACKGROUND_POSITION, null,
                                                                                               false, BackgroundPosition.class );
  public static AttributeFinder<BackgroundRepeat> BACKGROUND_REPEAT   = new GenericFinder<>( CSS.Attribute.BACKGROUND_REPEAT, null, false,
                                                                                             BackgroundRepeat.class );
  /**
   * The HTML background attribute is a second source, but findHtmlAttribute returns its value only
   * when the stored object is a UriValue. Any other object under that key gives null.
   */
  public static AttributeFinder<UriValue> BACKGROUND_IMAGE      = new GenericFinder<>( CSS.Attribute.BACKGROUND_IMAGE, HTML.Attribute.BACKGROUND, false,
                                                                                       UriValue.class );
  /**
   * BGCOLOR is accepted from HTML only as a ColorValue. The CSS side also lets
   * AttributeValue.INHERIT through, which the HTML side never does.
   */
  public static AttributeFinder<ColorValue> BACKGROUND_COLOR     = new GenericFinder<>( CSS.Attribute.BACKGROUND_COLOR, HTML.Attribute.BGCOLOR, false,
                                                                                        ColorValue.class );
  public static AttributeFinder<BackgroundSize> BACKGROUND_SIZE      = new GenericFinder<>( CSS.Attribute.BACKGROUND_SIZE, null, false, BackgroundSize.class );
  /**
   * BORDER has no CSS key, so findStyleAttribute always returns null for it, and toString falls
   * back to the HTML attribute's name.
   */
  public static AttributeFinder<IntegerValue> BORDER                = new GenericFinder<>( null, HTML.Attribute.BORDER, false, IntegerValue.class );
  /**
   * One of the finders flagged inherited, which is reported unchanged by isInherited.
   */
  public static AttributeFinder<BorderCollapseValue> BORDER_COLLAPSE        = new GenericFinder<>( CSS.Attribute.BORDER_COLLAPSE, null, true,
                                                                                               BorderCollapseValue.class );
  public static AttributeFinder<ColorValue> BORDER_BOTTOM_COLOR     = new GenericFinder<>( CSS.Attribute.BORDER_BOTTOM_COLOR, null, false,
                                                                                           ColorValue.class );
  public static AttributeFinder<BorderStyleValue> BORDER_BOTTOM_STYLE    = new GenericFinder<>( CSS.Attribute.BORDER_BOTTOM_STYLE, null, false,
                                                                                                BorderStyleValue.class );
  /**
   * HTML.Attribute.BORDER is shared by BORDER and the four side widths. Each constructor
   * overwrites the previous map entry, so getFinder(HTML.Attribute.BORDER) returns
   * BORDER_TOP_WIDTH, the last one declared. The side widths accept the HTML value only as a
   * LengthUnit, while BORDER requires an IntegerValue.
   */
  public static AttributeFinder<LengthUnit> BORDER_BOTTOM_WIDTH    = new GenericFinder<>( CSS.Attribute.BORDER_BOTTOM_WIDTH, HTML.Attribute.BORDER,
                                                                                          false, LengthUnit.class );
  public static AttributeFinder<ColorValue> BORDER_LEFT_COLOR       = new GenericFinder<>( CSS.Attribute.BORDER_LEFT_COLOR, null, false,
                                                                                           ColorValue.class );
  public static AttributeFinder<BorderStyleValue> BORDER_LEFT_STYLE      = new GenericFinder<>( CSS.Attribute.BORDER_LEFT_STYLE, null, false,
                                                                                                BorderStyleValue.class );
  public static AttributeFinder<LengthUnit> BORDER_LEFT_WIDTH      = new GenericFinder<>( CSS.Attribute.BORDER_LEFT_WIDTH, HTML.Attribute.BORDER, false,
                                                                                          LengthUnit.class );
  public static AttributeFinder<ColorValue> BORDER_RIGHT_COLOR      = new GenericFinder<>( CSS.Attribute.BORDER_RIGHT_COLOR, null, false,
                                                                                           ColorValue.class );
  public static AttributeFinder<BorderStyleValue> BORDER_RIGHT_STYLE     = new GenericFinder<>( CSS.Attribute.BORDER_RIGHT_STYLE, null, false,
                                                                                                BorderStyleValue.class );
  public static AttributeFinder<LengthUnit> BORDER_RIGHT_WIDTH     = new GenericFinder<>( CSS.Attribute.BORDER_RIGHT_WIDTH, HTML.Attribute.BORDER, false,
                                                                                          LengthUnit.class );
  public static AttributeFinder<ColorValue> BORDER_TOP_COLOR        = new GenericFinder<>( CSS.Attribute.BORDER_TOP_COLOR, null, false,
                                                                                           ColorValue.class );
  public static AttributeFinder<BorderStyleValue> BORDER_TOP_STYLE       = new GenericFinder<>( CSS.Attribute.BORDER_TOP_STYLE, null, false,
                                                                                                BorderStyleValue.class );
  /**
   * Last of the four side-width finders keyed on HTML.Attribute.BORDER, so reordering these
   * declarations changes which finder the HTML map returns for that key.
   */
  public static AttributeFinder<LengthUnit> BORDER_TOP_WIDTH       = new GenericFinder<>( CSS.Attribute.BORDER_TOP_WIDTH, HTML.Attribute.BORDER, false,
                                                                                          LengthUnit.class );
  public static AttributeFinder<LengthUnit> BOTTOM                 = new GenericFinder<>( CSS.Attribute.BOTTOM, null, false, LengthUnit.class );
  /**
   * HTML-only and typed MultiIntegerValue, so a cellpadding value is returned by findHtmlAttribute
   * only if it was stored as that class. CELL_SPACING follows the same rule.
   */
  public static AttributeFinder<MultiIntegerValue> CELL_PADDING           = new GenericFinder<>( null, HTML.Attribute.CELLPADDING, false,
                                                                                                 MultiIntegerValue.class );
  public static AttributeFinder<MultiIntegerValue> CELL_SPACING           = new GenericFinder<>( null, HTML.Attribute.CELLSPACING, false,
                                                                                                 MultiIntegerValue.class );
  public static AttributeFinder<LengthUnit> BORDER_SPACING         = new GenericFinder<>( CSS.Attribute.BORDER_SPACING, null, false,
                                                                                          LengthUnit.class );
  /**
   * CLEAR has both keys with the same value class. If both sources hold a ClearValue, each find
   * method returns its own, and which one wins is left to StyleResolver.
   */
  public static AttributeFinder<ClearValue> CLEAR = new GenericFinder<ClearValue>( CSS.Attribute.CLEAR, HTML.Attribute.CLEAR, false,
                                                                                                         ClearValue.class );
  /**
   * HTML-only yet flagged inherited; since it has no CSS key, its style lookup always yields null.
   */
  public static AttributeFinder<com.inet.html.parser.converter.ClassValue> CLASS = new GenericFinder<>( null, HTML.Attribute.CLASS, true,
                                                                                                         com.inet.html.parser.converter.ClassValue.class );
  /**
   * Reads CSS color and the HTML color attribute, and is flagged inherited.
   */
  public static AttributeFinder<ColorValue> COLOR                   = new GenericFinder<>( CSS.Attribute.COLOR, HTML.Attribute.COLOR, true,
                                                                                           ColorValue.class );
  public static AttributeFinder<IntegerValue> COL_SPAN                = new GenericFinder<>( null, HTML.Attribute.COLSPAN, false, IntegerValue.class );
  /**
   * COL_SPAN_COL reads the HTML span attribute, separate from COL_SPAN's colspan, and both expect
   * an IntegerValue.
   */
  public static AttributeFinder<IntegerValue> COL_SPAN_COL            = new GenericFinder<>( null, HTML.Attribute.SPAN, false, IntegerValue.class );
  public static AttributeFinder<DisplayValue> DISPLAY                = new GenericFinder<>( CSS.Attribute.DISPLAY, null, false, DisplayValue.class );
  public static AttributeFinder<Direction> DIRECTION                = new GenericFinder<>( CSS.Attribute.DIRECTION, HTML.Attribute.DIR, true, Direction.class );
  public static AttributeFinder<FloatValue> FLOAT                    = new GenericFinder<>( CSS.Attribute.FLOAT, null, false, FloatValue.class );
  /**
   * FLOAT_ALIGN and TEXT_ALIGN both key on HTML.Attribute.ALIGN with different value classes.
   * findHtmlAttribute returns the stored object only to the finder whose class it matches. The
   * HTML map ends up holding TEXT_ALIGN because it is declared later.
   */
  public static AttributeFinder<FloatValue> FLOAT_ALIGN             = new GenericFinder<>( null, HTML.Attribute.ALIGN, false, FloatValue.class );
  public static AttributeFinder<FontFamily> FONT_FAMILY             = new GenericFinder<>( CSS.Attribute.FONT_FAMILY, HTML.Attribute.FACE, true,
                                                                                           FontFamily.class );
  /**
   * FONT_SIZE and SIZE share HTML.Attribute.SIZE, expecting FontSize and IntegerValue
   * respectively. The map entry for that key ends up as SIZE.
   */
  public static AttributeFinder<FontSize> FONT_SIZE                = new GenericFinder<>( CSS.Attribute.FONT_SIZE, HTML.Attribute.SIZE, false, FontSize.class );
  public static AttributeFinder<FontStyle> FONT_STYLE               = new GenericFinder<>( CSS.Attribute.FONT_STYLE, null, true, FontStyle.class );
  public static AttributeFinder<FontVariant> FONT_VARIANT             = new GenericFinder<>( CSS.Attribute.FONT_VARIANT, null, true, FontVariant.class );
  public static AttributeFinder<FontWeight> FONT_WEIGHT              = new GenericFinder<>( CSS.Attribute.FONT_WEIGHT, null, true, FontWeight.class );
  public static AttributeFinder<LengthUnit> HEIGHT                  = new GenericFinder<>( CSS.Attribute.HEIGHT, HTML.Attribute.HEIGHT, false,
                                                                                           LengthUnit.class );
  /**
   * HSPACE is declared before MARGIN_RIGHT and MARGIN_LEFT, which use the same key.
   * getFinder(HTML.Attribute.HSPACE) therefore returns MARGIN_LEFT, not this constant.
   */
  public static AttributeFinder<IntegerValue> HSPACE                  = new GenericFinder<>( null, HTML.Attribute.HSPACE, false, IntegerValue.class );
  public static AttributeFinder<LengthUnit> LEFT                    = new GenericFinder<>( CSS.Attribute.LEFT, null, false, LengthUnit.class );
  public static AttributeFinder<LengthUnit> LETTER_SPACING          = new GenericFinder<>( CSS.Attribute.LETTER_SPACING, null, true, LengthUnit.class );
  public static AttributeFinder<LineHeight> LINE_HEIGHT              = new GenericFinder<>( CSS.Attribute.LINE_HEIGHT, null, false, LineHeight.class );
  public static AttributeFinder<UriValue> LIST_STYLE_IMAGE         = new GenericFinder<>( CSS.Attribute.LIST_STYLE_IMAGE, null, true, UriValue.class );
  public static AttributeFinder<ListPositionValue> LIST_STYLE_POSITION      = new GenericFinder<>( CSS.Attribute.LIST_STYLE_POSITION, null, true,
                                                                                                 ListPositionValue.class );
  public static AttributeFinder<ListStyleType> LIST_STYLE_TYPE          = new GenericFinder<>( CSS.Attribute.LIST_STYLE_TYPE, HTML.Attribute.TYPE, true,
                                                                                               ListStyleType.class );
  /**
   * VSPACE feeds top and bottom margins and HSPACE feeds left and right, each accepted only as a
   * LengthUnit. For VSPACE, the standalone VSPACE finder declared later takes the map entry.
   */
  public static AttributeFinder<LengthUnit> MARGIN_TOP              = new GenericFinder<>( CSS.Attribute.MARGIN_TOP, HTML.Attribute.VSPACE, false,
                                                                                           LengthUnit.class );
  public static AttributeFinder<LengthUnit> MARGIN_RIGHT            = new GenericFinder<>( CSS.Attribute.MARGIN_RIGHT, HTML.Attribute.HSPACE, false,
                                                                                           LengthUnit.class );
  public static AttributeFinder<LengthUnit> MARGIN_BOTTOM           = new GenericFinder<>( CSS.Attribute.MARGIN_BOTTOM, HTML.Attribute.VSPACE, false,
                                                                                           LengthUnit.class );
  public static AttributeFinder<LengthUnit> MARGIN_LEFT             = new GenericFinder<>( CSS.Attribute.MARGIN_LEFT, HTML.Attribute.HSPACE, false,
                                                                                           LengthUnit.class );
  public static AttributeFinder<LengthUnit> MAX_HEIGHT             = new GenericFinder<>( CSS.Attribute.MAX_HEIGHT, null, false, LengthUnit.class );
  public static AttributeFinder<LengthUnit> MAX_WIDHT               = new GenericFinder<>( CSS.Attribute.MAX_WIDTH, null, false, LengthUnit.class );
  public static AttributeFinder<LengthUnit> MIN_HEIGHT             = new GenericFinder<>( CSS.Attribute.MIN_HEIGHT, null, false, LengthUnit.class );
  public static AttributeFinder<LengthUnit> MIN_WIDTH              = new GenericFinder<>( CSS.Attribute.MIN_WIDTH, null, false, LengthUnit.class );
  /**
   * findHtmlAttribute returns non-null only when the stored noshade value is an EmptyValue.
   */
  public static AttributeFinder<EmptyValue> NOSHADE                 = new GenericFinder<>( null, HTML.Attribute.NOSHADE, false, EmptyValue.class );
  public static AttributeFinder<Overflow> OVERFLOW                 = new GenericFinder<>( CSS.Attribute.OVERFLOW, null, false, Overflow.class );
  public static AttributeFinder<OverflowWrap> OVERFLOW_WRAP           = new GenericFinder<>( CSS.Attribute.OVERFLOW_WRAP, null, false, OverflowWrap.class );
  public static AttributeFinder<LengthUnit> PADDING_TOP              = new GenericFinder<>( CSS.Attribute.PADDING_TOP, null, false, LengthUnit.class );
  public static AttributeFinder<LengthUnit> PADDING_RIGHT            = new GenericFinder<>( CSS.Attribute.PADDING_RIGHT, null, false,
                                                                                            LengthUnit.class );
  public static AttributeFinder<LengthUnit> PADDING_BOTTOM           = new GenericFinder<>( CSS.Attribute.PADDING_BOTTOM, null, false,
                                                                                            LengthUnit.class );
  public static AttributeFinder<LengthUnit> PADDING_LEFT             = new GenericFinder<>( CSS.Attribute.PADDING_LEFT, null, false, LengthUnit.class );
  public static AttributeFinder<Position> POSITION                   = new GenericFinder<>( CSS.Attribute.POSITION, null, false, Position.class );
  public static AttributeFinder<LengthUnit> RIGHT                   = new GenericFinder<>( CSS.Attribute.RIGHT, null, false, LengthUnit.class );
  public static AttributeFinder<IntegerValue> ROW_SPAN                = new GenericFinder<>( null, HTML.Attribute.ROWSPAN, false, IntegerValue.class );
  public static AttributeFinder<IntegerValue> SIZE                    = new GenericFinder<>( null, HTML.Attribute.SIZE, false, IntegerValue.class );
  public static AttributeFinder<UrlValue> SRC                     = new GenericFinder<>( null, HTML.Attribute.SRC, false, UrlValue.class );
  public static AttributeFinder<IntegerValue> START                   = new GenericFinder<>( null, HTML.Attribute.START, false, IntegerValue.class );
  /**
   * Typed TextAlign, so the align attribute is returned here only when it was stored as a
   * TextAlign rather than as the FloatValue FLOAT_ALIGN expects.
   */
  public static AttributeFinder<TextAlign> TEXT_ALIGN                = new GenericFinder<>( CSS.Attribute.TEXT_ALIGN, HTML.Attribute.ALIGN, true,
                                                                                            TextAlign.class );
  public static AttributeFinder<TextDecoration> TEXT_DECORATION           = new GenericFinder<>( CSS.Attribute.TEXT_DECORATION, null, true,
                                                                                                 TextDecoration.class );
  public static AttributeFinder<LengthUnit> TEXT_INDENT              = new GenericFinder<>( CSS.Attribute.TEXT_INDENT, null, true, LengthUnit.class );
  public static AttributeFinder<LengthUnit> TOP                     = new GenericFinder<>( CSS.Attribute.TOP, null, false, LengthUnit.class );
  public static AttributeFinder<TransformValue> TRANSFORM                = new GenericFinder<>( CSS.Attribute.TRANSFORM, null, false, TransformValue.class );
  /**
   * Reuses BackgroundPosition as the value class, so a stored transform-origin value must be a
   * BackgroundPosition to be accepted.
   */
  public static AttributeFinder<BackgroundPosition> TRANSFORM_ORIGIN       = new GenericFinder<>( CSS.Attribute.TRANSFORM_ORIGIN, null, false,
                                                                                                 BackgroundPosition.class );
  /**
   * The HTML unicode-bidi attribute must also be an UnicodeBidi instance to be returned.
   */
  public static AttributeFinder<UnicodeBidi> UNICODEBIDI             = new GenericFinder<>( CSS.Attribute.UNICODEBIDI, HTML.Attribute.UNICODE_BIDI, false,
                                                                                            UnicodeBidi.class );
  public static AttributeFinder<IntegerValue> VALUE                   = new GenericFinder<>( null, HTML.Attribute.VALUE, false, IntegerValue.class );
  public static AttributeFinder<VerticalAlign> VERTICAL_ALIGN            = new GenericFinder<>( CSS.Attribute.VERTICAL_ALIGN, HTML.Attribute.VALIGN, false,
                                                                                                VerticalAlign.class );
  public static AttributeFinder<VisibilityValue> VISIBILITY                = new GenericFinder<>( CSS.Attribute.VISIBILITY, null, true,
                                                                                                 VisibilityValue.class );
  /**
   * Declared after MARGIN_TOP and MARGIN_BOTTOM, so this IntegerValue finder is what
   * getFinder(HTML.Attribute.VSPACE) returns.
   */
  public static AttributeFinder<IntegerValue> VSPACE                  = new GenericFinder<>( null, HTML.Attribute.VSPACE, false, IntegerValue.class );
  /**
   * The HTML nowrap attribute is the second source, returned only when stored as a WhiteSpace
   * value.
   */
  public static AttributeFinder<WhiteSpace> WHITE_SPACE                = new GenericFinder<>( CSS.Attribute.WHITE_SPACE, HTML.Attribute.NOWRAP, true,
                                                                                              WhiteSpace.class );
  public static AttributeFinder<LengthUnit> WIDTH                   = new GenericFinder<>( CSS.Attribute.WIDTH, HTML.Attribute.WIDTH, false,
                                                                                           LengthUnit.class );
  /**
   * Last constant, so once it is built every finder above has been registered in GenericFinder's
   * maps.
   */
  public static AttributeFinder<ZIndexValue> ZINDEX                  = new GenericFinder<>( CSS.Attribute.ZINDEX, null, false, ZIndexValue.class );

  /**
   * GenericFinder reads its CSS key from the element's own attribute set. It returns the value if
   * it is AttributeValue.INHERIT or an instance of the value class, and null if the key is absent,
   * of another class, or the finder has no CSS key.
   */
  public Object findStyleAttribute( Element e );

  /**
   * GenericFinder passes its CSS key straight to Styles.getCssAttribute with no null check of its
   * own. It keeps the result only if it is AttributeValue.INHERIT or of the value class, so a null
   * from Styles also gives null.
   */
  public Object findCssAttribute( Styles styles, Element e, boolean important );

  /**
   * Same filtering as the three-argument form; matchList is passed through to Styles unchanged.
   */
  public Object findCssAttribute( Styles styles, Element e, boolean important, List<Selector> matchList );

  /**
   * GenericFinder returns the element's HTML attribute only if it is an instance of the value
   * class. Unlike the CSS lookups, AttributeValue.INHERIT is not let through here.
   */
  public Object findHtmlAttribute( Element e );

  /**
   * GenericFinder returns the flag passed as the third constructor argument; which lookups use it
   * is up to the caller.
   */
  public boolean isInherited();

  /**
   * GenericFinder calls v.getElement() and hands that element together with itself to
   * StyleResolver.getAttributeValue, so a null view throws a NullPointerException.
   */
  public T getAttributeValue( View v );

  /**
   * Null for HTML-only finders such as BORDER, SRC or VALUE.
   */
  public CSS.Attribute getCSSAttribute();

  /**
   * Null for CSS-only finders such as DISPLAY or POSITION. Every constant above sets at least one
   * of the two keys, which toString depends on.
   */
  public HTML.Attribute getHTMLAttribute();

}
