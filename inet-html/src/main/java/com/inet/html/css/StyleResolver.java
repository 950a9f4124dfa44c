package com.inet.html.css;

import com.inet.html.CssDocument;
import com.inet.html.InetHtmlDocument;
import com.inet.html.finder.AttributeFinder;
import com.inet.html.finder.GenericFinder;
import com.inet.html.parser.CssParser;
import com.inet.html.parser.converter.AttributeValue;
import com.inet.html.parser.converter.ColorValue;
import com.inet.html.parser.converter.FontSize;
import com.inet.html.utils.Logger;

import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import javax.swing.text.AttributeSet;
import javax.swing.text.Element;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * The StyleResolver resolves a complete css model through inheritance and the rules of
 * the assigned stylesheets
 */
public class StyleResolver implements CSSChangeListener {

    /**
     * Sized for every TemporaryStyle attribute but one, because the static block leaves out only
     * FONT_SIZE. If another attribute were excluded there, this length would no longer match and
     * the array would keep a null slot.
     */
    private static final TemporaryStyle.Attribute[] TEMP_ATTRIBUTE_VALUES
            = new TemporaryStyle.Attribute[TemporaryStyle.Attribute.values().length - 1]; // get all values but skip font-size because it is handled separately because of order

    /**
     * Subset resolved for CONTENT (virtual text) elements in fillAttributesNonLocked, instead of
     * the full TEMP_ATTRIBUTE_VALUES list.
     */
    private static final TemporaryStyle.Attribute[] TEMP_ATTRIBUTE_VALUES_CONTENT = new TemporaryStyle.Attribute[]{TemporaryStyle.Attribute.DISPLAY, TemporaryStyle.Attribute.COLOR, TemporaryStyle.Attribute.WHITE_SPACE, //
            TemporaryStyle.Attribute.VISIBILITY, TemporaryStyle.Attribute.FONT_FAMILY, TemporaryStyle.Attribute.FONT_WEIGHT, //
            TemporaryStyle.Attribute.FLOAT, TemporaryStyle.Attribute.LINE_HEIGHT, TemporaryStyle.Attribute.TEXT_DECORATION,};

    private static Styles defaultStyles = new Styles("DEFAULT");

    private static Styles userAgentStyles;

    private Styles styles = new Styles("INLINE");

    static { // fill the attribute list and load the default and user agent style sheets
        // FONT_SIZE is skipped here because fillAttributesNonLocked resolves it first. Em and %
        // values of the other attributes depend on the font size already stored on the element.
        int index = 0;
        for (TemporaryStyle.Attribute att : TemporaryStyle.Attribute.values()) {
            if (att != TemporaryStyle.Attribute.FONT_SIZE) {
                TEMP_ATTRIBUTE_VALUES[index++] = att;
            }
        }
        URL url = null;
        try {
            URL defaultResource = InetHtmlDocument.class.getResource("default.css");
            // Without the default sheet no lookup has a final fallback, so a missing resource
            // stops class initialization.
            if (defaultResource == null) {
                throw new IllegalStateException(
                        "Cannot load default CSS for JWebEngine. The resource URL is null. Please check the classpath of the application for whether com.inet.html.default.css is included."
                );
            }
            new CssParser(defaultResource, defaultStyles, false, null).parse();

            if (Logger.doesLog(4)) {
                Logger.debug("Defaul CSS loaded");
            }
            // Compiled once; this sheet is shared by every resolver instance.
            defaultStyles.compile();
        } catch (Error err) {
            Logger.error(err);
            throw err;
        } catch (Throwable th) {
            String msg = "The default style sheet cannot be loaded, " + th.getMessage();
            if (Logger.doesLog(1)) {
                Logger.error(msg);
            }
            Logger.error(th);
            throw new Error(msg, th);
        }

        try {
            // The user agent sheet is optional. When the resource is absent, userAgentStyles stays
            // null and every lookup skips that level.
            url = InetHtmlDocument.class.getResource("userAgent.css");
            if (url != null) {
                userAgentStyles = new Styles("USERAGENT");
                new CssParser(url, userAgentStyles, false, null).parse();

                if (Logger.doesLog(4)) {
                    Logger.debug("User Agent CSS loaded");
                }

                // An empty user agent sheet is dropped, so lookups never pay for matching against
                // it and getStyleNames does not list it.
                if (userAgentStyles.getRuleCount() == 0) {
                    userAgentStyles = null;
                }
            }
        } catch (Throwable th) {
            String msg = "The user agent sytle sheet cannot be loaded.";
            if (Logger.doesLog(1)) {
                Logger.error(msg);
            }
            Logger.error(th);
            // Unlike the default sheet, a broken user agent sheet fails initialization without the
            // cause attached.
            throw new ExceptionInInitializerError(msg);
        }
    }

