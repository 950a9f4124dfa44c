/*
 * Maps the style attributes the HTML code handles onto CSS.Attribute constants. Each constant is
 * paired with a flag that says whether "inherit" is accepted, and with the AttributeFinder that
 * GenericFinder supplies for it. Once the enum constants are built, the static block files each
 * one in an array slot given by its CSS attribute's ordinal. Both getAttribute methods read that
 * array: a lookup by name first resolves the name to a CSS.Attribute and then takes that slot,
 * giving null when the CSS attribute is null or has no constant here.
 */
package com.inet.html.css;

import com.inet.html.finder.AttributeFinder;
import com.inet.html.finder.GenericFinder;
import com.inet.html.parser.converter.AttributeValue;

/**
 * This class is a wrapper for the inet.html attributes and CSS.Attribute attributes.
 */
public class TemporaryStyle {
  
  /**
   * Alle Attribute
   */
  public enum Attribute {
    
    /**
     * The second argument of each constant is its inherit flag; COLOR and FONT_WEIGHT pass true,
     * while FONT_SIZE and the margin, padding and border constants pass false. Each constant must
     * name a distinct CSS.Attribute, because two constants sharing one would write to the same
     * lookup slot and the later one would replace the earlier.
     */
    BACKGROUND_ATTACHMENT              ( CSS.Attribute.BACKGROUND_ATTACHMENT, false ),
    BACKGROUND_COLOR                   ( CSS.Attribute.BACKGROUND_COLOR, false ),
    BACKGROUND_IMAGE                   ( CSS.Attribute.BACKGROUND_IMAGE, false ),
    BACKGROUND_POSITION                ( CSS.Attribute.BACKGROUND_POSITION, false ),
    BACKGROUND_REPEAT                  ( CSS.Attribute.BACKGROUND_REPEAT, false ),
    BACKGROUND_SIZE                    ( CSS.Attribute.BACKGROUND_SIZE, false ),

    BORDER_BOTTOM_COLOR                ( CSS.Attribute.BORDER_BOTTOM_COLOR, false ),
    BORDER_BOTTOM_STYLE                ( CSS.Attribute.BORDER_BOTTOM_STYLE, false ),
    BORDER_BOTTOM_WIDTH                ( CSS.Attribute.BORDER_BOTTOM_WIDTH, false ),
    BORDER_COLLAPSE                    ( CSS.Attribute.BORDER_COLLAPSE, false ),
    BORDER_LEFT_COLOR                  ( CSS.Attribute.BORDER_LEFT_COLOR, false ),
    BORDER_LEFT_STYLE                  ( CSS.Attribute.BORDER_LEFT_STYLE, false ),
    BORDER_LEFT_WIDTH                  ( CSS.Attribute.BORDER_LEFT_WIDTH, false ),
    BORDER_RIGHT_COLOR                 ( CSS.Attribute.BORDER_RIGHT_COLOR, false ),
    BORDER_RIGHT_STYLE                 ( CSS.Attribute.BORDER_RIGHT_STYLE, false ),
    BORDER_RIGHT_WIDTH                 ( CSS.Attribute.BORDER_RIGHT_WIDTH, false ),
    BORDER_SPACING                     ( CSS.Attribute.BORDER_SPACING, false ),
    BORDER_STYLE                       ( CSS.Attribute.BORDER_STYLE, false ),
    BORDER_TOP_COLOR                   ( CSS.Attribute.BORDER_TOP_COLOR, false ),
    BORDER_TOP_STYLE                   ( CSS.Attribute.BORDER_TOP_STYLE, false ),
    BORDER_TOP_WIDTH                   ( CSS.Attribute.BORDER_TOP_WIDTH, false ),
    BOTTOM                             ( CSS.Attribute.BOTTOM, false ),

    CLEAR                              ( CSS.Attribute.CLEAR, false ),
    CONTENT                            ( CSS.Attribute.CONTENT, false ),
    COLOR                              ( CSS.Attribute.COLOR, true ),

    DISPLAY                            ( CSS.Attribute.DISPLAY, false ),
    DIRECTION                          ( CSS.Attribute.DIRECTION, true ),
    
