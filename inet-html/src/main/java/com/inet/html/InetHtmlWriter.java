package com.inet.html;

import com.inet.annotations.PublicApi;
import com.inet.html.css.CSS;
import com.inet.html.css.HTML;
import com.inet.html.css.StyleResolver;
import com.inet.html.css.Styles;
import com.inet.html.css.TemporaryStyle;
import com.inet.html.finder.AttributeFinder;
import com.inet.html.finder.GenericFinder;
import com.inet.html.parser.CssParser;
import com.inet.html.parser.converter.AttributeValue;
import com.inet.html.parser.converter.BorderStyleValue;
import com.inet.html.parser.converter.EmptyValue;
import com.inet.html.parser.converter.FontSize;
import com.inet.html.parser.converter.LengthUnit;
import com.inet.html.parser.converter.UriValue;
import com.inet.html.parser.converter.UrlValue;
import com.inet.html.parser.converter.WhiteSpace;
import com.inet.html.utils.ElementUtils;

import java.io.IOException;
import java.io.Writer;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.text.AbstractWriter;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * A specialized writer for writing out the text representations of the HTML
 * elements of a document.
 * 
 */
@PublicApi
public class InetHtmlWriter extends AbstractWriter {

    private boolean wasHead;

    /**
     * Controls wether or not to do necessary encoding of text. Text is saved in
     * encoded format if true, otherwise the text is assumed to be already
     * encoded.
     */
    private boolean needEncoding;

    /**
     * Controls wether or not to do necessary encoding of simple spaces. A space
     * that follows another space is written as nbsp, so that multiple spaces are
     * not reduced to one.
     */
    private boolean needSpacesEncoding;

    /**
     * This is a filter can can reject or alter outputs like attributes or css
     * atttributes during the output process. This can also be used to implement
     * simple read only features.
     */
    private AttributeFilter attributeFilter;

    private Map<HTML.Tag, Boolean> tagWritingOptionsMap;

    /**
     * The endOffset allows to tweak the output size if needed
     */
    private int endOffset = 0;

    private int sharedParentStart;

    /**
     * Allows a faster comparison of element startOffsets with the shared parent
     * startOffset avoiding function calls
     */
    private int sharedParentEnd;

    private static boolean sortAttributes = false;

    private Document document;

    /**
     * Flag to write all URLs as absolute
     */
    private boolean absolutePathMode;

    static {
        try {
            // Setting the system property sortAttributes to "true" turns on sorted output for all
            // writers; setSorted changes the same static flag.
            if ("true".equalsIgnoreCase(System.getProperty("sortAttributes"))) {
                sortAttributes = true;
            }
        } catch (SecurityException e) {
            // property not accessible, keep unsorted
            sortAttributes = false;
        }
    }

    /**
     * Creates a new HTMLWriter object. and will output the content
     * corresponding to the root element. However since the Document includes
     * items like style sheets that would not otherwise be included, this Writer
     * will include the entire document.
     *
     * @param w
     *            a Writer
     * @param root
     *            the content subtree to output
     */
    public InetHtmlWriter(Writer w, Element root) {
        super(w, root.getDocument(), root.getStartOffset(), root.getEndOffset() - root.getStartOffset());
        init(root.getDocument(), root.getStartOffset(), root.getEndOffset() - root.getStartOffset(), root);
    }

    /**
     * Creates a new HTMLWriter object. The Writer will be reset to the given
     * offset and continue until the given length is reached. If the length is
     * larger than the Document, output will stop at the end of the Document.
     *
     * @param w
     *            Writer to be used for output
     * @param doc
     *            the Document to output
     * @param pos
     *            offset to start on
     * @param len
     *            length to stop after
     */
    public InetHtmlWriter(Writer w, Document doc, final int pos, final int len) {
        super(w, doc, pos, len);
        init(doc, pos, len, null);
    }

    private InetHtmlConfiguration currentConfig;

    private void init(Document doc, final int pos, final int len, Element parent) {
        this.document = doc;
        if (doc instanceof InetHtmlDocument) {
            this.currentConfig = ((InetHtmlDocument)doc).getConfiguration();
        } else {
            this.currentConfig = InetHtmlConfiguration.getBrowserConfig();
        }

        setCanWrapLines(false);
        setCurrentLineLength(0);

        try {
            Number indentSpace = (Number)doc.getProperty(InetHtmlDocument.PROPERTY_INDENT_SPACE);
            if (indentSpace != null) {
                setIndentSpace(indentSpace.intValue());
            }
        } catch (Throwable e) {
            // the indent space is optional, so the value is not important at all
        }

        // endOffset is exclusive. When the range reaches the document length it is raised by one,
        // so that elements ending one past the last char, such as html and body, still count as in
        // range.
        this.endOffset = pos + len;
        if (this.endOffset == doc.getLength()) {
            // Adjust length if endOffset is at the end of the document (for html and body elements)
            this.endOffset++;
        }

        // Any partial range, or an explicit root element, switches to inline mode. Resolved styles
        // are then written on each element, because the stylesheet in the head is not written.
        if (pos > 0 || len < doc.getLength() || parent != null) {
            inlineMode = true;
            writeHierachie = Boolean.TRUE.equals(doc.getProperty(InetHtmlDocument.PROPERTY_WRITE_HIERARCHY));
            sharedParent = parent != null
                           ? parent
                           : ElementUtils.findSharedParagraph(pos, len, doc.getDefaultRootElement());

            // avoid to select a tbody for our range
            while (sharedParent != null) {
                Object name = sharedParent.getAttributes().getAttribute(StyleConstants.NameAttribute);
                if (!(name instanceof HTML.Tag)) {
                    break;
                }
                switch ((HTML.Tag)name) {
                    case TR:
                    case TBODY:
                    case THEAD:
                    case TFOOT:
                        sharedParent = sharedParent.getParentElement();
                        continue;
                }

                break;
            }

            // When the range covers an element exactly, its parent is taken as the shared parent.
            // The element's own tag is then written, because isToWrite skips the shared parent
            // itself when the hierarchy is not written.
            if (parent == null) {
                // avoid if possible to select an element that starts or ends with the range
                int endOffs = sharedParent.getEndOffset();
                boolean endMatchCondition = this.endOffset == endOffs || (InetHtmlDocument.isParagraph(sharedParent) && this.endOffset == endOffs - 1);
                while (sharedParent != null && sharedParent.getStartOffset() == pos && endMatchCondition) {
                    sharedParent = sharedParent.getParentElement();
                    endOffs = sharedParent != null ? sharedParent.getEndOffset() : endOffs;
                    endMatchCondition = this.endOffset == endOffs || (InetHtmlDocument.isParagraph(sharedParent) && this.endOffset == endOffs - 1);
                }
            }

            // Cached offsets let isToWrite compare offsets without calling into the element each
            // time.
            sharedParentStart = sharedParent.getStartOffset();
            sharedParentEnd = sharedParent.getEndOffset();

            // check to insert a style container
            if (styleContainer != null) {
                Object name = sharedParent.getAttributes().getAttribute(StyleConstants.NameAttribute);
                writeStyleSpanAfterBody = (name == HTML.Tag.HTML || name == HTML.Tag.BODY || writeHierachie);

                // A partial range is wrapped inline in a span; a whole-document write uses a div.
                styleContainer = (pos > 0 || len < doc.getLength()) ? HTML.Tag.SPAN : HTML.Tag.DIV;
            }
        }
    }

