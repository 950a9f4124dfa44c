package com.inet.html.css;

import com.inet.html.InetHtmlDocument;
import com.inet.html.finder.AttributeFinder;
import com.inet.html.finder.GenericFinder;
import com.inet.html.parser.CssParser;
import com.inet.html.parser.converter.AttributeValue;
import com.inet.html.parser.converter.FontSize;
import com.inet.html.utils.Logger;

import java.net.URL;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import javax.swing.text.AttributeSet;
import javax.swing.text.Element;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * This replacement for the Style resolver will not lock the element to set the temporary javax.swing.text.Style.
 *
 * @see StyleResolver
 */
public class NewStyleResolver implements CSSChangeListener {

    /**
     * Cached once because values() returns a new array on every call.
     */
    private static final TemporaryStyle.Attribute[] TEMP_ATTRIBUTE_VALUES         = TemporaryStyle.Attribute.values();

    /**
     * Content elements are filled only from this reduced list instead of every temporary
     * attribute.
     */
    private static final TemporaryStyle.Attribute[] TEMP_ATTRIBUTE_VALUES_CONTENT =
                                                                                          {
                                                                                            TemporaryStyle.Attribute.DISPLAY,
                                                                                            TemporaryStyle.Attribute.COLOR,
                                                                                            TemporaryStyle.Attribute.WHITE_SPACE,
                                                                                            TemporaryStyle.Attribute.FLOAT,
                                                                                            TemporaryStyle.Attribute.LINE_HEIGHT,
                                                                                            TemporaryStyle.Attribute.TEXT_DECORATION,

                                                                                          };

    /**
     * The default HTML styles.
     */
    private static Styles                         defaultStyles              = new Styles( "DEFAULT" );

    private static Styles                         userAgentStyles;

    /**
     * CSS styles of the document.
     */
    private Styles                                styles                     =
                                                                          new Styles( "INLINE" );

    static {
        // read default styles
        try {
            URL defaultResource = InetHtmlDocument.class.getResource( "default.css" );
            new CssParser( defaultResource, defaultStyles, false, null ).parse();
            if( Logger.doesLog( 4 ) ) {
                Logger.debug( "Defaul CSS loaded" );
            }
        } catch( Throwable th ) {
            String msg = "The default style sheet cannot be loaded."; //$NON-NLS-1$
            if( Logger.doesLog( 1 ) ) {
                Logger.error( msg );
            }
            Logger.error( th );
            // A missing default sheet makes the class unusable, so initialisation fails instead of
            // continuing without default styles.
            throw new ExceptionInInitializerError( msg );
        }

        // read useragent styles
        try {
            URL url = InetHtmlDocument.class.getResource( "userAgent.css" );
            // The user agent sheet is optional; when absent userAgentStyles stays null and every
            // lookup skips it.
            if( url != null ) {
                userAgentStyles = new Styles( "USERAGENT" );
                new CssParser( url, userAgentStyles, false, null ).parse();
                if( Logger.doesLog( 4 ) ) {
                    Logger.debug( "User Agent CSS loaded" );
                }
                // if the file is there but has no rules then do not use it
                if( userAgentStyles.getRuleCount() == 0 ) {
                    // An empty sheet is dropped so lookups and getStyleNames treat it as absent.
                    userAgentStyles = null;
                }
            }
        } catch( Throwable th ) {
            String msg = "The user agent sytle sheet cannot be loaded."; //$NON-NLS-1$
            if( Logger.doesLog( 1 ) ) {
                Logger.error( msg );
            }
            Logger.error( th );
            throw new ExceptionInInitializerError( msg );
        }
    }