    /**
     * @param <T>    the type of the finder
     * @param elem   the element to read from
     * @param finder the finder for fetching the attribute value
     * @return an attribute value read from CSS (inheritance and precedence is handled)
     */
    public static <T> T getAttributeValue(Element elem, AttributeFinder<T> finder) {
        // The cached attributes on the element and its ancestors are consulted first.
        return getAttributeValue(elem, finder, true);
    }

    /**
     * @param <T>      the type of the finder
     * @param elem     the element to read from
     * @param finder   the finder for fetching the attribute value
     * @param useCache if true the value is fetched from cache
     * @return an attribute value read from CSS (inheritance and precedence is handled)
     */
    public static <T> T getAttributeValue(Element elem, AttributeFinder<T> finder, boolean useCache) {
        CSS.Attribute cssAttribute = finder.getCSSAttribute();
        if (cssAttribute != null) {
            TemporaryStyle.Attribute att = TemporaryStyle.getAttribute(cssAttribute);
            // look up the cached value on the element or its ancestors
            T result = null;
            Element currentNode = elem;
            // The walk climbs ancestors while the attribute is missing or stored as INHERIT. It
            // stops at the first element that fillAttributesNonLocked has not yet marked with
            // FLAG_INIT, and then falls through to full resolution. An attribute with no
            // TemporaryStyle key never uses the cache.
            while (currentNode != null && att != null && useCache) {
                AttributeSet attributes = currentNode.getAttributes();
                // do not use cache for elements that are not yet initialized
                if (!attributes.isDefined(InetHtmlDocument.FLAG_INIT)) {
                    break;
                }
                if (!attributes.isDefined(att)) {
                    currentNode = currentNode.getParentElement();
                    continue;
                }
                T value = (T) attributes.getAttribute(att);
                if (value != AttributeValue.INHERIT) {
                    result = value;
                    break;
                }
                currentNode = currentNode.getParentElement();
            }
            // A cached hit is returned only when it is an AttributeValue. Any other cached object,
            // such as the Float font size stored by fillAttributesNonLocked, falls through to full
            // resolution.
            if (result instanceof AttributeValue) {
                return result;
            }
            // Cache miss: resolve through the sheets of the resolver owned by the element's
            // document.
            CssDocument doc = (CssDocument) elem.getDocument();
            T attributeValueInternal = doc.getStyleResolver().getAttributeValueInternal(elem, finder);
            if (attributeValueInternal == null) {
                // Last resort is the per-tag default set of the default sheet, looked up by the
                // element's own tag only.
                MutableAttributeSet set = defaultStyles.getDefaultSet(elem.getAttributes().getAttribute(StyleConstants.NameAttribute));
                if (set != null && att != null) {
                    attributeValueInternal = (T) set.getAttribute(att);
                }
            }
            return attributeValueInternal;
        } else {
            // A finder without a CSS attribute reads only the HTML attribute of this element, with
            // no inheritance.
            if (elem.getAttributes().isDefined(finder.getHTMLAttribute())) {
                return (T) finder.findHtmlAttribute(elem);
            }
            return null;
        }
    }

