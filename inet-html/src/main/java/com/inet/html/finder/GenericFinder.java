package com.inet.html.finder;

import com.inet.html.css.CSS;
import com.inet.html.css.HTML;
import com.inet.html.css.Selector;
import com.inet.html.css.StyleResolver;
import com.inet.html.css.Styles;
import com.inet.html.parser.converter.AttributeValue;

import java.util.HashMap;
import java.util.List;

import javax.swing.text.Element;
import javax.swing.text.View;

/**
 * A class that affords searching for Attributes
 * 
 * @param <T> the {@linkplain AttributeValue} type that is returned by this {@linkplain AttributeFinder}
 *
 */
public class GenericFinder<T extends AttributeValue> implements AttributeFinder<T> {

  /**
   * Filled only by constructors, keyed by attribute. A later finder for the same key replaces the
   * earlier one. Constructors write these maps without synchronization, so all registration
   * happens during class initialization of the constants.
   */
  private static final HashMap<CSS.Attribute, AttributeFinder<? extends AttributeValue>>   FINDER_MAP_CSS  = new HashMap<>();
  private static final HashMap<HTML.Attribute, AttributeFinder<? extends AttributeValue>> FINDER_MAP_HTML = new HashMap<>();

  private final CSS.Attribute                                           cssAttr;
  private final HTML.Attribute                                          htmlAttr;

  private final Class<?>                                                type;
  private final boolean                                                 inherited;

  /**
   * Standard constructor to create a new {@linkplain GenericFinder}
   * 
   * @param cssAtr the cssAttribute to find, {@code null} if there's no css attribute to help finding
   * @param htmlAttr the htmlAttribute to find, {@code null} if there's no html attribute to help finding
   * @param inherited is this a inherited or not
   * @param type the type of the returned {@linkplain AttributeValue}
   */
  public GenericFinder( CSS.Attribute cssAtr, HTML.Attribute htmlAttr, boolean inherited, Class<T> type ) {
    this.cssAttr = cssAtr;
    this.htmlAttr = htmlAttr;

    this.inherited = inherited;
    this.type = type;
    // Finders without a CSS or HTML attribute are left out of the matching map, so getFinder never
    // returns them for a null key.
    if( cssAtr != null ) {
      FINDER_MAP_CSS.put( cssAtr, this );
    }
    if( htmlAttr != null ) {
      FINDER_MAP_HTML.put( htmlAttr, this );
    }
  }

  /**
   * {@inheritDoc}
   * 
   * This implementation searches for a style attribute.
   */
  @Override
  public Object findStyleAttribute( Element e ) {
    if( cssAttr != null && e.getAttributes().isDefined( cssAttr ) ) {
      Object obj = e.getAttributes().getAttribute( cssAttr );
      // The inherit marker passes through as is, so the caller can defer to the parent. Anything
      // of another type, including null, yields null.
      if( obj == AttributeValue.INHERIT || type.isInstance( obj ) ) {
        return obj;
      }
    }
    return null;
  }

  /**
   * {@inheritDoc}
   * 
   * This implementation searches using {@link Styles#getCssAttribute(Element, CSS.Attribute, boolean)}.
   */
  @Override
  public Object findCssAttribute( Styles styles, Element e, boolean important ) {
    Object obj = styles.getCssAttribute(e, cssAttr, important);
    // The same rule as findStyleAttribute applies: inherit or a value of the finder's type is
    // returned, everything else becomes null. Styles is queried even when cssAttr is null.
    if( obj != AttributeValue.INHERIT && !type.isInstance( obj ) ) {
      return null;
    }
    return obj;
  }

  /**
   * {@inheritDoc}
   * 
   * This implementation searches using {@link Styles#getCssAttribute(Element, CSS.Attribute, boolean, List)}.
   */
  @Override
  public Object findCssAttribute( Styles styles, Element e, boolean important, List<Selector> matchList ) {
    Object obj = styles.getCssAttribute(e, cssAttr, important, matchList);
    if( obj != AttributeValue.INHERIT && !type.isInstance( obj ) ) {
      return null;
    }
    return obj;
  }

  /**
   * {@inheritDoc}
   * 
   * This implementation searches for a HTML attribute.
   */
  @Override
  public Object findHtmlAttribute( Element e ) {
    if( htmlAttr != null && e.getAttributes().isDefined( htmlAttr ) ) {
      Object obj = e.getAttributes().getAttribute( htmlAttr );
      // Unlike the style and CSS lookups, the inherit marker is not passed through here. Only an
      // instance of the finder's type counts.
      if( type.isInstance( obj ) ) {
        return obj;
      }
    }
    return null;
  }

  /**
   * {@inheritDoc}
   * 
   * This implementation returns the inherited flag that was set in the constructor.
   */
  @Override
  public boolean isInherited() {
    return inherited;
  }

  /**
   * {@inheritDoc}
   * 
   * This implementation calls {@link StyleResolver#getAttributeValue(Element, AttributeFinder)} with the view's element.
   */
  @Override
  public T getAttributeValue( View v ) {
    // The resolver returns only values this finder accepted, which means type T or null.
    return StyleResolver.getAttributeValue( v.getElement(), this );
  }

  /**
   * {@inheritDoc}
   * 
   * This implementation returns, if available via {@link #getCSSAttribute()}, the result of {@link CSS.Attribute#toString()} or, in
   * case the css attribute is null, the result of {@link HTML.Attribute#toString()}.
   */
  @Override
  public String toString() {
    // Every constant in AttributeFinder sets at least one of the two attributes, so the HTML
    // branch always has a value for them.
    if( cssAttr != null ) {
      return cssAttr.toString();
    }
    return htmlAttr.toString();
  }

  /**
   * Get the GenericFinder that is needed for forAttribute
   * 
   * @param forAttribute the css Attribute
   * @return the {@linkplain AttributeFinder}, or null if there's no matching
   */
  public static AttributeFinder<? extends AttributeValue> getFinder( CSS.Attribute forAttribute ) {
    return FINDER_MAP_CSS.get( forAttribute );
  }

  /**
   * Get the GenericFinder that is needed for forAttribute
   * 
   * @param forAttribute the html Attribute
   * @return the {@linkplain AttributeFinder}, or null if there's no matching
   */
  public static AttributeFinder<? extends AttributeValue> getFinder( HTML.Attribute forAttribute ) {
    return FINDER_MAP_HTML.get( forAttribute );
  }

  /**
   * {@inheritDoc}
   * 
   * This implementation returns the css attribute that was set in the constructor.
   */
  @Override
  public CSS.Attribute getCSSAttribute() {
    return cssAttr;
  }

  /**
   * {@inheritDoc}
   *
   * This implementation returns the html attribute that was set in the constructor.
   */
  @Override
  public HTML.Attribute getHTMLAttribute() {
    return htmlAttr;
  }
}