    FLOAT                              ( CSS.Attribute.FLOAT, false ),
    FONT_FAMILY                        ( CSS.Attribute.FONT_FAMILY, true ),
    FONT_SIZE                          ( CSS.Attribute.FONT_SIZE, false ),
    FONT_STYLE                         ( CSS.Attribute.FONT_STYLE, true ),
    FONT_VARIANT                       ( CSS.Attribute.FONT_VARIANT, true ),
    FONT_WEIGHT                        ( CSS.Attribute.FONT_WEIGHT, true ),

    HEIGHT                             ( CSS.Attribute.HEIGHT, false ),

    LEFT                               ( CSS.Attribute.LEFT, false ),
    LETTER_SPACING                     ( CSS.Attribute.LETTER_SPACING, false ),
    LINE_HEIGHT                        ( CSS.Attribute.LINE_HEIGHT, true ),
    LIST_STYLE                         ( CSS.Attribute.LIST_STYLE, true ),
    LIST_STYLE_IMAGE                   ( CSS.Attribute.LIST_STYLE_IMAGE, true ),
    LIST_STYLE_POSITION                ( CSS.Attribute.LIST_STYLE_POSITION, true ),
    LIST_STYLE_TYPE                    ( CSS.Attribute.LIST_STYLE_TYPE, true ),

    MARGIN_BOTTOM                      ( CSS.Attribute.MARGIN_BOTTOM, false ),
    MARGIN_LEFT                        ( CSS.Attribute.MARGIN_LEFT, false ),
    MARGIN_RIGHT                       ( CSS.Attribute.MARGIN_RIGHT, false ),
    MARGIN_TOP                         ( CSS.Attribute.MARGIN_TOP, false ),
    MIN_HEIGHT                         ( CSS.Attribute.MIN_HEIGHT, false ),
    MIN_WIDTH                          ( CSS.Attribute.MIN_WIDTH, false ),
    MAX_HEIGHT                         ( CSS.Attribute.MAX_HEIGHT, false ),
    MAX_WIDTH                          ( CSS.Attribute.MAX_WIDTH, false ),

    OUTLINE                            ( CSS.Attribute.OUTLINE, true ),
    OVERFLOW                           ( CSS.Attribute.OVERFLOW, false ),
    OVERFLOW_WRAP                      ( CSS.Attribute.OVERFLOW_WRAP, false ),

    PADDING_BOTTOM                     ( CSS.Attribute.PADDING_BOTTOM, false ),
    PADDING_LEFT                       ( CSS.Attribute.PADDING_LEFT, false ),
    PADDING_RIGHT                      ( CSS.Attribute.PADDING_RIGHT, false ),
    PADDING_TOP                        ( CSS.Attribute.PADDING_TOP, false ),
    POSITION                           ( CSS.Attribute.POSITION, false ),

    RIGHT                              ( CSS.Attribute.RIGHT, false ),

    TEXT_ALIGN                         ( CSS.Attribute.TEXT_ALIGN, true ),
    TEXT_DECORATION                    ( CSS.Attribute.TEXT_DECORATION, false ),
    TEXT_INDENT                        ( CSS.Attribute.TEXT_INDENT, true ),
    TEXT_TRANSFORM                     ( CSS.Attribute.TEXT_TRANSFORM, true ),
    TOP                                ( CSS.Attribute.TOP, false ),
    TRANSFORM                          ( CSS.Attribute.TRANSFORM, false ),
    TRANSFORM_ORIGIN                   ( CSS.Attribute.TRANSFORM_ORIGIN, false ),
    VERTICAL_ALIGN                     ( CSS.Attribute.VERTICAL_ALIGN, false ),

    VISIBILITY                         ( CSS.Attribute.VISIBILITY, false ),
    WORD_SPACING                       ( CSS.Attribute.WORD_SPACING, true ),
    WHITE_SPACE                        ( CSS.Attribute.WHITE_SPACE, true ),
    WIDTH                              ( CSS.Attribute.WIDTH, false ),
    