    /**
     * Check if an element matches all requirements of an attribute set
     *
     * @param element      the element to check
     * @param requirements the requirements
     * @return true if all requirements of the attribute set are satisfied by the element
     */
    public static boolean matchesAttributes(Element element, AttributeSet requirements) {
        // A null requirement set matches every element.
        if (requirements == null) {
            return true;
        }

        // A CONTENT element is tested through its parent unless the requirements name a tag
        // explicitly, so selectors on the enclosing tag apply to its text.
        if (element.getAttributes().getAttribute(StyleConstants.NameAttribute) == HTML.Tag.CONTENT) {
            if (!requirements.isDefined(StyleConstants.NameAttribute)) {
                element = element.getParentElement();
            }
        }

        Enumeration<?> names = requirements.getAttributeNames();
        while (names.hasMoreElements()) {
            Object key = names.nextElement();
            Object value = requirements.getAttribute(key);

            // Font sizes are compared by the style value found on the element.
            if (key == CSS.Attribute.FONT_SIZE) {
                AttributeFinder<?> finder = GenericFinder.getFinder((CSS.Attribute) key);
                Object elemValue = finder.findStyleAttribute(element);
                // When the element holds no FontSize object, the requirement's resolved
                // TemporaryStyle FONT_SIZE entry is compared instead. A null requirement value
                // never matches.
                if (value instanceof FontSize) {
                    if (!(elemValue instanceof FontSize)) {
                        value = requirements.getAttribute(TemporaryStyle.Attribute.FONT_SIZE);
                    }
                }
                if (value == null || !value.equals(elemValue)) {
                    return false;
                }
            } else if (key instanceof HTML.Attribute) {
                // The raw style attribute is not a matching criterion; its contents are resolved
                // as CSS attributes.
                if (key == HTML.Attribute.STYLE) {
                    continue;
                }

                // An HTML attribute that is required must be present on the element and equal to
                // the required value.
                if (!element.getAttributes().isDefined(key)) {
                    return false;
                }

                Object elemValue = element.getAttributes().getAttribute(key);
                if (!value.equals(elemValue)) {
                    return false;
                }
            } else if (key instanceof CSS.Attribute && !(key instanceof TemporaryStyle)) {
                AttributeFinder<?> finder = GenericFinder.getFinder((CSS.Attribute) key);
                Object elemValue = getAttributeValue(element, finder);
                if (!value.equals(elemValue)) {
                    return false;
                }
            } else if (key == StyleConstants.NameAttribute) {
                Object elemValue = element.getAttributes().getAttribute(StyleConstants.NameAttribute);
                // Tags are compared by identity, since HTML.Tag constants are shared instances.
                if (value != elemValue) {
                    return false;
                }
            } else { // styleConstants
                Object currentValue = element.getAttributes().getAttribute(key);
                // A null required value matches only when the element lacks the key too.
                if (currentValue == null ? value != null : !currentValue.equals(value)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Fetches the element attribute for this value by going through all stylesheets, default
     * values, ...
     *
     * @param element the source element
     * @param finder  the finder to use for searching
     * @return the attribute if found or null
     */
    protected <T> T getAttributeValueInternal(Element element, AttributeFinder<T> finder) {
        // A null element has nothing to resolve.
        if (element == null) {
            return null;
        }
        CssDocument doc = (CssDocument) element.getDocument();

        boolean allowInherit = finder.isInherited();
        // For inherited attributes, virtual CONTENT and IMPLIED wrappers are skipped so the search
        // starts at the real enclosing tag.
        if (doc.readStylesOfVirtualTags()) {
            while (element != null && allowInherit) { // find the parent text element
                Object tag = element.getAttributes().getAttribute(StyleConstants.NameAttribute);
                if (tag == HTML.Tag.CONTENT || tag == HTML.Tag.IMPLIED) {
                    element = element.getParentElement();
                } else {
                    break;
                }
            }
        }
        boolean runOnce = true;
        // The body runs at least once for the starting element. It keeps climbing ancestors only
        // for inherited attributes, and a value of INHERIT moves to the parent.
        for (Element e = element; e != null && allowInherit || runOnce; e = e.getParentElement()) {
            runOnce = false;

            // Precedence within one element, from first to last: important inline style, author
            // sheet (important), user agent sheet (important), default sheet (important), plain
            // inline style, author sheet, HTML attribute, user agent sheet. The second loop then
            // handles the default sheet's normal rules.
            Object obj = finder.findStyleAttribute(e);
            if (obj != null) {
                // An INHERIT inline value hands the lookup to the parent immediately, so no sheet
                // is consulted for this element.
                if (obj == AttributeValue.INHERIT) {
                    continue;
                }
                if (obj instanceof AttributeValue) {
                    if (((AttributeValue) obj).isImportant()) {
                        return (T) obj;
                    }
                }
            }

            if (styles != null) {
                obj = finder.findCssAttribute(styles, e, true);
                if (obj != null) {
                    if (obj == AttributeValue.INHERIT) {
                        continue;
                    }
                    return (T) obj;
                }
            }

            if (userAgentStyles != null) {
                obj = finder.findCssAttribute(userAgentStyles, e, true);
                if (obj != null) {
                    if (obj == AttributeValue.INHERIT) {
                        continue;
                    }
                    return (T) obj;
                }
            }

            obj = finder.findCssAttribute(defaultStyles, e, true);
            if (obj != null) {
                if (obj == AttributeValue.INHERIT) {
                    // INHERIT from the default sheet ends the search with null instead of
                    // climbing.
                    return null;
                }
                return (T) obj;
            }

            obj = finder.findStyleAttribute(e);
            // An INHERIT inline style falls through to the next ancestor, because the else branch
            // with the remaining sources is skipped.
            if (obj != null) {
                if (obj != AttributeValue.INHERIT) {
                    return (T) obj;
                }
            } else {

                if (styles != null) {
                    obj = finder.findCssAttribute(styles, e, false);
                    if (obj != null) {
                        if (obj == AttributeValue.INHERIT) {
                            continue;
                        }
                        return (T) obj;
                    }
                }

                obj = finder.findHtmlAttribute(e);
                if (obj != null) {
                    return (T) obj;
                }

                if (userAgentStyles != null) {
                    obj = finder.findCssAttribute(userAgentStyles, e, false);
                    if (obj != null) {
                        if (obj == AttributeValue.INHERIT) {
                            continue;
                        }
                        return (T) obj;
                    }
                }

                // A non-inherited attribute examines only the starting element.
                if (!allowInherit) {
                    break;
                }
            }
        }

        // Normal default-sheet rules and per-tag default sets are tried only after every other
        // source failed along the whole ancestor chain. Author and user agent values of an
        // ancestor therefore beat the defaults of a closer element.
        runOnce = true;
        TemporaryStyle.Attribute att = (finder.getCSSAttribute() != null ? TemporaryStyle.getAttribute(finder.getCSSAttribute()) : null);
        for (Element e = element; e != null && allowInherit || runOnce; e = e.getParentElement()) {
            runOnce = false;
            Object obj = finder.findCssAttribute(defaultStyles, e, false);
            if (obj == null && att != null) {
                MutableAttributeSet set = defaultStyles.getDefaultSet(e.getAttributes().getAttribute(StyleConstants.NameAttribute));
                if (set != null) {
                    obj = set.getAttribute(att);
                }
            }
            if (obj != null) {
                // An INHERIT reaching the defaults yields null, not the marker.
                if (obj == AttributeValue.INHERIT) {
                    return null;
                }
                return (T) obj;
            }
            if (!allowInherit) {
                break;
            }
        }

        return null;
    }

    /**
     * Get the non inherited value for an attribute
     *
     * @param <T>     the type of the finder
     * @param finder  the finder
     * @param element the element the search is base upon
     * @return the non inherited value
     */
    public <T> T getAttributeValueNonInherit(Element element, AttributeFinder<T> finder) {
        // A non-tag name, for example a string, is matched with a null tag.
        Object name = element.getAttributes().getAttribute(StyleConstants.NameAttribute);
        HTML.Tag tag = name instanceof HTML.Tag ? (HTML.Tag) name : null;

        List<Selector> localMatches = null;
        if (styles != null) {
            localMatches = styles.createMatchList(element, tag);
            // An empty author match list is treated as no matches, so the author lookups below are
            // skipped.
            if (localMatches != null && localMatches.size() == 0) {
                localMatches = null;
            }
        }

        List<Selector> userAgentMatches = null;
        if (userAgentStyles != null) {
            userAgentMatches = userAgentStyles.createMatchList(element, tag);
        }
        List<Selector> defaultMatches = defaultStyles.createMatchList(element, tag);
        // Public entry point that builds the match lists itself. fillAttributesNonLocked reuses
        // one set of lists for all attributes of an element instead.
        T value = getAttributeValueNonInherit(element, finder, localMatches, userAgentMatches, defaultMatches);
        return value == AttributeValue.INHERIT ? null : value;
    }

    @SuppressWarnings("unchecked")
    private <T> T getAttributeValueNonInherit(Element element, AttributeFinder<T> finder, List<Selector> localMatches, List<Selector> userAgentMatches, List<Selector> defaultMatches) {

        // Same precedence as a single step of getAttributeValueInternal, but without climbing
        // ancestors. INHERIT from any source is returned as is, so the caller can decide to inherit.
        Object styleAttribute = finder.findStyleAttribute(element);
        if (styleAttribute != null) {
            if (styleAttribute instanceof AttributeValue) {
                if (((AttributeValue) styleAttribute).isImportant()) {
                    return (T) styleAttribute;
                }
            }
        }

        Object obj = null;
        if (styles != null && localMatches != null) {
            obj = finder.findCssAttribute(styles, element, true, localMatches);
            if (obj != null) {
                return (T) obj;
            }
        }

        if (userAgentStyles != null && userAgentMatches != null) {
            obj = finder.findCssAttribute(userAgentStyles, element, true, userAgentMatches);
            if (obj != null) {
                return (T) obj;
            }
        }

        // A non-important inline style beats normal author rules, HTML attributes and both lower
        // sheets.
        if (styleAttribute != null) {
            return (T) styleAttribute;
        }

        if (styles != null && localMatches != null) {
            obj = finder.findCssAttribute(styles, element, false, localMatches);
            if (obj != null) {
                return (T) obj;
            }
        }

        obj = finder.findHtmlAttribute(element);
        if (obj != null) {
            return (T) obj;
        }

        if (userAgentStyles != null && userAgentMatches != null) {
            obj = finder.findCssAttribute(userAgentStyles, element, false, userAgentMatches);
            if (obj != null) {
                return (T) obj;
            }
        }

        obj = finder.findCssAttribute(defaultStyles, element, false, defaultMatches);
        if (obj != null) {
            return (T) obj;
        }

        return null;
    }

    /**
     * Children of these tags do not keep the vertical-align from their default set.
     */
    private boolean isDefaultInline(Object name) {
        if (name == HTML.Tag.SPAN || name == HTML.Tag.SUP || name == HTML.Tag.SUB) {
            return true;
        }
        return false;
    }

    /**
     * Fetches the element attributes for this element by going through all stylesheets, default
     * values, ..., if the corresponding tree set is unlocked.
     *
     * @param root      the source element
     * @param parentSet field which is used while recursion to find inherited values
     */
    public void fillAttributesNonLocked(Element root, HashMap<TemporaryStyle.Attribute, Object> parentSet) {
        // When the parent is not initialized yet, the whole fill starts at the parent. Its
        // recursion reaches this element through its children, so returning here avoids filling it
        // twice.
        Element parent = root.getParentElement();
        if (parent != null && !parent.getAttributes().isDefined(InetHtmlDocument.FLAG_INIT)) { // fill the parent first because of inheritance
            fillAttributesNonLocked(parent, null);
            return;
        }
        MutableAttributeSet attrs = (MutableAttributeSet) root.getAttributes();
        // FLAG_INIT is set before any lookup, so getAttributeValue on this element may use the
        // attributes stored so far.
        attrs.addAttribute(InetHtmlDocument.FLAG_INIT, Boolean.TRUE);

        int n = root.getElementCount();
        HashMap<TemporaryStyle.Attribute, Object> localSet = null;
        // The set of resolved values is handed down only when there are at least two children. A
        // single child instead asks getAttributeValue on this element.
        if (n > 1) {
            localSet = new HashMap<TemporaryStyle.Attribute, Object>(TEMP_ATTRIBUTE_VALUES.length);
        }

        Object name = attrs.getAttribute(StyleConstants.NameAttribute);
        HTML.Tag tag = name instanceof HTML.Tag ? (HTML.Tag) name : null;
        boolean isContent = name == HTML.Tag.CONTENT;
        boolean skipContent = true;
        MutableAttributeSet defaultSet = defaultStyles.getDefaultSet(name);
        // Tag defaults are copied first, so values resolved below overwrite them.
        attrs.addAttributes(defaultSet);
        if (isContent) {
            if (root.getParentElement() != null && isDefaultInline(root.getParentElement().getAttributes().getAttribute(StyleConstants.NameAttribute))) {
                attrs.removeAttribute(TemporaryStyle.Attribute.VERTICAL_ALIGN); // vertical align should be handled on assigning the tag
            }

            // When the document does not read styles of virtual tags, CONTENT elements keep only
            // their defaults and take everything else from the parent.
            skipContent = !((CssDocument) root.getDocument()).readStylesOfVirtualTags();
            if (skipContent) {
                return;
            }
        }

        List<Selector> localMatches = null;
        if (styles != null) {
            localMatches = styles.createMatchList(root, tag);
            if (localMatches != null && localMatches.size() == 0) {
                localMatches = null;
            }
        }

        List<Selector> userAgentMatches = null;
        if (userAgentStyles != null) {
            userAgentMatches = userAgentStyles.createMatchList(root, tag);
        }
        List<Selector> defaultMatches = defaultStyles.createMatchList(root, tag);

        // first we search for the actual font-size, because all em and % values based on this size
        Object sizeValue = getAttributeValueNonInherit(root, AttributeFinder.FONT_SIZE, localMatches, userAgentMatches, defaultMatches);
        FontSize size = sizeValue instanceof FontSize ? (FontSize) sizeValue : null;
        // Without its own font size, the element uses the FontSize handed down by the parent's
        // fill, then one already stored in its attributes.
        if (size == null) {
            Object attribute = null;
            if (parentSet != null) {
                attribute = parentSet.get(TemporaryStyle.Attribute.FONT_SIZE);
            }
            if (attribute == null && attrs.isDefined(TemporaryStyle.Attribute.FONT_SIZE)) {
                attribute = attrs.getAttribute(TemporaryStyle.Attribute.FONT_SIZE);
            }
            size = attribute instanceof FontSize ? (FontSize) attribute : null;
        }
        if (size != null) {
            Float parentSize = null;
            if (parent != null) {
                parentSize = (Float) parent.getAttributes().getAttribute(TemporaryStyle.Attribute.FONT_SIZE);
            }
            // Relative sizes are scaled against the parent's stored pixel size, or against 16 when
            // the parent stores none.
            Float fontSize = new Float(size.getValue(parentSize != null ? parentSize : new Float(16f)));

            // e.g. table may switch back to a body font-size
            Object inheritValue = getAttributeValue(root, AttributeFinder.FONT_SIZE);
            if (inheritValue != null) {
                if (inheritValue instanceof Float && fontSize.floatValue() == ((Float) inheritValue).floatValue()) {
                    // the scaled font size is the same as the inherit value, so we don't need to save that size, because it will
                    // be inherited.
                } else {
                    attrs.addAttribute(TemporaryStyle.Attribute.FONT_SIZE, fontSize);
                }
            } else { // it's the first element with font-size, so we set it anyway
                attrs.addAttribute(TemporaryStyle.Attribute.FONT_SIZE, fontSize);
            }
        }

        // set all other css values
        TemporaryStyle.Attribute[] fillList = isContent ? TEMP_ATTRIBUTE_VALUES_CONTENT : TEMP_ATTRIBUTE_VALUES;
        for (TemporaryStyle.Attribute cssAttribute : fillList) {
            AttributeFinder<?> finder = cssAttribute.getFinder();
            // Attributes without a finder are never stored.
            if (finder == null || finder.isInherited() && isContent && skipContent) {
                // if we have a virtual tag the attributes are transferred from the parent tag and we don't need to
                // collect anything beside for the font-size which can also effect other attributes through em and % values.
                continue;
            }

            // get the value, but ignore inherit values. This is done so that we later do not have to go
            // an the chain up more than once
            Object attributeValueInternal = getAttributeValueNonInherit(root, finder, localMatches, userAgentMatches, defaultMatches);
            // INHERIT is stored only for non-inherited attributes. For inherited ones, a stored
            // marker would only make the cache walk climb again.
            if (attributeValueInternal == AttributeValue.INHERIT) {
                if (!finder.isInherited()) { // we should not save the inherit tags, because it can destroys inheritance
                    attrs.addAttribute(cssAttribute, attributeValueInternal);
                }
            } else {
                Object inheritValue = null;
                if (parent != null) {
                    // The parent's value resolved in this fill is preferred over a fresh lookup on
                    // the parent.
                    if (parentSet != null) { // use preferred the calculated value for that parent
                        inheritValue = parentSet.get(cssAttribute);
                    }
                    if (inheritValue == null) {
                        inheritValue = getAttributeValue(parent, finder);
                    }
                }
                if (attributeValueInternal != null) {
                    // A value equal to the parent's value is not stored, and a copied default
                    // entry is removed, so the cache walk finds it on the ancestor. When no parent
                    // value exists, a null inherit value keeps any default entry.
                    if (!attributeValueInternal.equals(inheritValue)) {
                        attrs.addAttribute(cssAttribute, attributeValueInternal);
                    } else if (inheritValue != null) {
                        attrs.removeAttribute(cssAttribute);
                    }
                    if (localSet != null) {
                        // Children receive the unscaled resolved value through localSet.
                        localSet.put(cssAttribute, attributeValueInternal); // save the unscaled value, because it is not scaled by em
                    }
                }
            }
        }
        // Children are filled after this element is complete, so their lookups see its final
        // attributes.
        for (int i = 0; i < n; i++) {
            fillAttributesNonLocked(root.getElement(i), localSet);
        }
    }

    /**
     * Set the value of the attribute ignoring locking
     *
     * @param attrs set to add the attribute to
     * @param name  attribute key
     * @param value attribute value
     */
    public static void setAttribute(AttributeSet attrs, Object name, Object value) {
        // Null arguments and sets that are not mutable are ignored.
        if (value != null && attrs != null && name != null) {
            if (attrs instanceof MutableAttributeSet) {
                ((MutableAttributeSet) attrs).addAttribute(name, value);
            }
        }
    }

    public Styles getStyles() {
        return styles;
    }

    /**
     * Sets the styles that should be used for resolving the style attributes. Changing the
     * stylesheet will not update all attributes. An explicit update for the document is needed.
     *
     * @param styles The styles to use.
     */
    public void setStyles(Styles styles) {
        this.styles = styles;
    }

    /**
     * Removes all styles from the stylesheet.
     */
    public void clearStyles() {
        if (styles != null) {
            styles.clear();
        }
    }

    /**
     * Returns an enumeration of the named style rules.
     *
     * @return an enumeration of the named style rules
     */
    public Enumeration<?> getStyleNames() {
        Vector<String> names = new Vector<String>();

        // The default sheet is always listed; the others only when they hold rules.
        if (defaultStyles != null) {
            names.add(defaultStyles.getName());
        }
        if (userAgentStyles != null && userAgentStyles.getRuleCount() > 0) {
            names.add(userAgentStyles.getName());
        }
        if (styles != null && styles.getRuleCount() > 0) {
            names.add(styles.getName());
        }
        return names.elements();
    }

    /**
     * Fetches a named style sheet. A null value will be returned if the named style sheet is not
     * defined.
     *
     * @param nm the style name
     * @return the style associated with the name, or null if not found
     */
    public Styles getStyleSheet(String nm) {
        // A null name or an unknown name returns null. The names are checked in the order default,
        // user agent, author.
        if (nm != null) {
            if (defaultStyles != null && nm.equals(defaultStyles.getName())) {
                return defaultStyles;
            }
            if (userAgentStyles != null && nm.equals(userAgentStyles.getName())) {
                return userAgentStyles;
            }
            if (styles != null && nm.equals(styles.getName())) {
                return styles;
            }
        }
        return null;
    }

    @Override
    public void handleNewCSSEntry(Selector selector) {
    }

    /**
     * test, if element contains any relevant inline style or is not a span element
     *
     * @param element the element to test
     * @return true if the element has relevant inline styles or is not a span element
     */
    public static boolean hasRelevantInlineStyles(Element element) {
        Element parent = element.getParentElement();
        // A root element always counts as relevant.
        if (parent == null) {
            return true;
        }

        AttributeSet atts = element.getAttributes();
        AttributeSet parentAtts = parent.getAttributes();
        Enumeration<?> names = atts.getAttributeNames();
        Object name = element.getAttributes().getAttribute(StyleConstants.NameAttribute);
        // Every element other than SPAN counts as relevant. A span counts as relevant only if it
        // adds something beyond its parent.
        if (name != HTML.Tag.SPAN) {
            return true;
        }

        while (names.hasMoreElements()) {
            name = names.nextElement();
            if (name instanceof TemporaryStyle.Attribute) {
                CSS.Attribute cssAtt = ((TemporaryStyle.Attribute) name).getOrigAttrib();
                AttributeFinder<?> finder = GenericFinder.getFinder(cssAtt);
                // Only inherited attributes, font size and background color are compared with the
                // parent. Other non-inherited values on a span are ignored.
                if (!finder.isInherited() && name != TemporaryStyle.Attribute.FONT_SIZE && name != TemporaryStyle.Attribute.BACKGROUND_COLOR) {
                    continue;
                }
                Object value = atts.getAttribute(name);
                Object pvalue = parentAtts.getAttribute(name);
                if (value != null && pvalue == null) {
                    return true;
                }
                // A differing background color does not count when it is transparent.
                if (value != null && pvalue != null && value != pvalue && !value.equals(pvalue)) {
                    if (name != TemporaryStyle.Attribute.BACKGROUND_COLOR || !((ColorValue) value).isTransparent()) {
                        return true;
                    }
                }
            } else if (name instanceof CSS.Attribute) {
                // handled by temp styles
            } else if (name instanceof StyleConstants) {
                // handled by temp styles
            } else if (name instanceof HTML.Attribute) {
                // These presentational HTML attributes do not make a span relevant; any other HTML
                // attribute does.
                switch ((HTML.Attribute) name) {
                    case WRAP:
                    case COLOR:
                    case STYLE:
                    case CLASS:
                    case BORDER:
                    case BGCOLOR:
                    case BACKGROUND:
                    case ALIGN:
                    case NOWRAP:
                        // these attributes are not relevant and can be skipped
                        continue;
                    default:
                        return true;
                }
            } else if (name instanceof String) {
                // normal text entry
                if ("CR".equals(name)) {
                    continue;
                }
                return true;
            } else {
                return true;
            }
        }
        // Every attribute matched the parent or was ignorable.
        return false;
    }

    /**
     * Get a default Set
     *
     * @param tag tag in matter
     * @return the default set for this tag
     */
    public MutableAttributeSet getDefaultSet(Object tag) {
        return defaultStyles.getDefaultSet(tag);
    }

    /**
     * Optimize the internal data structure for faster access. Currently does nothing.
     */
    public void optimize() {
    }

}