    /**
     * Returns the value of the CSS Attribute for the given tag. The value for an attribute is searched in the following order:
     * <br>
     * - In the style attribute <br>
     * - In HTML attribute stored in the attribute set of the tag <br>
     * - In a external style sheet <br>
     * - This search is done first at the tag itself, then at the parent elements <br>
     *
     * @param <T> the expected attribute type
     * @param elem the element for which the attribute must be determined. It may be not the same element as the
     *            the element in which the attribute is stored (e.g is the when the element is a virtual div)
     *            example: <blockquote><pre>
     * &lt;Element ref=18 name={p} &gt;
     *    &lt;Element ref=16 name={p} style={Copy1.1.1=true} &gt;
     *       &lt;Element ref=14 name={span} style={Copy1.1.1=true} &gt;
     * </pre></blockquote> Here the div element "Copy1.1.1" is inparagraph 16, but inherit its attributes from element 18
     * @param finder the attribute finder of the CSS Attribute
     * @return the current value of the given CSS Attribute
     * @throws NullPointerException if the given tag is null
     */
    public static <T> T getAttributeValue( Element elem, AttributeFinder<T> finder ) {
        CSS.Attribute cssAttribute = finder.getCSSAttribute();
        if( cssAttribute != null ) {
            TemporaryStyle.Attribute att = TemporaryStyle.getAttribute( cssAttribute );
            Object result = null;
            Element currentNode = elem;
            // Walks up the ancestors; the first element without FLAG_INIT ends the walk, since its
            // cached styles were never filled.
            while( currentNode != null ) {
                AttributeSet attributes = currentNode.getAttributes();
                if( !attributes.isDefined( InetHtmlDocument.FLAG_INIT ) ) {
                    // no attribute with the attribute set initialized (as first) was found, so ignore css styling at all:
                    break;
                }
                // The definition is tested on currentNode but the value is read from elem, so an
                // ancestor's definition yields elem's own value.
                if( attributes.isDefined( att ) ) {
                    @SuppressWarnings("unchecked")
                    T value = (T)elem.getAttributes().getAttribute( att );
                    // An INHERIT value continues the walk to the parent; any other value ends it.
                    if( value != AttributeValue.INHERIT ) {
                        result = value;
                        break;
                    }
                }
                currentNode = currentNode.getParentElement();
            }
            // A cached value found here is returned only if it is an AttributeValue; any other
            // type, such as the stored Float font size, falls through to the full resolution.
            if( result instanceof AttributeValue ) {
                return (T)result;
            }
            InetHtmlDocument doc = (InetHtmlDocument)elem.getDocument();
            // Nothing cached, so full cascade resolution runs through the document's resolver.
            return doc.getStyleResolver().getAttributeValueInternal( elem, finder );
        } else if( elem.getAttributes().isDefined( finder.getHTMLAttribute() ) ) {
            return (T)finder.findHtmlAttribute( elem );
        }
        return null;
    }

    private static <T> T getCSSAttributeValue( Element elem, AttributeFinder<T> finder ) {
        if( elem == null ) {
            return null;
        }
        CSS.Attribute cssAttribute = finder.getCSSAttribute();
        if( cssAttribute == null ) {
            return null;
        }
        TemporaryStyle.Attribute att = TemporaryStyle.getAttribute( cssAttribute );
        if( elem.getAttributes().isDefined( att ) ) {
            @SuppressWarnings("unchecked")
            T value = (T)elem.getAttributes().getAttribute( att );
            // INHERIT defers to the parent; at the root it resolves to null.
            if( value == AttributeValue.INHERIT ) {
                Element parentElement = elem.getParentElement();
                if( parentElement != null ) {
                    return getCSSAttributeValue( parentElement, finder );
                }
                return null;
            }
            return value;
        }
        Element parentElement = elem.getParentElement();
        // A missing value is taken from the parent only for inherited properties.
        if( parentElement != null && finder.isInherited() ) {
            return getCSSAttributeValue( parentElement, finder );
        }
        return null;
    }