    /**
     * This is the mode to write only a range of inline text. This is on for partial selections
     */
    private boolean inlineMode = false;

    /**
     * If true, the hierarchy must be written from the root element
     */
    private boolean writeHierachie = true;

    /**
     * The last written element was a simple space. (Used to avoid doubled spaces and linebreaks)
     */
    private boolean wasSpace = true;

    /**
     * The type of an element that will wrap all style information.
     */
    private HTML.Tag styleContainer = HTML.Tag.DIV;

    /**
     * The element at which the style container is inserted.
     */
    private Element styleSpanParent;

    /**
     * Overriding the paragraph an style span is written after the body is written.
     */
    private boolean writeStyleSpanAfterBody;

    /**
     * the Element to wrap the writing output
     */
    private Element sharedParent;

    /**
     * If set and the shared parent is neither the HTML nor the HEAD element, the head is not written.
     */
    private boolean writeSelectedElementOnly;

    /**
     * filler string for elements without content. This can be used on empty paragraphs to create a clickable area
     */
    private String emptyBlockFiller = "&nbsp;";

    private static final Set<CSS.Attribute> BORDER_STYLES = new HashSet<CSS.Attribute>() {
        {
            add(CSS.Attribute.BORDER_BOTTOM_STYLE);
            add(CSS.Attribute.BORDER_TOP_STYLE);
            add(CSS.Attribute.BORDER_LEFT_STYLE);
            add(CSS.Attribute.BORDER_RIGHT_STYLE);
        }
    };

    private static final Set<CSS.Attribute> BORDER_WIDTH = new HashSet<CSS.Attribute>() {
        {
            add(CSS.Attribute.BORDER_BOTTOM_WIDTH);
            add(CSS.Attribute.BORDER_TOP_WIDTH);
            add(CSS.Attribute.BORDER_LEFT_WIDTH);
            add(CSS.Attribute.BORDER_RIGHT_WIDTH);
        }
    };

    private static final List<CSS.Attribute> STYLE_SPAN_ATTS = new ArrayList<CSS.Attribute>() {
        {
            add(CSS.Attribute.COLOR);
            add(CSS.Attribute.DIRECTION);
            add(CSS.Attribute.FONT_FAMILY);
            add(CSS.Attribute.FONT_SIZE);
            add(CSS.Attribute.FONT_STYLE);
            add(CSS.Attribute.FONT_VARIANT);
            add(CSS.Attribute.FONT_WEIGHT);
            add(CSS.Attribute.LETTER_SPACING);
            add(CSS.Attribute.LINE_HEIGHT);
            add(CSS.Attribute.TEXT_DECORATION);
            add(CSS.Attribute.TEXT_INDENT);
            add(CSS.Attribute.TEXT_TRANSFORM);
            add(CSS.Attribute.VERTICAL_ALIGN);
            add(CSS.Attribute.WHITE_SPACE);
            add(CSS.Attribute.WORD_SPACING);
        }
    };

    /**
     * Those maps map original urls to replacement urls that are written instead.
     */
    private Map<String, String> imageReplaceMap = null;

    private Map<String, String> hrefReplaceMap = null;

    /**
     * Writes out the sub tree that is represented by the passed in Element.
     * 
     * @exception IOException
     *                on any I/O error
     * @exception BadLocationException
     *                if pos represents an invalid location within the document
     */
    @Override
    public void write() throws IOException, BadLocationException {
        final Element root = getElementIterator().first();

        // Skips writing when the range holds only line-end content, unless writeIfNoTextContent is
        // set. Even then a body with no children, or with only an end marker, still produces no
        // output.
        if (this.getStartOffset() + 1 <= this.getEndOffset() && isEmpty(root)) {
            if (!writeIfNoTextContent) {
                return;
            }
            Element body = null;
            if (root.getAttributes().getAttribute(StyleConstants.NameAttribute) == HTML.Tag.BODY) {
                body = root;
            } else if (root.getAttributes().getAttribute(StyleConstants.NameAttribute) == HTML.Tag.HTML) {
                for (int i = 0; i < root.getElementCount(); i++) {
                    Element child = root.getElement(i);
                    if (child.getAttributes().getAttribute(StyleConstants.NameAttribute) == HTML.Tag.BODY) {
                        body = child;
                        break;
                    }
                }
            }
            if (body != null) {
                if (body.getElementCount() == 0) {
                    return;
                }
                if (body.getElementCount() == 1 && ElementUtils.isEndMarker(body.getElement(0))) {
                    return;
                }
            }
        }
        // write the doctype if HTML Element is written
        if ((this.sharedParent == null || this.sharedParent.getAttributes().getAttribute(StyleConstants.NameAttribute) == HTML.Tag.HTML)
            && document instanceof InetHtmlDocument) {
            String dt = ((InetHtmlDocument)document).getDocType().getTypeString();
            if (dt != null) {
                write(dt);
                writeLineSeparator();
            }
        }

        if (writeSelectedElementOnly && sharedParent != null) {
            Object rootTag = sharedParent.getAttributes().getAttribute(StyleConstants.NameAttribute);
            if (rootTag != HTML.Tag.HTML && rootTag != HTML.Tag.HEAD) {
                wasHead = true;
            }
        }

        // write the work
        writeNode(root);
    }