    UNICODEBIDI                        (CSS.Attribute.UNICODEBIDI, false),
    ZINDEX                             (CSS.Attribute.ZINDEX, false);
    ;
    
    
    /**
     * Das HTML Style Attribut
     */
    private final CSS.Attribute             origAttrib;
    
    
    /**
     * Set only in the constructor from the constant's second argument, and read only through
     * isInheritAllowed.
     */
    private boolean                         allowInherit;
    /**
     * Der AttributFinder zum Setzen des Attributes.
     */
    private final AttributeFinder<? extends AttributeValue>    finder;
    
    
    /**
     * Konstruktor
     * @param origAttrib das HTML Style Attribut
     */
    private Attribute( CSS.Attribute origAttrib, boolean inherit ) {
      this.origAttrib = origAttrib;
      allowInherit    = inherit;
      AttributeFinder<? extends AttributeValue> anyFinder = AttributeFinder.BACKGROUND;
      // The stored finder is whatever GenericFinder returns for this constant's CSS attribute,
      // looked up once when the enum is initialized and never changed afterwards.
      anyFinder = GenericFinder.getFinder( origAttrib );
      finder  = anyFinder;
    }

    /**
     * The "inherit" value is allowed 
     * @return
     */
    public boolean isInheritAllowed() {
      // Returns the flag fixed per constant, so the answer never changes at run time; for example
      // DIRECTION and LINE_HEIGHT give true, while WIDTH and HEIGHT give false.
      return allowInherit;
    }
    
    /**
     * Liefere das HTML Style Attribut dieses Elements.
     * @return das HTML Style Attribut dieses Elements.
     */
    public CSS.Attribute getOrigAttrib() {
      return origAttrib;
    }
    
    
    /**
     * Liefere den AttributFinder zum Setzen des Attributes.
     * @return der AttributFinder zum Setzen des Attributes.
     */
    public AttributeFinder<? extends AttributeValue> getFinder () {
      return finder;
    }
    
    @Override
    public String toString() {
      // The "TEMP: " prefix keeps this text apart from the wrapped attribute's own toString, so
      // COLOR prints as "TEMP: " followed by the text of CSS.Attribute.COLOR.
      return "TEMP: "+origAttrib.toString(); //$NON-NLS-1$
    }
  }
  
  /**
   * Sized to the count of all CSS.Attribute constants, so every ordinal of a non-null CSS
   * attribute is a valid index. Slots for CSS attributes with no constant here stay null, and that
   * null is how the lookups report an unknown attribute.
   */
  private static final Attribute[]         ATTRIBUTE_BY_CSS     = new Attribute[CSS.Attribute.values().length];
   
 
  static {
    // Runs once at class initialization, after the enum constants exist. Each constant writes
    // itself into the slot of its CSS attribute's ordinal, so TemporaryStyle.Attribute.WIDTH lands
    // at index CSS.Attribute.WIDTH.ordinal().
    for (Attribute attr : Attribute.values()) {
      ATTRIBUTE_BY_CSS[attr.getOrigAttrib().ordinal()] = attr;
    }
  }
  
  /**
   * Liefere das StyleElement zum gegebenen Style-Attribut-Namen.
   * 
   * @param name
   *            der Name des Attributes.
   * @return ein Element oder <code>null</code>.
   */
  public static final TemporaryStyle.Attribute getAttribute( String name ) {
    // The name is first resolved through CSS.getAttribute, and the result is handed to the other
    // overload, which returns null for a null result rather than indexing the array.
    return getAttribute( CSS.getAttribute( name ) );
  }
  
  
  /**
   * Liefere das StyleElement zum gegebenen HTML Style-Attribut.
   * 
   * @param origAttribute
   *            ein HTML Style-Attribut.
   * @return ein Element oder <code>null</code>.
   */
  public static final TemporaryStyle.Attribute getAttribute( CSS.Attribute origAttribute ) {
    // A null argument yields null without touching the array. Otherwise the ordinal indexes the
    // array directly, which yields null for CSS attributes that have no constant in this enum; for
    // example, any CSS attribute missing from the list above comes back as null.
    return origAttribute == null ? null : ATTRIBUTE_BY_CSS[origAttribute.ordinal()];
  }
  
}