    /**
     * Does the element matches the HTML and CSS attributes of the requirements set.
     *
     * @param element The element for compairing.
     * @param requirements Attribute requirement for the element.
     * @return {@code true} if the element has all attributes.
     */
    public static boolean matchesAttributes( Element element, AttributeSet requirements ) {
        if( requirements == null ) {
            return true;
        }
        Enumeration<?> names = requirements.getAttributeNames();
        while( names.hasMoreElements() ) {
            Object key = names.nextElement();
            Object value = requirements.getAttribute( key );
            // make a difference between HTML-attributes and CSS-properties.
            if( key == CSS.Attribute.FONT_SIZE ) {
                AttributeFinder<?> finder = GenericFinder.getFinder( (CSS.Attribute)key );
                Object elemValue = StyleResolver.getAttributeValue( element, finder );
                if( value instanceof FontSize && !( elemValue instanceof FontSize ) ) {
                    value = requirements.getAttribute( TemporaryStyle.Attribute.FONT_SIZE );
                }
                if( value != null && value.equals( elemValue ) ) {
                    continue;
                }
                return false;
            } else if( key instanceof HTML.Attribute ) {
                // The raw style attribute is skipped; its effect is covered by the CSS attribute
                // comparisons.
                if( key == HTML.Attribute.STYLE ) {
                    continue;
                }
                // key is a html attribute
                if( !element.getAttributes().isDefined( key ) ) {
                    return false;
                }
                Object elemValue = element.getAttributes().getAttribute( key );
                if( !value.equals( elemValue ) ) {
                    return false;
                }
            }
            // CSS keys, font size included, are compared against the resolved value.
            if( key instanceof CSS.Attribute && !( key instanceof TemporaryStyle ) ) {
                AttributeFinder<?> finder = GenericFinder.getFinder( (CSS.Attribute)key );
                Object elemValue = StyleResolver.getAttributeValue( element, finder );
                if( !value.equals( elemValue ) ) {
                    return false;
                }
            }
            // handle the name attribute whose value is just an Object, not a String or number:
            if( key == StyleConstants.NameAttribute ) {
                Object elemValue = element.getAttributes().getAttribute( StyleConstants.NameAttribute );
                if( value != elemValue ) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Returns the value of the CSS Attribute for the given tag. The value for an attribute is searched in the following order:<br>
     * - In the style attribute <br>
     * - In a internal CSS style sheet <br>
     * - In a external style sheet <br>
     * - In HTML attribute stored in the attribute set of the tag <br>
     * - This search is done first at the tag itself, then at the parent elements <br>
     *
     * @param <T> the expected attribute type
     * @param element the element for which the attribute must be determined. It may be not the same element as the
     *            the element in which the attribute is stored (e.g is the when the element is a virtual div)
     *            example: <blockquote><pre>
     * &lt;Element ref=18 name={p} &gt;
     *    &lt;Element ref=16 name={p} style={Copy1.1.1=true} &gt;
     *       &lt;Element ref=14 name={span} style={Copy1.1.1=true} &gt;
     * </pre></blockquote> Here the div element "Copy1.1.1" is inparagraph 16, but inherit its attributes from element 18
     * @param finder the attribute finder of the CSS Attribute
     * @return the current value of the given CSS Attribute
     * @throws NullPointerException if the given tag is null
     */
    protected <T> T getAttributeValueInternal( Element element, AttributeFinder<T> finder ) {
        boolean allowInherit = finder.isInherited();

        // content and implied nodes are skipped for inherited attributes
        for( ; element != null && allowInherit; element = element.getParentElement() ) {
            Object tag = element.getAttributes().getAttribute( StyleConstants.NameAttribute );
            if( tag != HTML.Tag.CONTENT && tag != HTML.Tag.IMPLIED ) {
                break;
            }
        }

        // search important values first and then normal values
        boolean runOnce = true;
        // runOnce makes a non-inherited attribute still check the starting element once; inherited
        // ones walk up to the root.
        for( Element e = element; ( e != null && allowInherit ) || runOnce; e = e.getParentElement() ) {
            runOnce = false;
            Object obj = finder.findStyleAttribute( e );
            if( obj != null ) {
                if( obj == AttributeValue.INHERIT ) {
                    // An INHERIT in the style attribute moves straight to the parent, skipping the
                    // sheets for this element.
                    continue;
                }
                if( obj instanceof AttributeValue && ( (AttributeValue)obj ).isImportant() ) {
                    // Important rules win in the order style attribute, document sheet, user agent
                    // sheet, default sheet.
                    return (T)obj;
                }
            }
            // get the style attribute
            if( styles != null ) {
                obj = finder.findCssAttribute( styles, e, true );
                if( obj != null ) {
                    if( obj == AttributeValue.INHERIT ) {
                        // we may have found an attribute but it has the value inherit
                        continue;
                    }
                    return (T)obj;
                }
            }
            // get the user agent input
            if( userAgentStyles != null ) {
                obj = finder.findCssAttribute( userAgentStyles, e, true );
                if( obj != null ) {
                    if( obj == AttributeValue.INHERIT ) {
                        // we may have found an attribute but it has the value inherit
                        continue;
                    }
                    return (T)obj;
                }
            }
            // now check the default values
            obj = finder.findCssAttribute( defaultStyles, e, true );
            if( obj != null ) {
                if( obj == AttributeValue.INHERIT ) {
                    // An INHERIT in the default sheet means no default at all, so resolution stops
                    // with null.
                    return null; // this is not valid for default styles, it behave like NO DEFAULT STYLE
                }
                return (T)obj;
            }
            // non important values:
            obj = finder.findStyleAttribute( e );
            if( obj != null ) {
                // An INHERIT style attribute falls through to the next loop iteration without
                // consulting the sheets.
                if( obj != AttributeValue.INHERIT ) {
                    return (T)obj;
                }
            } else {
                if( styles != null ) {
                    obj = finder.findCssAttribute( styles, e, false );
                    if( obj != null ) {
                        if( obj == AttributeValue.INHERIT ) {
                            // we may have found an attribute but it has the value inherit
                            continue;
                        }
                        return (T)obj;
                    }
                }
                obj = finder.findHtmlAttribute( e );
                if( obj != null ) {
                    return (T)obj;
                }
                if( userAgentStyles != null ) {
                    obj = finder.findCssAttribute( userAgentStyles, e, false );
                    if( obj != null ) {
                        if( obj == AttributeValue.INHERIT ) {
                            // we may have found an attribute but it has the value inherit
                            continue;
                        }
                        return (T)obj;
                    }
                }
                if( !allowInherit ) {
                    break;
                }
            }
        }
        // now check the default values
        runOnce = true;
        // Normal default rules are checked only after every element in the chain failed at all
        // other levels.
        for( Element e = element; ( e != null && allowInherit ) || runOnce; e = e.getParentElement() ) {
            runOnce = false;
            Object obj = finder.findCssAttribute( defaultStyles, e, false );
            if( obj != null ) {
                if( obj == AttributeValue.INHERIT ) {
                    return null; // this is not valid for default styles, it behave like NO DEFAULT STYLE
                }
                return (T)obj;
            }
            if( !allowInherit ) {
                break;
            }
        }

        return null;
    }

    /**
     * Resolves only the element itself, with selector matches precomputed by the caller; INHERIT
     * is returned as is for the caller to interpret.
     */
    private <T> T getAttributeValueNonInherit( Element element, AttributeFinder<T> finder, List<Selector> localMatches, List<Selector> userAgentMatches,
                                               List<Selector> defaultMatches ) {
        Object styleAttribute = finder.findStyleAttribute( element );
        if( styleAttribute != null ) {
            if( styleAttribute instanceof AttributeValue ) {
                AttributeValue att = (AttributeValue)styleAttribute;
                if( att.isImportant() ) {
                    return (T)styleAttribute;
                }
            }
        }
        Object obj = null;
        // A null match list means no candidate rules for that sheet, which skips it entirely.
        if( styles != null && localMatches != null ) {
            obj = finder.findCssAttribute( styles, element, true, localMatches );
            if( obj != null ) {
                return (T)obj;
            }
        }
        if( userAgentStyles != null && userAgentMatches != null ) {
            obj = finder.findCssAttribute( userAgentStyles, element, true, userAgentMatches );
            if( obj != null ) {
                return (T)obj;
            }
        }
        if( styleAttribute != null ) {
            // found a non important style attribute.
            return (T)styleAttribute;
        }
        if( styles != null && localMatches != null ) {
            obj = finder.findCssAttribute( styles, element, false, localMatches );
            if( obj != null ) {
                return (T)obj;
            }
        }
        obj = finder.findHtmlAttribute( element );
        if( obj != null ) {
            return (T)obj;
        }
        if( userAgentStyles != null && userAgentMatches != null ) {
            obj = finder.findCssAttribute( userAgentStyles, element, false, userAgentMatches );
            if( obj != null ) {
                return (T)obj;
            }
        }
        obj = finder.findCssAttribute( defaultStyles, element, false, defaultMatches );
        if( obj != null ) {
            return (T)obj;
        }
        return null;
    }

    /**
     * Using the given settings, assign attributes to the element that specify how the element should look. This
     * is done recursively for all child elements.
     *
     * @param root the element to fill
     */
    public void fillAttributesNonLocked( Element root ) {
        AttributeSet attrs = root.getAttributes();
        // Marks the element as filled; getAttributeValue stops its ancestor walk at elements
        // lacking this flag.
        setAttribute( attrs, InetHtmlDocument.FLAG_INIT, Boolean.TRUE );

        Object name = attrs.getAttribute( StyleConstants.NameAttribute );
        HTML.Tag tag = ( name instanceof HTML.Tag ) ? (HTML.Tag)name : null;
        boolean isContent = name == HTML.Tag.CONTENT;

        List<Selector> localMatches;
        if( styles != null ) {
            localMatches = styles.createMatchList( root, tag );
            // An empty list is turned into null so the lookups skip the document sheet.
            if( localMatches.size() == 0 ) localMatches = null;
        } else localMatches = null;

        List<Selector> userAgentMatches = userAgentStyles != null ? userAgentStyles.createMatchList( root, tag ) : null;
        List<Selector> defaultMatches = defaultStyles.createMatchList( root, tag );

        // Font size is resolved first, because relative sizes need the parent's computed size.
        FontSize size = getAttributeValueNonInherit( root, AttributeFinder.FONT_SIZE, localMatches, userAgentMatches, defaultMatches );

        Float parentSize = null;
        Element parent = root.getParentElement();
        Element parentElement = parent;
        if( parentElement != null ) {
            parentSize = (Float)parentElement.getAttributes().getAttribute( TemporaryStyle.Attribute.FONT_SIZE );
        }
        if( size != null ) {
            // Without a computed parent size, 16 is the base, e.g. a 1.5em size becomes 24.
            Float fontSize = new Float( size.getValue( ( parentSize != null ? parentSize : new Float( 16.0F ) ).floatValue() ) );
            Object inheritValue = StyleResolver.getAttributeValue( root, AttributeFinder.FONT_SIZE );
            // The size is stored only when it differs from what is already resolved for this
            // element, keeping the attribute sets small.
            if( inheritValue == null || !( inheritValue instanceof Float ) || fontSize.floatValue() != ( (Float)inheritValue ).floatValue() ) {
                setAttribute( attrs, TemporaryStyle.Attribute.FONT_SIZE, fontSize );
            }
        }

        TemporaryStyle.Attribute[] fillList = isContent ? TEMP_ATTRIBUTE_VALUES_CONTENT : TEMP_ATTRIBUTE_VALUES;
        for( TemporaryStyle.Attribute cssAttribute: fillList ) {
            AttributeFinder<?> finder = cssAttribute.getFinder();
            if( finder != null && finder != AttributeFinder.FONT_SIZE ) {
                // On content elements inherited attributes are not stored, since they come from
                // the parent anyway.
                if( !finder.isInherited() || !isContent ) {
                    Object attributeValueInternal = getAttributeValueNonInherit( root, finder, localMatches, userAgentMatches, defaultMatches );
                    if( attributeValueInternal == AttributeValue.INHERIT ) {
                        // An INHERIT is stored only for a non-inherited property, where it changes
                        // the result; for an inherited property it equals the default behaviour.
                        if( !finder.isInherited() ) {
                            setAttribute( attrs, cssAttribute, attributeValueInternal );
                        }
                    } else {
                        Object inheritValue;
                        if( parent != null ) {
                            inheritValue = StyleResolver.getAttributeValue( parent, finder );
                        } else {
                            inheritValue = null;
                        }
                        // Values equal to the parent's resolved value are not stored, because
                        // lookups reach them by inheritance.
                        if( attributeValueInternal != null && !attributeValueInternal.equals( inheritValue ) ) {
                            setAttribute( attrs, cssAttribute, attributeValueInternal );
                        }
                    }
                }
            }
        }

        int n = root.getElementCount();
        // Children are filled after the parent, because their comparisons read the parent's
        // already stored values.
        for( int i = 0; i < n; i++ ) {
            Element e = root.getElement( i );
            fillAttributesNonLocked( e );
        }
    }

    /**
     * Add the given attribute name-value pair to the given AttributeSet, replacing any value that may already be
     * present. No action if value, name or the attributes are null or the attributes are not mutable.
     * <p>
     * This is a helper method for the owner <code>fillAttributesNonLocked</code> method
     *
     * @param attrs the set of attributes (value may be null)
     * @param name the attribute name
     * @param value the value to set
     */
    public static void setAttribute( AttributeSet attrs, Object name, Object value ) {
        if( value != null && attrs != null && name != null ) {
            // Immutable sets are left unchanged without any error.
            if( attrs instanceof MutableAttributeSet ) {
                ( (MutableAttributeSet)attrs ).addAttribute( name, value );
            }
        }
    }

    /**
     * Returns the rules assocated with the stylesheet.
     */
    public Styles getStyles() {
        return styles;
    }

    /**
     * Set the CSS rules to be used.
     */
    public void setStyles( Styles styles ) {
        this.styles = styles;
    }

    /**
     * Remove all styles from this sheet
     */
    public void clearStyles() {
        if( styles != null ) {
            styles.clear();
        }
    }

    /**
     * Enumerates the style names.
     */
    public Enumeration<?> getStyleNames() {
        Vector<String> names = new Vector<>();
        if( defaultStyles != null ) {
            names.add( defaultStyles.getName() );
        }
        // Only sheets holding rules are listed; the default sheet is always listed.
        if( userAgentStyles != null && userAgentStyles.getRuleCount() > 0 ) {
            names.add( userAgentStyles.getName() );
        }
        if( styles != null && styles.getRuleCount() > 0 ) {
            names.add( styles.getName() );
        }
        return names.elements();
    }

    /**
     * Gets the style sheets of the given name.
     *
     * @param nm should match the name of the stylesheet
     */
    public Styles getStyleSheet( String nm ) {
        if( nm != null ) {
            if( defaultStyles != null && nm.equals( defaultStyles.getName() ) ) {
                return defaultStyles;
            }
            if( userAgentStyles != null && nm.equals( userAgentStyles.getName() ) ) {
                return userAgentStyles;
            }
            if( styles != null && nm.equals( styles.getName() ) ) {
                return styles;
            }
        }
        return null;
    }

    /**
     * Do so nothing, since this resolver does not need to listen changes of the CSS files.
     */
    @Override
    public void handleNewCSSEntry( Selector selector ) {
        //do nothing
    }

    /**
     * If there are any styles on the element merely because of named-span logic, then these styles can be safely ignored.
     * This method returns true only if there are styles besides those of the "virtual span".
     */
    public static boolean hasRelevantInlineStyles( Element element ) {
        AttributeSet atts = element.getAttributes();
        Enumeration<?> names = atts.getAttributeNames();
        Object name = element.getAttributes().getAttribute( StyleConstants.NameAttribute );
        // Only a span can be a virtual span, so any other element counts as having relevant
        // styles.
        if( name != HTML.Tag.SPAN ) {
            // can't be an automatic virtual span
            return true;
        }
        while( names.hasMoreElements() ) {
            name = names.nextElement();
            if( name instanceof TemporaryStyle.Attribute ) {
                CSS.Attribute cssAtt = ( (TemporaryStyle.Attribute)name ).getOrigAttrib();
                // A computed attribute is relevant only when its original CSS attribute is also
                // defined on the element.
                if( atts.isDefined( cssAtt ) ) {
                    return true;
                }
            }
        }
        return false;
    }

}