    /**
     * Returns whether or not the Element contains any content.
     *
     * @return true if the element contains no content.
     */
    private boolean isEmpty(Element elem) {
        if (elem != null) {
            if (!inRange(elem)) {
                return true;
            }
            if (elem.isLeaf()) {
                AttributeSet attr = elem.getAttributes();
                Object name = attr.getAttribute(StyleConstants.NameAttribute);
                // Content leaves carrying the "CR" attribute are line-end markers and do not count
                // as text.
                if (name == HTML.Tag.CONTENT && attr.getAttribute("CR") != null) {
                    return true;
                } else {
                    return false;
                }
            } else {
                for (int i = 0; i < elem.getElementCount(); i++) {
                    Element child = elem.getElement(i);
                    if (!isEmpty(child)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    private void writeNode(Element elem) throws BadLocationException, IOException {
        // branches without children are not written
        if (elem == null || (!elem.isLeaf() && elem.getElementCount() <= 0)) {
            return;
        }

        if (!inRange(elem)) {
            return;
        }

        if (elem.isLeaf()) {
            emptyTag(elem);
        } else {
            boolean shouldWrite = isToWrite(elem);
            boolean isHead = elem.getAttributes().getAttribute(StyleConstants.NameAttribute) == HTML.Tag.HEAD;

            // if wasHead is true, the head has allready been written
            if (isHead && wasHead && !shouldWrite) {
                return;
            }

            boolean firstHead = false;
            if (shouldWrite) {
                // if the start tag is a 'virtual' start tag or not
                firstHead = !wasHead;
                // startTag returns true when it wrote the complete head itself. The children are
                // then not written again and no end tag follows.
                shouldWrite = !startTag(elem);
                if (isHead && firstHead) {
                    return;
                }
            }

            // insert a style span here to avoid writing a complete stylesheet
            sharedParentStart(elem);

            // recursively write out the child lines
            for (int i = 0; i < elem.getElementCount(); i++) {
                final Element child = elem.getElement(i);
                // print the child element
                if (shouldWrite) {
                    incrIndent();
                    writeNode(child);
                    decrIndent();
                } else {
                    writeNode(child);
                }
            }

            // end of the style container
            if (elem == styleSpanParent) {
                addFormatLine();
                write("</" + styleContainer.name().toLowerCase() + ">");
                decrIndent();
            }

            if (shouldWrite) {
                endTag(elem);
            }
        }
    }

    private void sharedParentStart(Element elem) throws IOException {
        // insert a style span here to avoid writing a complete stylesheet
        if (!inlineMode || sharedParent == null || styleSpanParent != null) {
            return;
        }

        // write a style wrapper that contains all the styles for the range. On complete body imports, this should be
        // done after the default style @body
        if (writeStyleSpanAfterBody
            && styleContainer != null
            && elem.getAttributes().getAttribute(StyleConstants.NameAttribute) == HTML.Tag.BODY) {

            // the style container is written inside the body
            writeStyleContainer(elem);
            styleSpanParent = elem;
        } else if (elem == sharedParent && styleContainer != null) {
            writeStyleContainer(elem);
            styleSpanParent = elem;
        }
    }

    private void writeStyleContainer(Element elem) throws IOException {
        if (styleContainer == null) {
            return;
        }
        // write the shared parent element here to allow to write out partial selections with style info
        incrIndent();
        addFormatLine();
        write("<" + styleContainer.name().toLowerCase());

        SimpleAttributeSet atts = new SimpleAttributeSet();
        for (CSS.Attribute att : STYLE_SPAN_ATTS) {
            AttributeFinder<?> finder = GenericFinder.getFinder(att);
            if (finder == null) {
                continue;
            }
            Object value;
            // Other attributes are resolved with inheritance, so the container carries the
            // effective inherited styles of the range.
            if (att != CSS.Attribute.FONT_SIZE) {
                value = StyleResolver.getAttributeValue(elem, finder, att != CSS.Attribute.FONT_SIZE);
            } else {
                // font size is special since it contains the parent value, e.g.:  23px -> 85%
                value = elem.getAttributes().getAttribute(TemporaryStyle.Attribute.FONT_SIZE);
                if (value instanceof Float) {
                    // convert it back to pt
                    value = new FontSize(Math.round(LengthUnit.getPTforPX(((Float)value).floatValue())));
                } else {
                    value = null;
                }
            }
            if (value != null) {
                atts.addAttribute(att, value);
            }
        }
        writeAttributes(atts);
        write('>');
    }

    private boolean isToWrite(Element elem) {
        // e.g. <tbody> seems to be no real element -> ignore when there is no conten
        final Object name = elem.getAttributes().getAttribute(StyleConstants.NameAttribute);
        
        // A tbody whose only attributes are nonessential ones, the init flag and its name is left
        // out; its rows are still written through writeNode.
        if(name == HTML.Tag.TBODY) {
            MutableAttributeSet relevantAtrributes = ElementUtils.removeNonessentialAttributes(elem.getAttributes(),
                elem.getParentElement());
            relevantAtrributes.removeAttribute(InetHtmlDocument.FLAG_INIT);
            relevantAtrributes.removeAttribute(StyleConstants.NameAttribute);
            if(relevantAtrributes.getAttributeCount() == 0) {
                return false;
            }
        }
        
        if (tagWritingOptionsMap != null) {
            // This gives the configuration option to overridw the default behaviour
            if (tagWritingOptionsMap.get(name) != null) {
                return tagWritingOptionsMap.get(name);
            }
        }

        if (writeHierachie) {
            // incomplete or complete import. Simply write the complete hirarchie too.
            return true;
        }

        if (name == HTML.Tag.STYLE) {
            return true;
        }

        // If the element is complete a partial import do not write the shared parent. Just write its content
        if (!writeHierachie && sharedParent == elem) {
            return false;
        }

        // Only export the shared parent and its children
        final int elemStartOffset = elem.getStartOffset();
        final int elemEndOffset = elem.getEndOffset();
        // Elements reaching outside the shared parent's range are ancestors; only the wrapping
        // content is wanted.
        if (elemStartOffset < sharedParentStart || elemEndOffset > sharedParentEnd) {
            return false;
        }
        if (elemStartOffset == sharedParentStart && elemEndOffset == sharedParentEnd
            && ElementUtils.isRelated(sharedParent, elem)) {
            // If ths shared parent's parent is the same elements (e.g. span would include <span>-tags for all attributes!), ignore it,
            //      because the code above does it already
            return false;
        }
        if (elemStartOffset == elemEndOffset && elemStartOffset == sharedParentStart && !ElementUtils.isRelated(elem, sharedParent)) {
            // Don't write elements at the end position anyway, since the range does not continue there
            //   only the sharedPatent is important at that position
            return false;
        }
        return true;
    }

    /**
     * Emits an empty tag.
     */
    protected void emptyTag(Element elem) throws BadLocationException, IOException {
        AttributeSet attr = elem.getAttributes();
        Object name = attr.getAttribute(StyleConstants.NameAttribute);
        if (name == HTML.Tag.CONTENT) {
            if (!attr.isDefined("CR")) {
                needEncoding = true;
                if (isPreformatted(elem)) {
                    String cr = getLineSeparator();
                    // Preformatted text is written with CRLF line ends, and the previous separator
                    // is restored afterwards.
                    setLineSeparator("\r\n"); // Windows Stil needed when hierachie is written before
                    text(elem);
                    setLineSeparator(cr);
                } else {
                    // Spaces are encoded only outside preformatted text, where the browser would
                    // otherwise collapse runs of spaces.
                    needSpacesEncoding = true;
                    text(elem);
                }
                needSpacesEncoding = false;
                needEncoding = false;
            }
        } else {
            write('<');
            write(name.toString());
            writeAttributes(attr);
            write('>');
            wasSpace = false;
        }
    }

    /**
     * Returns whether the element breaks the flow and is therefore formatted as a block.
     */
    protected boolean isBlockTag(Element elem) {
        return InetHtmlParser.breaksFlow(elem);
    }

    protected boolean startTag(Element elem) throws IOException {
        AttributeSet attrs = elem.getAttributes();
        Object name = attrs.getAttribute(StyleConstants.NameAttribute);
        // The head is written from the document root by writeHead, not from this element's
        // children, and only once.
        if (name == HTML.Tag.HEAD && !wasHead) {
            writeHead(elem);
            return true;
        }

        // A body reached without a head first gets a synthetic head, so title and styles are still
        // written.
        if (name == HTML.Tag.BODY && !wasHead) {
            writeHead(null);
        }

        if (wasSpace && !isLineEmpty()) {
            if (!isPreformatted(elem)) {
                // always add a newline so that iterating
                // across a line produces the correct results (doesn't
                // skip between blocks, or from table element to table
                // element.
                addFormatLine();
            }
        } else if (isBlockTag(elem)) {
            wasSpace = true;
        }

        write('<');
        write(name.toString());
        writeAttributes(attrs);
        write('>');

        return false;
    }

    private boolean fillIfEmpy(Element elem) {
        final Object name = elem.getAttributes().getAttribute(StyleConstants.NameAttribute);

        // Table structure and document level tags never receive the filler.
        if (InetHtmlParser.TABLE_STRUCT_TAGS.contains(name)) {
            return false;
        }
        if (name instanceof HTML.Tag) {
            switch ((HTML.Tag)name) {
                case HTML:
                case HEAD:
                case META:
                case SCRIPT:
                case BODY:
                    return false;
            }
        }
        return true;
    }

    protected void endTag(Element elem) throws IOException {
        AttributeSet attrs = elem.getAttributes();
        Object name = attrs.getAttribute(StyleConstants.NameAttribute);
        boolean isBlock = isBlockTag(elem);

        // add filler if needed
        if (currentConfig.isTransformEmptyBlocks() && elem.getElementCount() == 1) {
            final Element child = elem.getElement(0);
            if (child.getAttributes().isDefined("CR")) {

                // get the next non virtual parent
                final Element block = ElementUtils.findNextHigherBlock(child);

                if (fillIfEmpy(block)) {
                    write(emptyBlockFiller);

                    if (isBlock) {
                        // this is needed for block formatting if styles are removed. wasSpace becomes irrelevant
                        wasSpace = false;
                    }
                }
            }
        }

        if (wasSpace && isBlock) {
            if (!isPreformatted(elem)) {
                // always add a newline so that iterating
                // across a line produces the correct results (doesn't
                // skip between blocks, or from table element to table
                // element.
                addFormatLine();
            }
        } else if (isBlock) {
            wasSpace = true;
        }
        write("</");
        write(name.toString());
        write('>');
    }

    /**
     * Prints all the attributes of an Element.
     *
     * @exception IOException
     *                on any I/O error
     */
    @Override
    protected void writeAttributes(AttributeSet attrs) throws IOException {

        StringBuilder styles = new StringBuilder();
        Object elementName = null;
        Element element = null;
        // The element name is only needed when the attributeFilter is active
        if (attributeFilter != null && attrs instanceof Element) {
            elementName = attrs.getAttribute(StyleConstants.NameAttribute);
            element = (Element)attrs;
        }

        if (inlineMode && attrs instanceof Element) {
            // In inline mode the element and its name are needed for style resolution even when no
            // filter is registered.
            if (attributeFilter == null && attrs instanceof Element) {
                elementName = attrs.getAttribute(StyleConstants.NameAttribute);
                element = (Element)attrs;
            }
            // full mode active, write out all resolved values
            StyleResolver res = ((CssDocument)document).getStyleResolver();
            // get the default style for the tag
            Styles defaultStyles = res.getStyleSheet("DEFAULT");
            Element parent = element.getParentElement();
            MutableAttributeSet globalDefault = defaultStyles.getDefaultSet(elementName);
            boolean writeSize = false;
            for (CSS.Attribute att: CSS.Attribute.values()) {
                AttributeFinder<?> finder = GenericFinder.getFinder(att);
                if (finder == null) {
                    continue;
                }
                Object value = StyleResolver.getAttributeValue(element, finder, att != CSS.Attribute.FONT_SIZE
                    && finder.isInherited());
                if (value == null) {
                    continue;
                }

                // A value that came from an HTML attribute is skipped here, because that attribute
                // is written separately below.
                if (finder.getHTMLAttribute() != null
                    && value == element.getAttributes().getAttribute(finder.getHTMLAttribute())) {
                    // ignore HTML Attributes
                    continue;
                }
                Object defaultValue = globalDefault != null ? globalDefault.getAttribute(TemporaryStyle
                    .getAttribute(att)) : null;
                AttributeValue defaultLocal = defaultStyles.getCssAttribute(element, att, false);
                defaultValue = defaultLocal != null ? defaultLocal : defaultValue;

                boolean inherited = finder.isInherited();
                if (att == CSS.Attribute.TEXT_DECORATION || att == CSS.Attribute.LINE_HEIGHT) {
                    // special handling without inheritance
                    value = ((CssDocument)document).getStyleResolver().getAttributeValueNonInherit(element, finder);
                    if (value == null) {
                        continue;
                    }
                    inherited = false;
                }

                // Non-inherited values equal to the tag default are dropped. Border widths are the
                // exception: a width is kept when a preceding non-none border style set writeSize,
                // since the two are written together.
                if ((!finder.isInherited() || parent == null) && value.equals(defaultValue)) {
                    if (!BORDER_WIDTH.contains(att)) {
                        // Ignore default values not need to be written (->short page)
                        continue;
                    }
                    if (!writeSize) {
                        // ignore when no border style requires the size
                        writeSize = false;
                        continue;
                    }
                    // write anyway and reset flag
                    writeSize = false;
                }

                if (inherited) {
                    // inherited attribute ->no need to write if it equals the inherited one
                    if (value.equals(defaultValue)) {
                        continue;
                    }
                    // since the defaults have no inheritance, check this too
                    if (defaultValue == null && parent != null) {
                        Object parentValue = StyleResolver.getAttributeValue(parent, finder);
                        if (value.equals(parentValue)) {
                            continue;
                        }
                    }
                }
                if (BORDER_STYLES.contains(att)) {
                    // the default is none though in CSS only the width must be 0 but here we simplify that
                    if (((BorderStyleValue)value).getStyle() != BorderStyleValue.NONE) {
                        // a border style is set, so the width must be written
                        writeSize = true;
                    }
                }
                if (BORDER_WIDTH.contains(att)) {
                    // border setting applied. Reset flag now
                    writeSize = false;
                }

                // write the attribute value
                writeStyleAttribute(styles, att, value, elementName, attrs, element);
            }

            // write all other attributes like src, name, href...
            Enumeration<?> keys = attrs.getAttributeNames();
            if (sortAttributes) {
                keys = getSortedEnumeration(keys);
            }
            while (keys.hasMoreElements()) {
                final Object key = keys.nextElement();
                // The style attribute is skipped because the collected styles buffer replaces it
                // at the end.
                if ((key instanceof HTML.Attribute && key != HTML.Attribute.STYLE) || key instanceof HTML.UnknownAttribute) {
                    Object value = attrs.getAttribute(key);
                    writeAttribute(key, value, true, elementName, attrs, element);
                } else if (key instanceof CSS.UnknownAttribute) {
                    // get all unkown CSS properties
                    Object value = attrs.getAttribute(key);
                    writeStyleAttribute(styles, key, value, elementName, attrs, element);
                }
                // ignore StyleConstants values here
            }

        } else {
            // write all attributes, faster but still clean the attribute set
            Enumeration<?> keys = attrs.getAttributeNames();
            if (sortAttributes) {
                keys = getSortedEnumeration(keys);
            }

            while (keys.hasMoreElements()) {
                final Object key = keys.nextElement();
                if ((key instanceof CSS.Attribute) || (key instanceof CSS.UnknownAttribute)) {
                    writeStyleAttribute(styles, key, attrs.getAttribute(key), elementName, attrs, element);
                    continue;
                }

                if ((key instanceof HTML.Tag) || (key instanceof StyleConstants)
                    || (key instanceof TemporaryStyle.Attribute)) {
                    continue; // ignore the HTML Tag values, especially those with value CONTENT & ENDTAG
                }

                if (key == HTML.Attribute.STYLE) {
                    continue;
                }

                // "CR" and "/" are internal markers, not HTML attributes.
                if ("CR".equals(key) || "/".equals(key)) {
                    continue;
                }

                Object value = attrs.getAttribute(key);
                // Replace optional image/link paths
                boolean encode = true;
                if (key == HTML.Attribute.SRC && imageReplaceMap != null) {
                    String newValue = imageReplaceMap.get(value.toString());
                    if (newValue != null) {
                        value = newValue;
                        // A replaced path is written raw only when trustedImagePath is set;
                        // otherwise it is entity-encoded like any other value.
                        encode = !trustedImagePath;
                    }
                }
                if (key == HTML.Attribute.HREF && hrefReplaceMap != null) {
                    String newValue = hrefReplaceMap.get(value.toString());
                    if (newValue != null) {
                        value = newValue;
                        encode = !trustedImagePath;
                    }
                }
                writeAttribute(key, value, encode, elementName, attrs, element);
            }
        }

        // write the buffered style tag value here
        if (styles.length() > 0) {
            writeAttribute("style", styles, true, elementName, attrs, element);
        }

        // close a single tag, this only happens when fully compatible xHTML is written
        if (attrs.getAttribute("/") == Boolean.TRUE) {
            write('/');
        }
    }

    /**
     * a single style attribute writer. if styles are collected before writing, they can be written as a single style
     * attribute value
     * 
     * @param styles a styles buffer if the caller wants to collect styles before writing
     * @param att the attribute key
     * @param value the value
     * @param elementName the element name
     * @param elementAttributes attributes
     * @param element the elemnt
     */
    private void writeStyleAttribute(
                                     StringBuilder styles,
                                     Object att,
                                     Object value,
                                     Object elementName,
                                     AttributeSet elementAttributes,
                                     Element element ) {
        if (attributeFilter != null) {
            value = attributeFilter.filterAttributeValue(elementName, att, value, elementAttributes, element);
            if (value == AttributeFilter.DONT_WRITE) {
                return;
            }
        }

        styles.append(att);
        styles.append(':');
        String stringValue = value != null ? value.toString() : null;
        // Quotes in a style value are turned into spaces so the value cannot end the double-quoted
        // style attribute early. A null value is written as "none".
        styles.append(stringValue != null ? stringValue.replace('"', ' ').replace('\'', ' ') : "none");
        if (value instanceof AttributeValue && ((AttributeValue)value).isImportant()) {
            styles.append(" !important");
        }
        styles.append(';');
    }

    private void writeAttribute(
                                Object name,
                                Object value,
                                boolean encode,
                                Object elementName,
                                AttributeSet elementAttributes,
                                Element element )
        throws IOException {
        if (attributeFilter != null) {
            value = attributeFilter.filterAttributeValue(elementName, name, value, elementAttributes, element);
            if (value == AttributeFilter.DONT_WRITE) {
                return;
            }
        }

        // In inline mode class attributes are dropped, because the resolved styles are already
        // written on the element and the class rules are not exported.
        if (inlineMode && name == HTML.Attribute.CLASS) {
            return;
        }

        write(' ');
        write(name.toString());

        // EmptyValue attributes are written as bare names, e.g. "checked".
        if (value instanceof EmptyValue) {
            return;

        }

        if ((value instanceof AttributeValue) && !((AttributeValue)value).isWriteValue()) {
            return;
        }

        if (absolutePathMode && value instanceof UrlValue) {
            UrlValue url = (UrlValue)value;
            if (document instanceof InetHtmlDocument) {
                // The base is taken from the document before resolving, so relative URLs become
                // absolute against it.
                url.getResolver().setBase(((InetHtmlDocument)document).getBase());
            }
            URL urlValue = url.getAbsoluteURL();
            if (urlValue != null) {
                value = urlValue.toExternalForm();
            }
        }

        write("=\"");
        needEncoding = encode;
        write(value.toString());
        needEncoding = false;
        write('"');
    }

    private void addFormatLine() throws IOException {
        // With an indent space of 0 no line break is written; only the wasSpace state is updated.
        if (getIndentSpace() > 0) {
            writeLineSeparator();
            indent();
        }
        wasSpace = true;
    }

    /**
     * Writes out the head. link and object in the head are not part of the elementIterator!
     */
    private void writeHead(Element elem) throws IOException {
        // the head is written only once
        wasHead = true;

        addFormatLine();
        write("<head>");

        incrIndent();
        addFormatLine();

        // Get the head element
        Element head = null;
        final Element root = getDocument().getDefaultRootElement();
        for (int i = 0; i < root.getElementCount(); i++) {
            Element current = root.getElement(i);
            if (current.getAttributes().getAttribute(StyleConstants.NameAttribute) == HTML.Tag.HEAD) {
                head = current;
                break;
            }
        }

        if (head != null) {
            // write head and skip styles
            for (int i = 0; i < head.getElementCount(); i++) {
                Element child = head.getElement(i);
                try {
                    Object name = child.getAttributes().getAttribute(StyleConstants.NameAttribute);
                    // Style elements are written by writeStyles from the resolver, and text
                    // content is skipped; a position error in the head only drops that child.
                    if (name != HTML.Tag.STYLE && name != HTML.Tag.CONTENT) {
                        writeNode(child);
                        addFormatLine();
                    }
                } catch (BadLocationException e) {
                    // Can be ignored when writing head text
                }
            }
        }
        writeTitle();

        // In inline mode styles are already on each element, so the stylesheet is left out.
        if (!inlineMode) {
            writeStyles();
        }

        decrIndent();
        addFormatLine();
        write("</head>");
    }

    /**
     * Writes out the document title
     */
    private void writeTitle() throws IOException {
        Object title = document.getProperty(Document.TitleProperty);
        if (title != null && title.toString().length() > 0) {
            write("<title>");
            incrIndent();
            addFormatLine();
            needEncoding = true;
            write(title.toString());
            needEncoding = false;
            decrIndent();
            addFormatLine();
            write("</title>");
            addFormatLine();
        }
    }

    /**
     * Writes out the style sheets of the document
     */
    private void writeStyles() throws IOException {
        InetHtmlDocument doc = (InetHtmlDocument)getDocument();

        Styles styles = doc.getStyleResolver().getStyles();
        int count = styles.getRuleCount();
        if (count == 0) {
            return;
        }

        for (Object id : styles.getSourceIdentifiers()) {
            // External sheets become link elements; only internal rules go into the style element.
            if (styles.isExternal(id)) {
                addFormatLine();
                write("<link rel=\"stylesheet\" type=\"text/css\" href=\"");
                write(id.toString());
                write("\">");
            }
        }

        addFormatLine();
        write("<style>");

        incrIndent();

        for (Object id : styles.getSourceIdentifiers()) {
            if (styles.isExternal(id)) {
                continue;
            }
            boolean isMedia = id instanceof CssParser.MediaSelector;
            if (isMedia) {
                addFormatLine();
                write(id.toString());
                write(" {");
                incrIndent();
            }
            List<Styles.StyleSheetEntry> entries = styles.getEntries(id);
            if (entries == null || entries.size() == 0) {
                if (isMedia) {
                    decrIndent();
                    addFormatLine();
                    write("}");
                }
                continue;
            }

            for (Styles.StyleSheetEntry entry : entries) {
                addFormatLine();
                write(entry.getSelector());
                AttributeSet attrs = entry.getAttributess();
                // A selector without attributes is written with empty braces.
                if (attrs.getAttributeCount() == 0) {
                    write(" { }");
                    continue;
                }
                write(" { ");
                // write all attributes
                Enumeration<?> keys = attrs.getAttributeNames();
                if (sortAttributes) {
                    keys = getSortedEnumeration(keys);
                }
                while (keys.hasMoreElements()) {
                    Object key = keys.nextElement();
                    // ignore those special stylconstants values that do not have a style attribute

                    if ((key instanceof CSS.Attribute) || (key instanceof CSS.UnknownAttribute)) {

                        Object value = attrs.getAttribute(key);
                        if (attributeFilter != null) {
                            value = attributeFilter.filterAttributeValue(null, key, value, attrs, null);
                            if (value == AttributeFilter.DONT_WRITE) {
                                continue;
                            }
                        }

                        write(key.toString());
                        write(':');
                        if (absolutePathMode) {
                            if (value instanceof UrlValue) {
                                UrlValue url = (UrlValue)value;
                                if (document instanceof InetHtmlDocument) {
                                    url.getResolver().setBase(((InetHtmlDocument)document).getBase());
                                }
                                URL urlValue = url.getAbsoluteURL();
                                if (urlValue != null) {
                                    value = urlValue.toExternalForm();
                                }
                            }
                            if (value instanceof UriValue) {
                                UriValue uri = (UriValue)value;
                                // do the ugly conversion for writing uri to css
                                value = "url(" + uri.getResolvedValue() + ")";
                            }
                        }
                        write(value.toString());
                        if (value instanceof AttributeValue && ((AttributeValue)value).isImportant()) {
                            write(" !important");
                        }
                        write("; ");
                    }
                }
                write("}");
            }
            if (isMedia) {
                decrIndent();
                addFormatLine();
                write("}");
            }
        }

        decrIndent();
        addFormatLine();
        write("</style>");
    }

    private Enumeration<?> getSortedEnumeration(final Enumeration<?> e) {
        final HashMap<String, Object> lexRefMap = new HashMap<String, Object>();

        while (e.hasMoreElements()) {
            Object key = e.nextElement();
            String keyname2 = key.toString();
            // Keys whose toString values collide get '_' appended until they are unique, so no key
            // is lost when sorting, e.g. two keys "a" become "a" and "a_".
            while (lexRefMap.containsKey(keyname2)) {
                keyname2 += "_"; // To support duplicate keys
            }
            lexRefMap.put(keyname2, key);
        }
        // The TreeSet orders the keys by string value, which makes attribute order stable between
        // runs when sorting is enabled.
        TreeSet<String> sorted = new TreeSet<String>(lexRefMap.keySet());
        Vector<Object> list = new Vector<Object>(lexRefMap.size());
        for (String lexKey: sorted) {
            list.add(lexRefMap.get(lexKey));
        }
        return list.elements();
    }

    @Override
    protected void output(char[] chars, int startOffset, int length) throws IOException {
        // Markup written by this class, such as tags and '=\"', goes through unchanged; only text
        // and attribute values switch needEncoding on around their write call.
        if (!needEncoding) {
            super.output(chars, startOffset, length);
            return;
        }
        final Writer out = this.getWriter();
        int allreadyWritten = startOffset;
        int end = startOffset + length;

        // if caracters need to be encoded, write the encode them and write the regions separate, which is not fast at all
        for (int i = startOffset; i < end; i++) {
            String encodedData = null; // the enoded string for the current char
            char ch = chars[i];
            switch (ch) {
                case '<':
                    encodedData = "&lt;";
                    break;
                case '>':
                    encodedData = "&gt;";
                    break;
                case '&':
                    encodedData = "&amp;";
                    break;
                case '\"':
                    encodedData = "&quot;";
                    break;

                // Line breaks and tabs pass through unencoded; they stay in the pending region and
                // are copied by the next plain output call.
                case '\n':
                case '\r':
                case '\t':
                    break;

                case ' ':
                    // on simple spaces only encode if wasSpace is already set.
                    if (needSpacesEncoding && wasSpace) {
                        encodedData = "&nbsp;";
                    }
                    break;
                case 160:// non breaking space 
                    encodedData = "&nbsp;";
                    break;

                default:
                    // encode all chars out of western range
                    if (ch < ' ' || ch > 127) {
                        if (i > allreadyWritten) {
                            // write the previous chars
                            super.output(chars, allreadyWritten, i - allreadyWritten);
                        }
                        // Everything up to and including the current char is now handled; the
                        // pending-region start moves past it so it is not written twice.
                        allreadyWritten = i + 1;
                        out.write("&#");
                        // if needed calculate the unicode value 
                        if (ch >= 0xD800 && ch <= 0xDBFF && i + 1 < end) {
                            allreadyWritten++;
                            // surrogate pair
                            char ch2 = chars[++i];
                            // Combines a UTF-16 surrogate pair into one code point, e.g.
                            // 0xD83D,0xDE00 gives ((0x3D<<10)|0x200)+0x10000 = 0x1F600 = 128512,
                            // written as "&#128512;". The low surrogate is consumed by advancing
                            // i, so allreadyWritten is moved one further as well.
                            int unicode = ((ch & 0x3FF) << 10 | (ch2 & 0x3FF)) + 0x10000;
                            out.write(String.valueOf(unicode));
                        } else {
                            out.write(String.valueOf((int)ch));
                        }
                        out.write(';');
                    }
                    break;
            }
            // if a char was encoded, write the pending chars before it
            if (encodedData != null) {
                if (i > allreadyWritten) {
                    super.output(chars, allreadyWritten, i - allreadyWritten);
                }
                allreadyWritten = i + 1;
                out.write(encodedData);
            }
            // wasSpace is only tracked while spaces are being encoded, so a run of spaces becomes
            // " &nbsp;&nbsp;" and keeps its width in the browser. The first space of a run is
            // still written plainly.
            if (this.needSpacesEncoding) {
                wasSpace = ch == ' ';
            }
        }

        // write pending chars without cusing double encoding /(e.g. "&lt;" ) or double space encoding
        if (allreadyWritten < end) {
            super.output(chars, allreadyWritten, end - allreadyWritten);
        }
    }

    /**
     * Registers the mapping from src paths to to other src paths for rendering.
     * 
     * @param imageReplaceMap a map mapping an html source path to an absolute target source path. If <code>null</code>,
     *            all previously set mappings are removed
     */
    public void registerImageSRCreplace(Map<String, String> imageReplaceMap) {
        this.imageReplaceMap = imageReplaceMap;
    }

    /**
     * Registers the mapping from href paths to to other href paths for rendering.
     * 
     * @param hrefReplaceMap a map mapping an html source path to an absolute target hrefpath. If <code>null</code>, all
     *            previously set mappings are removed
     */
    public void registerLinkHREFreplace(Map<String, String> hrefReplaceMap) {
        this.hrefReplaceMap = hrefReplaceMap;
    }

    /**
     * Registers a filter that can remove or alter single css or html attribute during writing This solves a different
     * purpose than the <code>registerImageSRCreplace()</code> and <code>registerLinkHREFreplace()</code> methods which
     * replace only href and src with a different URL.
     * 
     * @param filter the filter implementation, or <code>null</code> to switch off the filter functionality
     */
    public void registerAttributeFilter(AttributeFilter filter) {
        this.attributeFilter = filter;
    }

    /**
     * Returns true if the WhiteSpace property of the element requires the white space to be preserved.
     *
     * @param e
     *            an Element
     * @return true if the white space should be preserved
     */
    private boolean isPreformatted(Element e) {
        WhiteSpace attributeValue = StyleResolver.getAttributeValue(e, AttributeFinder.WHITE_SPACE);
        // PRE, PREWRAP and PRELINE count as preformatted; all others allow collapsing.
        switch (attributeValue.getValue()) {
            case WhiteSpace.PRE:
            case WhiteSpace.PREWRAP:
            case WhiteSpace.PRELINE:
                return true;
        }
        return false;
    }

    /**
     * A filter interface to manipulate attributes during writing.
     */
    public interface AttributeFilter {

        /**
         * A unique marker that a filter returns to suppress an attribute; it is compared by
         * identity.
         */
        public static final Object DONT_WRITE = new Object();

        /**
         * Allows to manipulate the attribute or style and chanage its value depending on the document
         * that containd the attribute and its value.
         * @param elementName the name of the element, or null for head/styles
         * @param key the attribute key
         * @param value the attribute value
         * @param elementAttributes the attributes from the element that contained the attribute
         * @param element the element, or null for for head/styles
         * @return the value to write, or DONT_WRITE to skip the attribute
         */
        public default Object filterAttributeValue(Object elementName, Object key, Object value,
                AttributeSet elementAttributes, Element element) {
            return value;
        }

    }

    @Override
    public int getEndOffset() {
        return endOffset;
    }

    public static void setSorted(boolean sorted) {
        sortAttributes = sorted;
    }

    /**
     * Sets to write non simplified, full export mode. The style attributes are then written as they would be written on
     * a webpage. The style elements in the head of the HTML exports though contain almost nothing, since everything in
     * the relevand nodes.
     * 
     * @param inlineMode true for full export
     */
    public void setInlineMode(boolean inlineMode) {
        this.inlineMode = inlineMode;
    }

    /**
     * Sets whether all URLs are written as absolute URLs.
     */
    public void setAbsolutePathMode(boolean absolutePathMode) {
        this.absolutePathMode = absolutePathMode;
    }

    public void setAllowStyleSpan(boolean allowStyleSpan) {
        this.styleContainer = allowStyleSpan ? HTML.Tag.SPAN : null;
        // Disabling the style span also cancels the container placed after the body.
        writeStyleSpanAfterBody &= allowStyleSpan;
    }

    /**
     * Configures a writer in that way that it only writes the provided element and not the parent structure.
     * 
     * @param writeSelectedElementOnly true to write only the selected element
     */
    public void setWriteSelectedElementOnly(boolean writeSelectedElementOnly) {
        this.writeSelectedElementOnly = writeSelectedElementOnly;
    }

    /**
     * If set to true, the HTML is written even if there is no visible content
     * 
     * @param writeIfNoTextContent
     */
    public void setWriteIfNoTextContent(boolean writeIfNoTextContent) {
        this.writeIfNoTextContent = writeIfNoTextContent;
    }

    /**
     * only used in inline mode to allow to wrap the content
     * 
     * @param styleContainer
     */
    public void setStyleContainer(HTML.Tag styleContainer) {
        this.styleContainer = styleContainer;
        writeStyleSpanAfterBody &= styleContainer != null;
    }

    public Map<HTML.Tag, Boolean> getTagWritingOptions() {
        return tagWritingOptionsMap;
    }

    public void setTagWritingOptions(Map<HTML.Tag, Boolean> tagWritingOptionsMap) {
        this.tagWritingOptionsMap = tagWritingOptionsMap;
    }

    /**
     * If true, replaced src and href values are written without encoding
     */
    private boolean trustedImagePath;

    private boolean writeIfNoTextContent;

    /**
     * Sets whether replaced src and href values are trusted and written without encoding
     * 
     * @param trustedImagePath true to write replaced paths without encoding
     */
    public void setTrustedImagePath(boolean trustedImagePath) {
        this.trustedImagePath = trustedImagePath;
    }

    /**
     * Sets the empty block filler string or null to deactivate the option
     * 
     * @param emptyBlockFiller
     */
    public void setEmptyBlockFiller(String emptyBlockFiller) {
        // Null becomes the empty string, so the filler write in endTag is always safe to call.
        this.emptyBlockFiller = emptyBlockFiller != null ? emptyBlockFiller : "";
    }
}
