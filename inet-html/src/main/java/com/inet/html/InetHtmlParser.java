/*
 * Parses HTML from a character stream straight into an InetHtmlDocument's content and element
 * tree, either as a whole document or inserted under a given branch at an offset. parse collapses
 * whitespace and decodes entities, handing each '<' to parseTag, which opens, closes or skips
 * elements through addBranchElement, addLeafElement and removeTag, while addContentToken turns
 * buffered text into CONTENT leaves. All of them share the current ParserState: insert point,
 * stack of open tag names, text buffer, flags and a position just after a placeholder character.
 * Text found in table structure outside cells is redirected to fallback states on tableStack, and
 * finishParse must run last to close tags and remove placeholders.
 */
package com.inet.html;

import com.inet.annotations.PublicApi;
import com.inet.html.InetHtmlDocument.ElementEditBuffer;
import com.inet.html.InetHtmlDocument.EventList;
import com.inet.html.InetHtmlDocument.TimeoutProvider;
import com.inet.html.css.HTML;
import com.inet.html.css.HTML.Tag;
import com.inet.html.css.StyleResolver;
import com.inet.html.css.Styles;
import com.inet.html.finder.AttributeFinder;
import com.inet.html.parser.CssParser;
import com.inet.html.parser.DocType;
import com.inet.html.parser.PushReader;
import com.inet.html.parser.URLResolver;
import com.inet.html.parser.converter.AttributeValue;
import com.inet.html.parser.converter.DisplayValue;
import com.inet.html.parser.converter.EmptyValue;
import com.inet.html.parser.converter.FloatValue;
import com.inet.html.parser.converter.UrlValue;
import com.inet.html.parser.converter.WhiteSpace;
import com.inet.html.utils.DocumentImage;
import com.inet.html.utils.ElementUtils;
import com.inet.html.utils.Logger;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.text.AbstractDocument;
import javax.swing.text.AbstractDocument.BranchElement;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.ChangedCharSetException;
import javax.swing.text.Element;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.Position;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.tree.TreeNode;

/**
 * Default parser of HTML documents.
 */
@PublicApi
@SuppressWarnings("deprecation")
public class InetHtmlParser {

    /**
     * Define the maximum Stack size. When more than the maximum elements arises the stack will be ignored. The content
     * will be combined with the previous element.
     * 
     * @param size the maximum stack size
     */
    public static void setMaximumStackSize( int size )
    {
        // Values below 2 are raised to 2, so setMaximumStackSize( 0 ) stores 2. The limit is
        // static, so it applies to every parser instance at once.
        maximumStackSize = Math.max( 2, size );
    }

    /**
     * Once a ParserState's tagStack grows beyond this depth, appendElement no longer inserts
     * branch elements into the tree and addBranchElement leaves the insert point where it is;
     * removeTag then only pops the stack, and addContentToken adds text after a preceding content
     * leaf instead of creating a new element.
     */
    private static int maximumStackSize = 200;

    // comment markers in clipboard HTML that indicate the start and end of the copied fragment
    private static final String FRAGMENT_START = "StartFragment-->";
    private static final String FRAGMENT_END = "EndFragment-->";

    /**
     * Wraps the input for the whole parse; parseTag opens a transaction on it so that an
     * incomplete tag can be rolled back and its '<' kept as text.
     */
    private PushReader reader;
    private InetHtmlDocument doc;
    private InetHtmlConfiguration currentConfig;
    /**
     * Base URL for resolving LINK and CSS references; it starts as the document base and follows a
     * BASE tag found in the head.
     */
    private URL url;
    /**
     * When set, META charset declarations are not acted on.
     */
    private boolean ignoreCharset;
    private boolean ignoreNamespaces = true;
    /**
     * Encoding of the input reader, passed to the CssParser for linked stylesheets; a META charset
     * overwrites it just before the charset exception is thrown.
     */
    private String charset;
    private boolean dropUnknownStyles;
    private final static Element[] EMPTY = new Element[0];
    /**
     * True when parsing into a branch other than the document's default root. In that mode HTML,
     * HEAD, BODY and META tags are skipped, images get a DocumentImage and elements may be split
     * at the insert point.
     */
    private boolean isInsert = false;
    private Styles styles;
    /**
     * Source object given to parse; when non-null, text buffered before a start-fragment comment
     * is discarded, class appendices are applied, and it is handed to the CssParser for STYLE
     * blocks.
     */
    private Object currentSource;
    /**
     * Value returned by the CssParser for the last STYLE block; while a source is set,
     * setSourceClassIfRequired adds it to the class attribute of each following start tag.
     */
    private Object classAppendix;
    /**
     * Wall-clock deadline in milliseconds, or -1 for none; parseTag stops reading tags once it has
     * passed.
     */
    private long endTime = -1;
    private EventList eventList;
    /**
     * The state currently receiving elements and text: either rootState or one of the table
     * fallbacks from tableStack.
     */
    private ParserState state;
    private ParserState rootState;
    /**
     * One fallback state per open table, innermost last. Each is positioned directly before its
     * table and collects text found between table structure tags.
     */
    private List<ParserState> tableStack = new ArrayList<ParserState>();
    /**
     * Document positions recorded where the fragment start and end comments were found; being
     * positions, they follow later edits.
     */
    private Position startFragment;
    private Position endFragment;

    /**
     * Generates a model by the given reader.
     * 
     * @param in the Reader to read from.
     * @param doc the document to add the created elements.
     * @param root the root to add the elements.
     * @param insertOffset the offset for insert.
     * @param eventList the EventList to store the generated events.
     * @param allowSpaces if true, leading and repeated whitespace is not collapsed
     * @param sourceID is set to a particular object to track the source of this content. This allows all subelements to
     *            know the source.
     * @throws IOException will be thrown on errors.
     * @throws BadLocationException will be thrown on errors.
     */
    public void parse( Reader in, InetHtmlDocument doc, BranchElement root, int insertOffset, EventList eventList,
            boolean allowSpaces, Object sourceID ) throws IOException, BadLocationException
    {
        // The configuration is read once per call and consulted by removeTag when deciding whether
        // empty blocks get a line-break marker.
        currentConfig = doc.getConfiguration();
        // Identity comparison: only the canonical Boolean.TRUE property value enables dropping
        // unknown styles.
        dropUnknownStyles = doc.getProperty( InetHtmlDocument.PROPERTY_DROP_UNKNOWN_STYLES ) == Boolean.TRUE;
        // A null list is replaced by a DummyEventList, whose getEventFor returns null, so
        // replaceElements and the string edits always have a list to call.
        this.eventList = eventList != null ? eventList : new DummyEventList();

        this.doc = doc;
        styles = doc.getStyleResolver().getStyles();
        currentSource = sourceID;
        // The markers are cleared so that getContentOffsets reflects only this call.
        startFragment = null;
        endFragment = null;

        Object timeoutObj = doc.getProperty( InetHtmlDocument.PROPERTY_TIMEOUT );
        // Only a positive numeric timeout sets a deadline; for example 5000 gives endTime = now +
        // 5000 ms. Zero, negative or non-numeric values leave endTime as it was.
        if( timeoutObj instanceof Number )
        {
            long timeout = ( (Number)timeoutObj ).longValue();
            if( timeout > 0 )
            {
                endTime = System.currentTimeMillis() + timeout;
            }
        }
        // A missing property means charset declarations are honoured; a non-Boolean value would
        // fail this cast.
        Boolean charsetDirective = (Boolean)doc.getProperty( "IgnoreCharsetDirective" );
        ignoreCharset = charsetDirective == null ? false : charsetDirective;
        // Only an InputStreamReader reveals its encoding; for other readers charset keeps its
        // previous value.
        if( in instanceof InputStreamReader )
        {
            charset = ( (InputStreamReader)in ).getEncoding();
        }
        Object nsIgnore = doc.getProperty( InetHtmlDocument.PROPERTY_IGNORE_NAMESPACES );
        // Namespaced tags are skipped unless the property is exactly Boolean.FALSE; a missing
        // value or any other object, such as the string "false", keeps ignoring them.
        ignoreNamespaces = nsIgnore == null || !( nsIgnore instanceof Boolean ) || nsIgnore != Boolean.FALSE;

        this.reader = new PushReader( in );
        // Insert mode is decided by identity with the default root, so parsing into any other
        // branch counts as an insert.
        isInsert = root != doc.getDefaultRootElement();
        url = doc.getBase();
        // The document type falls back to quirks until a DOCTYPE declaration is parsed.
        doc.getDocType().setType( DocType.Type.quirks );

        // Element index -1 lets activate pick the child that covers the insert offset.
        state = new ParserState( root, insertOffset, -1 );
        Element parent = root;
        // The stack is seeded with the names of root and all its ancestors, then reversed so the
        // outermost name comes first and root's name is last, the same order later pushes use.
        while( parent != null )
        {
            state.tagStack.add( parent.getAttributes().getAttribute( StyleConstants.NameAttribute ) );
            parent = parent.getParentElement();
        }
        Collections.reverse( state.tagStack );
        // Activation inserts the placeholder character in front of which every later insertion is
        // placed.
        state.activate();
        // When inserting, text counts as body content from the start, since BODY tags are skipped
        // in this mode.
        state.isInBody = isInsert;
        rootState = state;
        // This can throw ChangedCharSetException, which propagates out of parse.
        checkForUtf8Prefix();

        int ch;
        int recent = -1;
        try
        {
            // The previous character is kept in recent so that a CR LF pair can be recognised
            // inside preformatted text.
            while( ( ch = this.reader.read() ) != -1 )
            {
                switch( ch )
                {
                    case '\t':
                    case ' ':
                    case '\r':
                    case '\n':
                    case '\uFEFF': // BOM is handled like whitespace
                        // In preformatted text every whitespace character is kept, but line ends
                        // are normalised: CR becomes LF and an LF right after CR is dropped, so
                        // "a\r\nb" yields "a\nb".
                        if( state.isPreformatted )
                        {
                            // check for CRNL to eliminate it
                            if( ch == '\r' )
                            {
                                state.content.append( '\n' );
                            }
                            else if( recent == '\r' && ch == '\n' )
                            {
                                // do not append
                            }
                            else
                            {
                                state.content.append( (char)ch );
                            }
                        }
                        else if( ( state.isFirstTextInLine && !allowSpaces )
                                || ( ( state.wasWhitespace && !state.wasNBWhitespace ) && !allowSpaces ) )
                        {
                            break;
                        }
                        else
                        {
                            // Tabs, line ends and the byte order mark all become one plain space
                            // here.
                            appendCharToContent( ' ' );
                        }
                        break;
                    case '<':
                        // A '<' that does not start a parsable tag stays literal text, as in "a <
                        // b".
                        if( !parseTag() )
                        {
                            appendCharToContent( (char)ch );
                        }
                        break;
                    case '&':
                        // The reader decodes the entity or character reference that follows the
                        // '&'.
                        appendCharToContent( this.reader.readQuotedChar() );
                        break;
                    default:
                        appendCharToContent( (char)ch );
                }
                recent = ch;
            }
            // finishParse closes every open tag and removes the placeholders; it also runs after a
            // socket timeout, so partially read input still leaves a closed tree.
            finishParse( eventList );
        }
        catch( SocketTimeoutException e )
        {
            finishParse( eventList );
        }
    }

    /**
     * Buffers one text character and updates the whitespace flags that drive collapsing. Character
     * 160 is the no-break space: it counts as whitespace but sets wasNBWhitespace, so an ordinary
     * space that follows it is not collapsed.
     */
    private void appendCharToContent( char c )
    {
        state.content.append( c );
        state.isFirstTextInLine = false;
        state.wasWhitespace = c == ' ' || c == 160;
        state.wasNBWhitespace = state.wasWhitespace && c == 160;
    }

    /**
     * Handles one construct after '<' and returns true when it was consumed, even if no element
     * was created. A false result means the tag could not be read (the reader is rolled back on
     * most such paths) and the caller keeps the '<' as text.
     */
    private boolean parseTag() throws IOException, BadLocationException
    {
        // Past the deadline the reader is shut down and the construct is reported as consumed
        // without being read.
        if( endTime > 0 && System.currentTimeMillis() > endTime )
        {
            reader.shutDown();
            return true;
        }
        // Early false returns below roll this transaction back; the successful start-tag and
        // DOCTYPE paths commit it.
        reader.startTransaction();
        String tagName = reader.readKey();
        if( tagName == null )
        {
            reader.rollBack();
            return false;
        }
        // The cheap length and first-character checks avoid upper-casing every tag name.
        if( tagName.length() == 8 && tagName.charAt( 0 ) == '!' && "!DOCTYPE".equals( tagName.toUpperCase() ) )
        {
            // Pending text is flushed, without end-of-paragraph trimming, before the DOCTYPE body
            // is read.
            addContentToken( false );
            parseDocType();
            reader.commit();
            return true;
        }
        // Comments never create content; the skipped text is only compared with the fragment
        // markers.
        if( tagName == "!--" )
        {
            reader.commit();
            String skipped = reader.skipComment();
            // The start marker is recorded once, at the placeholder's offset (pos - 1). With a
            // source object set, text buffered before the marker is discarded so it never reaches
            // the document.
            if( startFragment == null && FRAGMENT_START.equals( skipped ) )
            {
                startFragment = doc.getContentImpl().createPosition( state.pos.getOffset() - 1 );
                if( currentSource != null )
                {
                    state.content.setLength( 0 );
                }
            }
            if( endFragment == null && FRAGMENT_END.equals( skipped ) )
            {
                // The end position adds the length of text still buffered, because that text will
                // be inserted in front of the placeholder when it is flushed.
                endFragment = doc.getContentImpl().createPosition( state.pos.getOffset() - 1 + state.content.length() );
            }
            return true;
        }
        // An empty key means '<' was followed by something other than a name; only '</' continues
        // as an end tag, anything else flushes pending text, drops the character read and counts
        // as consumed.
        if( tagName.length() == 0 )
        {

            int ch = reader.read();
            if( ch != '/' )
            {
                addContentToken( true );
                if( Logger.doesLog( 2 ) )
                {
                    Logger.warning( "Empty Tag: " + tagName );
                }
                return true;
            }

            // End tag names are matched in lower case; an unreadable name returns false.
            tagName = reader.readKey();
            if( tagName != null )
            {
                tagName = tagName.toLowerCase();
            }
            if( tagName == null )
            {
                return false;
            }

            HTML.Tag tag = HTML.getTag( tagName );
            // For </br> this block is left and the start-tag handling below runs with the name
            // "br", creating a BR element just like <br>.
            if( tag == HTML.Tag.BR )
            {
                // an end tag </br> is handled like <br>
            }
            else
            {
                // For a recognised tag, skipTagIfNamespace may consume it: an IFRAME, or a name
                // containing a colon while namespaces are ignored.
                if( tag != null && skipTagIfNamespace( tagName ) )
                {
                    return true;
                }
                // The rest of the end tag is consumed; if that fails the whole construct is rolled
                // back.
                if( !reader.skipTag() )
                {
                    reader.rollBack();
                    return false;
                }
                // A recognised container tag flushes text with trailing-space trimming and closes
                // the nearest open element of that tag. Unknown, monolithic or insert-skipped tags
                // only close the current parent, and only when its name matches, e.g. </x-note>
                // directly inside an x-note element.
                if( tag != null && !ElementUtils.isMonolithic( tag ) && !isSkipOnInsert( tag ) )
                {
                    addContentToken( true );
                    removeTag( tag, false );
                }
                else
                {
                    addContentToken( false );
                    if( tagName.equals( state.getParentName() ) )
                    {
                        // Unknown tags are stored under the cached string instance, and removeTag
                        // compares names by identity, so the cached instance is needed for a
                        // match.
                        tagName = InetHtmlDocument.getCachedString( tagName );
                        removeTag( tagName, false );
                    }
                }
                return true;
            }
        }

        HTML.Tag tag = HTML.getTag( tagName );
        // An unrecognised name containing a colon, such as o:p, is skipped while namespaces are
        // ignored.
        if( tag == null && skipTagIfNamespace( tagName ) )
        {
            return true;
        }
        // A single whitespace character buffered before a tag outside the body is dropped instead
        // of becoming a content element, e.g. the newline between <head> and <title>. Longer text,
        // non-whitespace text and any text inside the body are flushed.
        if( state.isInBody || !state.wasWhitespace || state.content.length() > 1 )
        {
            addContentToken( false );
        }
        else
        {
            state.content.setLength( 0 );
            state.wasWhitespace = false;
        }
        // A null result means the tag could not be completed (a '<' inside it, or no further key
        // could be read), so the whole tag is rolled back and its '<' becomes text.
        MutableAttributeSet attrs = parseAttributes( tag );
        if( attrs == null )
        {
            reader.rollBack();
            return false;
        }
        reader.commit();
        // Adds the current class appendix to this tag's class attribute when a source object is
        // set.
        setSourceClassIfRequired( attrs );
        Element elem = null;
        boolean monolithic;
        if( tag == null )
        {
            // conditional constructs like <![if ...]> are ignored
            if( tagName.startsWith( "![" ) )
            {
                return true;
            }
            if( Logger.doesLog( 2 ) )
            {
                Logger.warning( "Unknown Tag: " + tagName );
            }
            tagName = InetHtmlDocument.getCachedString( tagName.toLowerCase() );
            // An unknown tag is a leaf only when written self-closing; parseAttributes sets the
            // "/" attribute for that, so <x/> is a leaf and <x> opens a branch.
            monolithic = attrs.getAttribute( "/" ) == Boolean.TRUE;
            attrs.addAttribute( StyleConstants.NameAttribute, tagName );
            // Any unknown tag implies body content, so a missing BODY is created first.
            checkForBodyTag();
        }
        else
        {
            // When inserting, HTML, META, BODY and HEAD are dropped without creating an element.
            if( isSkipOnInsert( tag ) )
            {
                return true;
            }
            attrs.addAttribute( StyleConstants.NameAttribute, tag );
            switch( tag )
            {
                // STYLE, LINK and SCRIPT consume their content or load their sheet and create no
                // element; TITLE only switches the next text flush into the title property.
                case STYLE:
                    parseStyle();
                    return true;
                case LINK:
                    parseLink( attrs );
                    return true;
                case SCRIPT:
                    reader.skipScript();
                    return true;
                case TITLE:
                    state.isInTitle = true;
                    return true;
                // A second HTML tag directly under an existing HTML element replaces that
                // element's attributes with its own and re-resolves them instead of nesting a new
                // element.
                case HTML:
                    if( isEquals( state.getParentElement(), HTML.Tag.HTML ) )
                    {
                        MutableAttributeSet parentAttrs = (MutableAttributeSet)state.getParentElement().getAttributes();
                        parentAttrs.removeAttributes( parentAttrs );
                        parentAttrs.addAttributes( attrs );
                        doc.fillAttributes( state.getParentElement() );
                        return true;
                    }
                    break;
                // BASE and META are processed for their side effects and then fall through to
                // create an element; a charset META may throw and end the parse here.
                case BASE:
                    checkBaseURLChange( attrs );
                    break;
                case META:
                    readMetaElement( attrs );
                    break;
                // An explicit BODY closes an open HEAD first.
                case BODY:
                    removeTag( HTML.Tag.HEAD, false );
                    break;
                default:
                    // Other tags create BODY when they appear directly under HTML, except
                    // head-only tags.
                    checkForBodyTag( tag );
                    break;
            }

            // Opening a tag that needs no end tag may implicitly close an open one, e.g. a second
            // <li> closes the first; when that path already created the new element it is returned
            // here.
            elem = removeTagThatNeedNoEndtag( tag, attrs );

            // Known tags decide leaf or branch solely by tag type, so a self-closing slash on a
            // known container has no effect.
            monolithic = ElementUtils.isMonolithic( tag );
        }

        if( elem == null )
        {
            // Monolithic tags such as IMG become leaves that hold one line-break character in the
            // body; all other tags open a branch that becomes the new insert point.
            elem = monolithic ? addLeafElement( attrs, "\n" ) : addBranchElement( attrs );
        }
        // A null element means the tag was refused, e.g. a second BODY, or HTML or HEAD after the
        // body started.
        if( elem == null )
        {
            return true;
        }

        // A leaf counts as text on the line, so whitespace after it is no longer treated as
        // leading.
        if( monolithic )
        {
            state.wasWhitespace = false;
            state.isFirstTextInLine = false;
        }

        // After a flow-breaking element (BR, a left or right float, or any display other than none
        // and inline) leading whitespace of the next line is dropped again.
        if( !state.isFirstTextInLine && breaksFlow( elem ) )
        {
            state.isFirstTextInLine = true;
        }
        // Entering an element with non-collapsing white-space switches the main loop to keeping
        // whitespace; removeTag recomputes the flag from the parent when the element closes.
        if( isPreformatted( elem ) )
        {
            state.isPreformatted = true;
        }
        return true;
    }

    /**
     * Reacts to charset declarations in the head by throwing ChangedCharSetException, which ends
     * the parse. Nothing happens in the body, when charset directives are ignored, or when the
     * HTTP content type already names a charset.
     */
    private void readMetaElement( MutableAttributeSet attrs ) throws ChangedCharSetException
    {
        if( state.isInBody )
        {
            return;
        }
        if( ignoreCharset || isCharsetSetByHTTP() )
        {
            return;
        }
        String contentValue = (String)attrs.getAttribute( HTML.Attribute.CONTENT );
        String charsetAtt = (String)attrs.getAttribute( HTML.Attribute.CHARSET );
        if( contentValue != null )
        {
            String httpEquiv = (String)attrs.getAttribute( HTML.Attribute.HTTP_EQUIV );
            if( "content-type".equalsIgnoreCase( httpEquiv ) )
            {
                // With http-equiv content-type, a content value that is exactly text/html or
                // text/plain (any case) declares no charset; anything else, e.g. "text/html;
                // charset=utf-8", is thrown as a content type with charsetkey false.
                if( !contentValue.equalsIgnoreCase( "text/html" ) && !contentValue.equalsIgnoreCase( "text/plain" ) )
                {
                    throwCharsetException( contentValue, false );
                }
            }
            else if( "charset".equalsIgnoreCase( httpEquiv ) )
            {
                // http-equiv charset, like a charset attribute, carries the encoding name itself,
                // so it is thrown with charsetkey true and also stored in charset.
                throwCharsetException( contentValue, true );
            }

        }
        else if( charsetAtt != null )
        {
            throwCharsetException( charsetAtt, true );
        }

    }

    /**
     * Adopts a BASE href from the head as the new base for this parse and for the document. The
     * href's resolver is given the current base first, so a relative href resolves against it; a
     * result whose getHost returns null is ignored and a malformed one is only logged.
     */
    private void checkBaseURLChange( MutableAttributeSet attrs )
    {
        if( state.isInBody )
        {
            return;
        }
        if( !attrs.isDefined( HTML.Attribute.HREF ) )
        {
            return;
        }
        Object newBase = attrs.getAttribute( HTML.Attribute.HREF );
        if( newBase instanceof UrlValue )
        {
            URLResolver resolver = ( (UrlValue)newBase ).getResolver();
            resolver.setBase( url );
            try
            {
                URL newBaseUrl = resolver.getFullURL();
                if( newBaseUrl.getHost() != null )
                {
                    doc.setBase( newBaseUrl );
                    url = newBaseUrl;
                }
            }
            catch( MalformedURLException e )
            {
                if( Logger.doesLog( 3 ) )
                {
                    Logger.info( "Could not set Base-URL, the URL '" + resolver.getOriginalURI() + "'" );
                }
            }

        }
    }

    /**
     * When both a class appendix and a source are set, a tag without a class attribute gets a new
     * ClassValue holding just the appendix. An existing ClassValue gets the appendix appended
     * unless one of its String class names starts with "jwe-style".
     */
    private void setSourceClassIfRequired( MutableAttributeSet attrs )
    {
        if( classAppendix != null && currentSource != null )
        {
            Object value = attrs.getAttribute( HTML.Attribute.CLASS );
            com.inet.html.parser.converter.ClassValue classAtt;
            if( !( value instanceof com.inet.html.parser.converter.ClassValue ) )
            {
                classAtt = new com.inet.html.parser.converter.ClassValue();
                attrs.addAttribute( HTML.Attribute.CLASS, classAtt );
                classAtt.addClass( classAppendix );
            }
            else
            {
                classAtt = (com.inet.html.parser.converter.ClassValue)value;
                ArrayList<Object> classes = classAtt.getClassNames();
                boolean skip = false;
                if( classes != null && classes.size() > 0 )
                {
                    for( Object clazz : classes )
                    {
                        if( clazz.getClass() == String.class )
                        {
                            if( clazz.toString().startsWith( "jwe-style" ) )
                            {
                                skip = true;
                                break;
                            }
                        }
                    }
                }
                if( !skip ) // no style specified, apply the class
                {
                    classAtt.addClass( classAppendix );
                }
            }

        }
    }

    /**
     * Always throws. The rewrite works anywhere in the value and ignores case, so "text/html;
     * charset=gb2312" becomes "text/html; charset=GBK"; only a bare charset value (charsetkey
     * true) also updates the charset field.
     */
    private void throwCharsetException( String contentValue, boolean charsetkey ) throws ChangedCharSetException
    {
        // GB2312, EUC_CN and GB18030 are replaced with GBK
        contentValue = contentValue.replaceAll( "(?i)gb2312|euc_cn|GB18030", "GBK" );
        if( charsetkey )
        {
            charset = contentValue;
        }
        throw new ChangedCharSetException( contentValue, charsetkey );
    }

    private boolean isCharsetSetByHTTP()
    {
        // True when the document's "content-type" property contains the substring "charset" in
        // that exact lower-case spelling.
        String contentType = (String)doc.getProperty( "content-type" );
        if( contentType != null && ( contentType.contains( "charset" ) ) )
        {
            return true;
        }
        return false;
    }

    /**
     * Turns the buffered text into a CONTENT leaf at the insert point and empties the buffer.
     * closeElement is true when an element end follows, which allows a trailing space at the end
     * of a paragraph to be trimmed.
     */
    private void addContentToken( boolean closeElement ) throws BadLocationException
    {
        // Inside TITLE the text goes, trimmed, into the document's title property instead of the
        // tree; this runs even for empty text and ends the title state.
        if( state.isInTitle )
        {
            state.isInTitle = false;
            doc.getDocumentProperties().put( "title", state.getContentAndReset().trim() );
            state.isFirstTextInLine = true;
            return;
        }

        // An empty buffer creates nothing, so consecutive tags do not produce empty content
        // leaves.
        if( state.content.length() == 0 )
        {
            return;
        }
        // Text directly under HTML creates the BODY first.
        checkForBodyTag();
        String contentString = state.getContentAndReset();
        // Text between table structure tags moves to the innermost table's fallback state, so it
        // ends up in front of the table.
        if( state.isInTableStructure() )
        {
            switchToTableFallback();
        }
        // Remembers the element that last received content; removeTag places the closing
        // line-break marker at its end.
        state.crInsertLevel = state.getParentElement();
        // The space is trimmed only when the insert point is at the end of a paragraph-like
        // parent: "<p>text </p>" stores "text", while text followed by further children keeps it.
        if( closeElement && state.wasWhitespace && contentString.length() > 0
                && InetHtmlDocument.isParagraph( state.getParentElement() ) )
        {
            // Remove a trailing space at the end of a paragraph
            if( state.getParentElement().getElementCount() == 0
                    || state.getParentElement().getElementCount() <= state.getElementIdx() )
            {
                char endChar = contentString.charAt( contentString.length() - 1 );
                if( endChar == ' ' || endChar == '\t' )
                {
                    contentString = contentString.substring( 0, contentString.length() - 1 );
                }
            }
        }

        // With an overfull tag stack no element is made: the text is inserted at the placeholder
        // offset, directly after the preceding content leaf.
        if( state.getElementIdx() > 0 && state.tagStack.size() > maximumStackSize )
        {
            Element prevElement = state.getParentElement().getElement( state.getElementIdx() - 1 );
            if( prevElement.isLeaf() && !ElementUtils.isEndMarker( prevElement )
                    && prevElement.getAttributes().getAttribute( StyleConstants.NameAttribute ) == HTML.Tag.CONTENT )
            {
                insertString( state.getOffset() - 1, contentString );
                return; // if tagStack is full do not make content elements
            }
        }
        SimpleAttributeSet attrs = new SimpleAttributeSet();
        attrs.addAttribute( StyleConstants.NameAttribute, HTML.Tag.CONTENT );
        addLeafElement( attrs, contentString );
    }

    /**
     * Creates an implied BODY when body content arrives while the insert point is directly in
     * HTML, closing any open HEAD first. Once in the body this does nothing.
     */
    private void checkForBodyTag() throws BadLocationException
    {
        if( HTML.Tag.HTML == state.getParentName() )
        {
            if( !state.isInBody )
            {
                removeTag( HTML.Tag.HEAD, false );
                SimpleAttributeSet attrs = new SimpleAttributeSet();
                attrs.addAttribute( StyleConstants.NameAttribute, HTML.Tag.BODY );
                addBranchElement( attrs );
            }
        }
    }

    /**
     * Like checkForBodyTag() but leaves head-only tags alone; a null tag always checks.
     */
    private void checkForBodyTag( HTML.Tag tag ) throws BadLocationException
    {
        // don't create a body in STYLE, or SCRIPT, or LINK, or META, or HEAD
        if( tag != null )
        {
            switch( tag )
            {
                case STYLE:
                case LINK:
                case SCRIPT:
                case META:
                case HEAD:
                    return;
                default:
                    break;
            }
        }
        checkForBodyTag();
    }

    /**
     * Check it a element is a monolithic element (like an image or a separator, with no child and an content that is
     * not displayed)
     * 
     * @param elem - the Element to check
     * @return true is the element is monolithic
     */
    protected static boolean isMonolithic( Element elem )
    {
        // A CR line-break marker or a self-closing unknown tag counts as monolithic whatever its
        // name; otherwise an HTML.Tag name decides, and a string name without the slash flag is
        // not monolithic.
        AttributeSet atts = elem.getAttributes();
        if( atts.containsAttribute( "CR", Boolean.TRUE ) )
        {
            return true;
        }

        if( atts.containsAttribute( "/", Boolean.TRUE ) )
        {
            return true;
        }

        Object tag = atts.getAttribute( StyleConstants.NameAttribute );
        if( tag instanceof HTML.Tag )
        {
            return ElementUtils.isMonolithic( (HTML.Tag)tag );
        }
        return atts.containsAttribute( "/", Boolean.TRUE );
    }

    private boolean isSkipOnInsert( HTML.Tag tag )
    {
        // Outside insert mode nothing is skipped; when inserting, document-level tags are ignored
        // so the inserted content adds no HTML, HEAD, BODY or META element.
        if( !isInsert() )
        {
            return false;
        }
        switch( tag )
        {
            case HTML:
            case META:
            case BODY:
            case HEAD:
                return true;
            default:
                return false;
        }
    }

    private static boolean isNeedNoEndTag( HTML.Tag tag )
    {
        // Tags whose end tag may be omitted: opening one of these again, or a P or heading inside
        // another, implicitly closes the open one in removeTagThatNeedNoEndtag. A null tag
        // (unknown element) never qualifies.
        if( tag == null )
        {
            return false;
        }
        switch( tag )
        {
            case P:
            case LI:
            case TD:
            case TR:
            case H1:
            case H2:
            case H3:
            case H4:
            case H5:
            case H6:
            case TH:
                return true;
            default:
                return false;
        }
    }

    private static boolean isParagraph( HTML.Tag tag )
    {
        // P and headings act as one family: opening any of them closes an open one of any of them,
        // so <h1>a<p>b leaves H1 and P as siblings.
        switch( tag )
        {
            case P:
            case H1:
            case H2:
            case H3:
            case H4:
            case H5:
            case H6:
                return true;
            default:
                return false;
        }
    }

    private static boolean isParagraphTerminator( HTML.Tag tag )
    {
        // Block tags that end an open P when they start, as in <p>text<ul>: the P is closed and
        // the list becomes its sibling.
        switch( tag )
        {
            case P:
            case LI:
            case H1:
            case H2:
            case H3:
            case H4:
            case H5:
            case H6:
            case ADDRESS:
            case BLOCKQUOTE:
            case DD:
            case DIV:
            case DL:
            case DT:
            case FORM:
            case OL:
            case PRE:
            case UL:
                return true;
            default:
                return false;
        }
    }

    /**
     * Check an element for unvisited children and remove it if children are empty.
     * 
     * @param toRemove the element hat may be removed.
     * @param stop The element where the search will stop.
     * @return the new element to continue or null
     */
    private Element removeEmptyElement( Element toRemove, Element stop )
    {
        // Walks upward while the element has no children and is not stop, detaching each from its
        // parent. For an empty B inside an otherwise empty SPAN, both are removed and the SPAN's
        // parent is returned. An element without a parent is returned as is; one not found among
        // its parent's children returns that parent.
        while( toRemove != null && toRemove.getElementCount() == 0 && toRemove != stop )
        {
            BranchElement parent = (BranchElement)toRemove.getParentElement();
            if( parent == null )
            {
                return toRemove;
            }
            int number = parent.getIndex( (TreeNode)toRemove );
            if( number < 0 )
            {
                return parent;
            }
            replaceElements( parent, number, EMPTY, new Element[] {toRemove} );
            toRemove = parent;
        }
        return toRemove;
    }

    /**
     * Applies implicit closing before a new tag opens and returns an element already opened for
     * it, or null when the caller must still create it. Two rules apply: a repeat of a tag that
     * needs no end tag closes the open one, and a paragraph terminator closes an open P.
     */
    private Element removeTagThatNeedNoEndtag( HTML.Tag tag, final AttributeSet attrs ) throws BadLocationException
    {
        if( isNeedNoEndTag( tag ) )
        {
            boolean isPara = isParagraph( tag );
            BranchElement parent = state.getParentElement();
            Element startElem = parent;
            int initPos = state.getOffset() - 1;
            // Searches upward from the insert point, within this state's root, for the element to
            // close. Inline ancestors are passed over, so <li>a<b>b<li> still finds the first LI.
            while( ( state == rootState && parent != null )
                    || ( state != rootState && parent != state.rootElement ) )
            {
                int displayvalue = StyleResolver.getAttributeValue( parent, AttributeFinder.DISPLAY ).getDisplay();
                // Inline parents are skipped and do not end the search.
                if( displayvalue != DisplayValue.INLINE )
                {
                    // block elements or inside block elements
                    // search for the parent that needs no endtag
                    HTML.Tag parentTag;
                    Object nameAtt = parent.getAttribute( StyleConstants.NameAttribute );
                    if( nameAtt instanceof HTML.Tag )
                    {
                        parentTag = (HTML.Tag)nameAtt;
                    }
                    else
                    {
                        parentTag = null;
                    }
                    // A match is the same tag, or both in the P/heading family. For <p>a<p>b the
                    // first P is the parent, matches, and is closed so the second P becomes its
                    // sibling.
                    if( parentTag != null && ( parentTag == tag || ( isPara && isParagraph( parentTag ) ) ) )
                    {
                        // a tag that needs no end tag follows the current tag,
                        // so we need to close the current tag

                        Element returnElem = null;
                        // If the insert point lies in an empty element inside the one being
                        // closed, those empty elements are removed first and the insert point
                        // moves to the end of the first non-empty ancestor.
                        if( startElem.getElementCount() == 0 && startElem != parent )
                        {
                            startElem = removeEmptyElement( startElem, parent );
                            state.setInsertPointAtTheEndOf( (BranchElement)startElem );
                        }
                        // removeTag fails when a table lies in between or the element is outside
                        // this state's root; then the element is handed to
                        // splitBranchElementIfNeeded, which splits it only in insert mode.
                        if( !removeTag( parentTag, false ) )
                        {
                            returnElem = splitBranchElementIfNeeded( parent, attrs );
                        }
                        // A space or tab directly before the placeholder is trailing whitespace of
                        // the closed element and is deleted, together with its leaf when that leaf
                        // held only this character.
                        if( initPos > startElem.getStartOffset() )
                        {

                            char c = initPos > 0 ? doc.getContentImpl().getString( initPos - 1, 1 ).charAt( 0 ) : 0;

                            if( c == ' ' || c == '\t' )
                            {
                                Element leaf = ElementUtils.getLeafAt( state.rootElement, initPos - 1 );
                                if( leaf != null && leaf.getEndOffset() - leaf.getStartOffset() == 1 )
                                {
                                    doc.removeCompleteImpl( leaf, eventList );
                                }
                                removeString( initPos - 1, 1 );
                            }
                        }
                        return returnElem;
                    }
                    else if( !isNeedNoEndTag( parentTag ) || isPara )
                    {
                        // if our parent is not a paragraph and not a no endtag tag, we don't need search further
                        break;
                    }
                }
                // Moving up past inline ancestors and, for non-paragraph tags, past block
                // ancestors that need no end tag themselves, such as an open P inside an LI when
                // another LI starts.
                parent = (BranchElement)parent.getParentElement();
            }
        }
        // A paragraph terminator inside an open P closes elements upward until the P is gone, then
        // opens the new element at that level.
        if( state.isInParagraph && isParagraphTerminator( tag ) )
        {
            // If P is no longer on the stack the flag is stale and is simply reset.
            if( !state.tagStack.contains( HTML.Tag.P ) )
            {
                state.isInParagraph = false; // stack has lost it's parent so remove the paragraph state
            }
            else
            {
                BranchElement parent = state.getParentElement();
                while( ( state == rootState && parent != null )
                        || ( state != rootState && parent != state.rootElement ) )
                {
                    Object nameAtt = parent.getAttribute( StyleConstants.NameAttribute );
                    // Each pass closes the current parent; removeTag clears isInParagraph when it
                    // pops the P, so inline elements open inside the P are closed on the way.
                    removeTag( nameAtt, false );
                    parent = (BranchElement)parent.getParentElement();
                    if( !state.isInParagraph )
                    {
                        return addBranchElement( attrs );
                    }
                }
            }
        }
        return null;
    }

    private BranchElement splitBranchElementIfNeeded( BranchElement branch, AttributeSet attrs )
    {
        // we must insert an element that is a child of the element
        // that needs no end tag.
        // If there is content after the insertion point,
        // the element must be split.
        if( !isInsert() )
        {
            // Outside insert mode the branch itself is returned unchanged and the insert point is
            // not touched.
            return branch;
        }
        // Without a grandparent there is nowhere to put the split parts, so null is returned.
        BranchElement parentParent = (BranchElement)branch.getParent();
        if( parentParent == null )
        {
            return null;
        }

        // change root if required
        if( ElementUtils.isRelated( state.rootElement, branch ) )
        {
            // If ElementUtils.isRelated reports the state's root and the branch as related, the
            // root moves up to the grandparent so both split parts stay inside the state's scope.
            state.rootElement = parentParent;
        }
        try
        {
            // The split happens at the placeholder offset and only when that lies inside the
            // branch; a failure is logged and the insert point is still moved.
            if( state.getOffset() - 1 >= branch.getStartOffset() )
            {
                doc.splitElement( branch, state.getOffset() - 1, attrs, eventList, false, true );
            }
        }
        catch( BadLocationException e )
        {
            if( Logger.doesLog( 1 ) )
            {
                Logger.error( e );
            }
        }
        // The insert point becomes index 0 of whichever grandparent child now contains the
        // placeholder, which after a split is the right-hand part.
        state.setInsertPoint( 0,
                (BranchElement)parentParent.getElement( parentParent.getElementIndex( state.getOffset() - 1 ) ) );
        return state.getParentElement();
    }

    /**
     * Returns true when the tag is consumed here. For IFRAME only one more character is read; a
     * name containing a colon, such as o:p, is skipped through skipTag while namespaces are
     * ignored, returning its result.
     */
    private boolean skipTagIfNamespace( String tagName ) throws IOException
    {
        if( "iframe".equalsIgnoreCase( tagName ) )
        {
            // iframe tags are skipped
            reader.read();
            return true;
        }
        if( ignoreNamespaces && tagName.indexOf( ':' ) >= 0 )
        {
            return reader.skipTag();
        }
        return false;
    }

    /**
     * Reads name, name=value and bare-name attributes up to '>' or the end of input. Known names
     * get converted values, unknown ones are kept as UnknownAttribute strings and unknown names
     * starting with "on" are dropped. A null result tells parseTag to roll back.
     */
    private MutableAttributeSet parseAttributes( HTML.Tag tag ) throws IOException
    {
        SimpleAttributeSet attrs = new SimpleAttributeSet();

        for( ;; )
        {
            String key = reader.readKey();
            // When no further name can be read, leaf tags keep what was read, while container and
            // unknown tags report failure.
            if( key == null )
            {
                if( tag != null && ElementUtils.isMonolithic( tag ) )
                {
                    return attrs;
                }
                return null;
            }

            key = key.toLowerCase();

            // The characters after the name decide its form; whitespace is skipped until one of
            // the cases below ends the attribute.
            int ch = reader.read();
            for( ;; )
            {
                switch( ch )
                {
                    // A '<' inside a tag means it was not closed; only leaf tags keep their
                    // attributes.
                    case '<':
                        if( tag != null && ElementUtils.isMonolithic( tag ) )
                        {
                            return attrs;
                        }
                        return null;
                    case -1:
                    case '>':
                        // A final bare name before '>' or the end of input, as in <td nowrap>, is
                        // stored as a value-less attribute.
                        if( key.length() > 0 )
                        {
                            addEmptyValue( tag, attrs, key );
                        }
                        return attrs;
                    // A slash ends the current name without storing it, so the "a" in <x a/> is
                    // dropped; for unknown tags it records the self-closing flag read by parseTag.
                    case '/':
                        // maybe a empty tag
                        if( tag == null )
                        {
                            attrs.addAttribute( "/", Boolean.TRUE );
                        }
                        key = null;
                        break;
                    case '=':
                        String value = reader.readValue();
                        HTML.Attribute attr = HTML.getAttributeKey( key );
                        // A STYLE attribute is parsed as CSS into this attribute set and also kept
                        // as the raw string.
                        if( attr == HTML.Attribute.STYLE )
                        {
                            CssParser cssParser = new CssParser( value, styles, url, dropUnknownStyles, isInsert );
                            cssParser.parseStyle( attrs );
                            attrs.addAttribute( attr, value );
                        }
                        else if( attr != null )
                        {
                            // Other known attributes get a converted value when AttributeValue
                            // supports one, otherwise the cached raw string.
                            AttributeValue val = AttributeValue.convertValue( doc, tag, attr, value );
                            attrs.addAttribute( attr, val == null ? InetHtmlDocument.getCachedString( value ) : val );
                        }
                        else if( !key.toLowerCase().startsWith( "on" ) )
                        {
                            // Unknown attributes are kept as strings; only those whose names start
                            // with "on", such as onclick, were excluded above.
                            attrs.addAttribute( new HTML.UnknownAttribute( key ),
                                    InetHtmlDocument.getCachedString( value ) );
                        }
                        key = null;
                        break;
                    default:
                        // Any other character means the previous name had no value, e.g. "checked"
                        // in <input checked type=x>; the character is pushed back to start the
                        // next name.
                        if( !Character.isWhitespace( ch ) )
                        {
                            reader.push( (char)ch );
                            addEmptyValue( tag, attrs, key );
                            key = null;
                        }
                }
                if( key == null )
                {
                    break;
                }
                ch = reader.read();
            }
        }
    }

    private void addEmptyValue( HTML.Tag tag, MutableAttributeSet attrs, String key )
    {
        // Stores a bare attribute. Known names first try a conversion with a null value and fall
        // back to EmptyValue.PARSER; unknown names use the plain lower-case string as key, unlike
        // valued unknown attributes.
        HTML.Attribute attr = HTML.getAttributeKey( key );
        if( attr != null )
        {
            Object value = AttributeValue.convertValue( doc, tag, attr, null );
            if( value == null )
            {
                attrs.addAttribute( attr, EmptyValue.PARSER );
            }
            else
            {
                attrs.addAttribute( attr, value );
            }
        }
        else
        {
            attrs.addAttribute( key, EmptyValue.PARSER );
        }
    }

    /**
     * Finish the parsing, clear stack and close opened elements. Certain elements are automatically deleted.
     * 
     * @param eventList the buffer for events
     * @throws BadLocationException will be thrown on errors
     */
    private void finishParse( EventList eventList ) throws BadLocationException
    {
        // Text still buffered in table structure is flushed first, which moves it into the table's
        // fallback.
        if( state.isInTableStructure() )
        {
            addContentToken( true );
        }
        // An active fallback state closes its own open tags, flushes its text and hands control
        // back to the root state.
        if( state != rootState )
        {
            state.deactivate();
            addContentToken( true );
            state = rootState;
        }
        // Remaining fallback states are finalized innermost first, removing the placeholders of
        // those that were activated.
        if( tableStack.size() > 0 )
        {
            // finalize the states of tables that are still open
            for( int i = tableStack.size() - 1; i >= 0; i-- )
            {
                tableStack.remove( i ).finalizeState();
            }
        }
        // isOnFinish stops removeTag from splitting elements while the remaining tags are closed.
        state.isOnFinish = true;
        addContentToken( true );
        // insertCR decides whether a closing line-break marker is added when BODY is reached; an
        // open TABLE always asks for it.
        boolean insertCR = state.tagStack.contains( HTML.Tag.TABLE );
        if( !insertCR )
        {
            // pos is just after the placeholder, so pos - 2 is the last real character before it;
            // when there is none, no further check is made.
            final int pos = state.pos.getOffset() - 2;
            if( pos >= 0 )
            {
                Element lastLeaf;
                if( state.getParentElement().getChildCount() > 0 )
                {
                    // An empty parent is itself taken as the last leaf.
                    lastLeaf = ElementUtils.getLeafAt( state.getParentElement(), pos );
                }
                else
                {
                    lastLeaf = state.getParentElement();
                }
                // Text that ends inside a table also needs the marker.
                insertCR |= ElementUtils.findParentByTag( lastLeaf, HTML.Tag.TABLE ) != null;
                // For content not already ending with a line-break marker, the marker is needed
                // when the next leaf is in another paragraph, when the next leaf ends its
                // paragraph without a marker, or when the insert point lies past the document
                // length.
                if( lastLeaf instanceof InetHtmlDocument.ContentElement && !ElementUtils.isEndMarker( lastLeaf ) )
                {
                    Element nextLeaf = ElementUtils.getLeafAt( state.getParentElement(), pos + 1 );
                    Element lastP = ElementUtils.getParagraphFor( lastLeaf );
                    Element nextP = ElementUtils.getParagraphFor( nextLeaf );
                    boolean differentParagraph = lastP != nextP;
                    boolean missingMarker = nextP.getElement( nextP.getElementCount() - 1 ) == nextLeaf
                            && !ElementUtils.isEndMarker( nextLeaf );
                    boolean endOfDocument = state.pos.getOffset() > doc.getLength();
                    if( differentParagraph || missingMarker || endOfDocument )
                    {
                        insertCR = true;
                    }
                }
            }
        }
        // An open element left without children, or with zero length, receives a line-break marker
        // unless it is monolithic or the innermost open tag is HTML.
        if( !state.tagStack.isEmpty()
                && ( state.parentElement.getElementCount() == 0
                        || state.parentElement.getEndOffset() == state.parentElement.getStartOffset() )
                && !isMonolithic( state.parentElement ) )
        {
            Object toClose = state.tagStack.get( state.tagStack.size() - 1 );
            if( toClose != HTML.Tag.HTML )
            {
                addCRMarker();
            }
        }
        // close all opened tags
        for( int i = state.tagStack.size() - 1; i >= 0; i-- )
        {
            // the stack may shrink by more than one element in removeTag()
            i = Math.min( i, state.tagStack.size() - 1 );
            // Tags are closed innermost first; removeTag can pop several entries at once, so i is
            // clamped to the current stack size on each pass.
            Object tag = state.tagStack.get( i );
            // The pending marker is added at the end of BODY when it is reached; if HTML is
            // reached first, it is added at the end of the document's body element while the
            // insert point is moved there and then restored.
            if( insertCR && ( tag == HTML.Tag.BODY || tag == HTML.Tag.HTML ) )
            {
                if( tag == HTML.Tag.BODY )
                {
                    // add CR before close of body
                    addCRMarker();
                    insertCR = false;
                }
                if( tag == HTML.Tag.HTML )
                {
                    Element body = ElementUtils.getBodyElement( doc );
                    if( body != null )
                    {
                        // add CR before close of body
                        BranchElement currentRoot = state.getParentElement();
                        int index = state.getElementIdx();
                        state.setInsertPointAtTheEndOf( (BranchElement)body );
                        addCRMarker();
                        state.setInsertPoint( index, currentRoot );
                    }
                }
            }
            // removeTag refuses HTML and BODY, so those remain as ancestors of the insert point.
            removeTag( tag, false );
        }
        // Removes the root state's placeholder character; this comes last, after all content has
        // been inserted.
        state.finalizeState();
    }

    /**
     * Closes the nearest open element with the given tag and moves the insert point after it;
     * returns false when nothing was closed. onFinish lets the search pass a TABLE element, which
     * is otherwise a barrier.
     */
    private boolean removeTag( Object tag, boolean onFinish ) throws BadLocationException
    {
        // Closing any table part while in a fallback state first closes the fallback's tags and
        // returns to the root state.
        if( state != rootState && ( TABLE_CELL_TAGS.contains( tag ) || TABLE_STRUCT_TAGS.contains( tag ) ) )
        {
            state.deactivate();
            state = rootState;
        }
        if( tag == HTML.Tag.HTML || tag == HTML.Tag.BODY )
        {
            // do not remove <BODY> or <HTML>
            return false;
        }

        // find the tag to close before searching
        int removeIndex = state.tagStack.size() - 1;
        // removeIndex ends as the tag's index in tagStack; all entries from there upward are
        // popped.
        boolean inTable = state.isInTableStructure();
        // Beyond the stack limit the tree lags behind the stack, so the tag is looked up in the
        // stack alone, down to the limit; passing a TABLE entry fails unless finishing.
        if( removeIndex > maximumStackSize )
        {
            Object currentTag = state.tagStack.get( removeIndex );
            while( removeIndex > maximumStackSize && currentTag != tag && removeIndex > 0 )
            {
                currentTag = state.tagStack.get( --removeIndex );
                if( currentTag == HTML.Tag.TABLE && tag != currentTag )
                {
                    if( !onFinish )
                    {
                        return false;
                    }
                }
                if( !inTable && tag == HTML.Tag.TH || tag == HTML.Tag.TD )
                {
                    inTable = true;
                }
            }
        }

        // search if the tag is in the opened stack
        Element elem = state.getParentElement();
        // Normal case: walk up the element tree from the insert point, decrementing removeIndex in
        // step. For stack [html, body, div, b], closing div starts at b (index 3), moves to div
        // (2) and stops, so div and b are popped.
        if( removeIndex <= maximumStackSize )
        {
            while( elem != null && elem != state.rootElement )
            {
                Object elemTag = elem.getAttributes().getAttribute( StyleConstants.NameAttribute );
                if( elemTag == HTML.Tag.TABLE && tag != elemTag )
                {
                    if( !onFinish )
                    {
                        return false;
                    }
                }
                if( !inTable && tag == HTML.Tag.TH || tag == HTML.Tag.TD )
                {
                    inTable = true;
                }
                if( tag == elemTag )
                {
                    break;
                }
                elem = elem.getParentElement();
                removeIndex--;
            }
            // Not found below this state's root, or the match has no parent, so nothing is closed.
            if( elem == null || elem == state.rootElement || elem.getParentElement() == null )
            {
                return false;
            }
        }
        // Closing a TABLE finalizes its fallback, leaves table-structure mode and recomputes the
        // paragraph flag from the positions of the first P and TABLE entries in the stack.
        if( tag == HTML.Tag.TABLE )
        {
            if( tableStack.size() > 0 )
            {
                tableStack.remove( tableStack.size() - 1 ).finalizeState();
            }
            inTable = false;
            state.setInTableStructure( false );
            state.isInParagraph = state.tagStack.indexOf( HTML.Tag.P ) > state.tagStack.indexOf( HTML.Tag.TABLE );
        }

        // remove all last tokens
        while( state.tagStack.size() > removeIndex )
        {
            // Popping a P clears the paragraph flag.
            Object remTag = state.tagStack.remove( state.tagStack.size() - 1 );
            if( remTag == HTML.Tag.P )
            {
                state.isInParagraph = false;
            }
        }
        if( tag == HTML.Tag.P )
        {
            state.isInParagraph = false;
        }

        // Still above the limit after popping: those elements were never inserted, so only the
        // stack changes.
        if( state.tagStack.size() > maximumStackSize )
        {
            state.setInTableStructure( inTable );
            // this case is used if the stack is too high and was cleared, we
            // simple remove the tag but not modify the document further
            return true;
        }

        // check for empty elements
        if( state.getParentElement().getChildCount() == 0 )
        {
            // add empty content to the empty element
            SimpleAttributeSet attrs = new SimpleAttributeSet();
            // When the insert point's element has no children it receives a content leaf: a
            // line-break marker for block elements in the body when empty blocks are transformed,
            // otherwise an empty one.
            attrs.addAttribute( StyleConstants.NameAttribute, HTML.Tag.CONTENT );
            if( currentConfig.isTransformEmptyBlocks() && state.isInBody && ElementUtils.isBlockElement( elem ) )
            {
                attrs.addAttribute( "CR", Boolean.TRUE );
                addLeafElement( attrs, "\n" );
            }
            else
            {
                addLeafElement( attrs, "" );
            }
        }
        {
            // end tag is not at the end of the element so split the element
            if( state.getOffset() - 1 < elem.getEndOffset() && !state.isOnFinish && state.isInBody )
            {
                // In the body and before finishing, an end tag ahead of the element's end splits
                // it; elem then becomes the part before the insert point. A right part holding
                // only an end marker is removed together with its character.
                elem = splitBranchElementIfNeeded( (BranchElement)elem, elem.getAttributes() );
                Element rightNode = elem;
                BranchElement parent = (BranchElement)elem.getParentElement();
                int indexRight = parent.getIndex( (BranchElement)elem );
                int indexLeft = indexRight - 1;
                elem = parent.getElement( indexLeft >= 0 ? indexLeft : 0 );
                if( rightNode.getEndOffset() - rightNode.getStartOffset() == 1 )
                {
                    Element leaf = ElementUtils.getLeafAt( rightNode, rightNode.getStartOffset() );
                    if( leaf != null && ElementUtils.isEndMarker( leaf ) )
                    {
                        replaceElements( parent, indexRight, EMPTY, new Element[] {rightNode} );
                        removeString( rightNode.getStartOffset(), 1 );
                    }
                }
            }
        }
        // When the insert point is right at the end of a flow-breaking element, it must end with a
        // line-break marker; an element that already ends with one only resets the line start.
        if( state.getOffset() - 1 == elem.getEndOffset() && breaksFlow( elem ) )
        {
            Element prevElem = ElementUtils.getLeafAt( elem, elem.getEndOffset() - 1 );

            // add newline token
            if( prevElem != null && ElementUtils.isEndMarker( prevElem ) )
            {
                state.isFirstTextInLine = true;
            }
            else
            {
                SimpleAttributeSet attrs = new SimpleAttributeSet();
                attrs.addAttribute( StyleConstants.NameAttribute, HTML.Tag.CONTENT );
                attrs.addAttribute( "CR", Boolean.TRUE );
                if( currentConfig.isTransformEmptyBlocks() )
                {
                    int size = elem.getEndOffset() - elem.getStartOffset();
                    AbstractDocument.Content docContent = doc.getContentImpl();
                    String content = state.getOffset() > 1 ? docContent.getString( state.getOffset() - 2, 1 ) : "X";
                    // With transformed empty blocks, an element holding only a no-break space, as
                    // from <p>&nbsp;</p>, turns that leaf into the marker: the leaf gets CR, "\n"
                    // is inserted at the placeholder offset and the space is removed.
                    if( size == 1 && content.charAt( 0 ) == 160 )
                    {
                        // convert the nbSpace to CR
                        int editOffset = state.getOffset() - 1;
                        Element leaf = ElementUtils.getLeafAt( elem, editOffset - 1 );
                        doc.addAttribute( leaf.getAttributes(), "CR", Boolean.TRUE );
                        insertString( editOffset, "\n" );
                        removeString( editOffset - 1, 1 );
                        state.isFirstTextInLine = true;
                    }
                    else
                    {
                        // Otherwise the marker goes at the end of the element that last received
                        // content, where a trailing content leaf is first removed when that
                        // element has no length; without such an element it goes at the end of
                        // elem.
                        if( state.crInsertLevel != null )
                        {
                            state.setInsertPointAtTheEndOf( state.crInsertLevel );
                            if( state.getElementIdx() > 0
                                    && getLength( state.crInsertLevel ) == 0
                                    && state.crInsertLevel
                                            .getElement( state.getElementIdx() - 1 ) instanceof InetHtmlDocument.ContentElement )
                            {
                                // remove empty content elements
                                removeEmptyElement( state.crInsertLevel.getElement( state.getElementIdx() - 1 ),
                                        state.crInsertLevel );
                                state.setInsertPoint( state.getElementIdx() - 1, state.getParentElement() );
                            }
                        }
                        else
                        {
                            state.setInsertPointAtTheEndOf( (BranchElement)elem );
                        }
                        addLeafElement( attrs, "\n" );
                        // The insert point returns to the end of the closed element; the final
                        // setInsertPoint below moves it after the element.
                        state.setInsertPointAtTheEndOf( (BranchElement)elem );
                        state.isFirstTextInLine = true;
                    }
                }
                else
                {
                    // set CR after the last element
                    if( state.crInsertLevel != null )
                    {
                        // Without transformation the marker goes to the same place, with no
                        // removal of empty content leaves.
                        state.setInsertPointAtTheEndOf( state.crInsertLevel );
                    }
                    else
                    {
                        state.setInsertPointAtTheEndOf( (BranchElement)elem );
                    }
                    addLeafElement( attrs, "\n" );
                    state.setInsertPointAtTheEndOf( (BranchElement)elem );
                    state.isFirstTextInLine = true;
                }
            }
            // The character before the final marker is checked: a trailing space or tab is
            // removed, with its leaf when the leaf held only it, unless the state is preformatted
            // or a preformatted element lies between the leaf and elem.
            int endOffs = elem.getEndOffset();
            if( endOffs - elem.getStartOffset() > 1 && !state.isPreformatted )
            {
                // remove trailing spaces at end of <p>content </p>
                char c = doc.getContentImpl().getString( endOffs - 2, 1 ).charAt( 0 );
                if( c == ' ' || c == '\t' )
                {
                    Element leaf = ElementUtils.getLeafAt( state.rootElement, endOffs - 2 );
                    if( leaf != null )
                    {
                        boolean blockedByPRE = false;
                        Element parent = leaf.getParentElement();
                        while( parent != null && parent != elem )
                        {
                            if( isPreformatted( parent ) )
                            {
                                blockedByPRE = true;
                                break;
                            }
                            parent = parent.getParentElement();
                        }
                        if( !blockedByPRE )
                        {
                            // if content is empty, then remove the leaf element too
                            if( leaf.getEndOffset() - leaf.getStartOffset() == 1 )
                            {
                                doc.removeCompleteImpl( leaf, eventList );
                            }
                            removeString( endOffs - 2, 1 );
                        }
                    }
                }
            }
        }
        // The table-structure flag computed during the search is applied now.
        state.setInTableStructure( inTable );
        // set insert point after the close tag
        BranchElement parent = (BranchElement)elem.getParentElement();
        // The insert point moves to just after the closed element in its parent, and preformatting
        // follows the new parent.
        state.setInsertPoint( parent.getIndex( (BranchElement)elem ) + 1, parent );
        state.isPreformatted = isPreformatted( state.getParentElement() );
        return true;
    }

    private boolean isEquals( Element elem, Object tag )
    {
        return tag == elem.getAttributes().getAttribute( StyleConstants.NameAttribute );
    }

    /**
     * Lets a CssParser read the STYLE content from the shared reader, keeps the value it returns
     * as classAppendix and re-optimizes the style resolver. When the state's root is the HTML
     * element, attributes of the whole tree are re-resolved so elements created before the sheet
     * pick up its rules.
     */
    private void parseStyle() throws IOException
    {
        CssParser cssParser = new CssParser( reader, styles, currentSource, url, dropUnknownStyles, isInsert, true );
        classAppendix = cssParser.parseWithID();
        doc.getStyleResolver().optimize();

        // css has change, we must fill the attributes again
        if( state.rootElement != null
                && state.rootElement.getAttribute( StyleConstants.NameAttribute ) == HTML.Tag.HTML )
        {
            doc.getStyleResolver().fillAttributesNonLocked( state.rootElement, null );
        }
    }

    /**
     * Loads an external stylesheet for LINK. It qualifies only with rel stylesheet, type text/css
     * or none, media all, containing screen, or none, and an href. The href is resolved against
     * the current base and must convert to a URI; every failure is logged and parsing continues.
     */
    private void parseLink( MutableAttributeSet attrs )
    {
        try
        {
            Object rel = attrs.getAttribute( HTML.Attribute.REL );
            Object media = attrs.getAttribute( HTML.Attribute.MEDIA );
            Object type = attrs.getAttribute( HTML.Attribute.TYPE );
            Object href = attrs.getAttribute( HTML.Attribute.HREF );

            if( //
            ( rel != null && rel.toString().equalsIgnoreCase( "stylesheet" ) )
                    && ( type == null || type.toString().equalsIgnoreCase( "text/css" ) ) //
                    && ( media == null || media.toString().equalsIgnoreCase( "all" )
                            || media.toString().toLowerCase().contains( "screen" ) )
                    && href != null )
            {
                String link = href.toString();
                URL cssUrl = new URL( url, link );
                try
                {
                    cssUrl.toURI();
                    // The second argument is the sheet URL only while a source object is set,
                    // otherwise null.
                    CssParser cssParser = new CssParser( cssUrl, currentSource == null ? null : cssUrl, styles,
                            charset, dropUnknownStyles );
                    TimeoutProvider timeoutProvider = doc.getTimeoutProvider();
                    if( timeoutProvider != null )
                    {
                        // The provider's timeout for this URL is passed on to the CssParser's
                        // connection.
                        cssParser.setConnectionTimtout( timeoutProvider.getTimeout( cssUrl ) );
                    }
                    cssParser.parse();
                    doc.getStyleResolver().optimize();

                    // css has change, we must fill the attributes again
                    if( state.rootElement != null
                            && state.rootElement.getAttribute( StyleConstants.NameAttribute ) == HTML.Tag.HTML )
                    {
                        doc.getStyleResolver().fillAttributesNonLocked( state.rootElement, null );
                    }
                }
                catch( URISyntaxException e )
                {
                    if( Logger.doesLog( 2 ) )
                    {
                        Logger.error( e.getMessage() );
                    }
                }
            }

        }
        catch( FileNotFoundException e )
        {
            if( Logger.doesLog( 1 ) )
            {
                Logger.error( "Unable to find the referenced CSS: " + e.getMessage() );
            }
        }
        catch( MalformedURLException e )
        {
            // If URL is malformed, an exception will be thrown !
            if( Logger.doesLog( 3 ) )
            {
                Logger.info( "Issue while parsing link HREF: " + e.getMessage() );
            }
        }
        catch( Exception e )
        {
            if( Logger.doesLog( 1 ) )
            {
                Logger.error( e );
            }
        }
    }

    /**
     * Collects everything after "<!DOCTYPE" up to '>' or the end of input, without the '>', and
     * lets the document's DocType interpret it; a '>' inside quotes also ends it.
     */
    private void parseDocType() throws IOException
    {
        StringBuilder builder = new StringBuilder();
        for( ;; )
        {
            int ch = reader.read();
            switch( ch )
            {
                case -1:
                case '>':
                    doc.getDocType().parseDocType( builder.toString() );
                    return;
            }
            builder.append( (char)ch );
        }
    }

    /**
     * Check if the element will break the flow.
     * 
     * @param elem the element to check
     * @return true if the element will break the flow.
     */
    static boolean breaksFlow( Element elem )
    {
        // BR always breaks and CONTENT leaves never do; otherwise a left or right float breaks,
        // and so does any display value except none and inline.
        Object attribute = elem.getAttributes().getAttribute( StyleConstants.NameAttribute );
        if( attribute == Tag.BR )
        {
            return true;
        }
        if( attribute == Tag.CONTENT )
        {
            return false;
        }
        // floating elements break the flow
        Object floatObj = StyleResolver.getAttributeValue( elem, AttributeFinder.FLOAT );
        if( floatObj != null )
        {
            FloatValue floatValue = (FloatValue)floatObj;
            if( floatValue.getFloat() == FloatValue.LEFT || floatValue.getFloat() == FloatValue.RIGHT )
            {
                return true;
            }
        }
        // check if the element is displayed inline
        DisplayValue display = StyleResolver.getAttributeValue( elem, AttributeFinder.DISPLAY );
        switch( display.getDisplay() )
        {
            case DisplayValue.NONE:
            case DisplayValue.INLINE:
                return false;
        }
        return true;
    }

    private static boolean isPreformatted( Element elem )
    {
        // True when the white-space value does not collapse spaces; without a value, spaces
        // collapse.
        WhiteSpace whiteSpace = StyleResolver.getAttributeValue( elem, AttributeFinder.WHITE_SPACE );
        boolean collapseSpaces = true;
        if( whiteSpace != null )
        {
            collapseSpaces = whiteSpace.isCollapseSpaces();
        }
        return !collapseSpaces;
    }

    /**
     * Adds a leaf element.
     * 
     * @param attrs attribute set.
     * @param text Text for the element.
     * @return the added Element.
     * @throws BadLocationException will be thrown on errors
     */
    private Element addLeafElement( AttributeSet attrs, String text ) throws BadLocationException
    {
        // In table structure a leaf with text is moved to the table's fallback; COL leaves and
        // CONTENT line-break markers stay where they are.
        if( state.isInTableStructure() )
        {
            Object name = attrs.getAttribute( StyleConstants.NameAttribute );
            if( name != HTML.Tag.COL )
            {
                if( !attrs.isDefined( "CR" ) || attrs.getAttribute( StyleConstants.NameAttribute ) != HTML.Tag.CONTENT )
                {
                    if( text.length() > 0 )
                    {
                        switchToTableFallback();
                    }
                }
            }
        }

        Object name = attrs.getAttribute( StyleConstants.NameAttribute );
        // META inside the body produces no element.
        if( state.isInBody && name == HTML.Tag.META )
        {
            return null;
        }

        // In the body the text is placed before the placeholder: it is inserted after the
        // placeholder together with a copy of the placeholder's character, then the old one is
        // removed. For placeholder X at 5 and text "ab", "X" becomes "abX" with the text at 5..6.
        // Outside the body no text is inserted and the leaf has zero length.
        int editOffset = state.getOffset();
        if( text.length() > 0 && state.isInBody )
        {
            AbstractDocument.Content docContent = doc.getContentImpl();
            char c = docContent.getString( editOffset - 1, 1 ).charAt( 0 );
            insertString( editOffset, text + c );
            removeString( editOffset - 1, 1 );
        }
        // Marks this parent as the last element that received content, for the closing marker in
        // removeTag.
        state.crInsertLevel = state.getParentElement();
        Element elem = doc.createLeafElement( state.getParentElement(), attrs, editOffset - 1,
                editOffset - 1 + ( state.isInBody ? text.length() : 0 ) );
        // Inserted IMG elements with a src get a DocumentImage for it as icon attribute.
        if( isInsert && name == HTML.Tag.IMG && attrs.isDefined( HTML.Attribute.SRC ) )
        {
            MutableAttributeSet elemAtts = (MutableAttributeSet)elem.getAttributes();
            DocumentImage documentImage = new DocumentImage( null, elem );
            documentImage.setURL( attrs.getAttribute( HTML.Attribute.SRC ).toString() );
            elemAtts.addAttribute( StyleConstants.IconAttribute, documentImage );
        }
        // appendElement places the leaf at the insert point and advances the insert point.
        appendElement( elem );
        return elem;
    }

    /**
     * Insert a string.
     * 
     * @param index - insert position.
     * @param text - text for inserting.
     * @throws BadLocationException will be thrown on errors
     */
    private void insertString( int index, String text ) throws BadLocationException
    {
        // The UndoableEdit returned by the content is added to the event list.
        eventList.addEvent( doc.getContentImpl().insertString( index, text ) );
    }

    /**
     * Remove a string.
     * 
     * @param index - begin position.
     * @param length - count for remove.
     * @throws BadLocationException will be thrown on errors
     */
    private void removeString( int index, int length ) throws BadLocationException
    {
        // The removal's UndoableEdit is recorded the same way.
        eventList.addEvent( doc.getContentImpl().remove( index, length ) );
    }

    /**
     * Opens a new element at the insert point and makes it the insert point, after applying body,
     * table and parent rules; returns null when the element is refused.
     */
    private BranchElement addBranchElement( AttributeSet attrs ) throws BadLocationException
    {
        Object name = attrs.getAttribute( StyleConstants.NameAttribute );
        // The first BODY switches to body mode; a second one is refused.
        if( name == HTML.Tag.BODY )
        {
            if( state.isInBody )
            {
                // only one body per HTML
                return null;
            }
            state.isInBody = true;
        }
        // do not insert HTML and HEAD if a BODY was found
        if( state.isInBody && ( name == HTML.Tag.HTML || name == HTML.Tag.HEAD ) )
        {
            return null;
        }
        // For non-table tags: a cell tag leaves structure mode, any other non-structure tag moves
        // to the table's fallback so it appears before the table, and a table part arriving in a
        // fallback state returns to the root state.
        if( name != HTML.Tag.TABLE )
        {
            if( state.isInTableStructure() )
            {
                if( TABLE_CELL_TAGS.contains( name ) )
                {
                    state.setInTableStructure( false );
                }
                else if( !TABLE_STRUCT_TAGS.contains( name ) )
                {
                    switchToTableFallback();
                }
            }
            else if( state != rootState && ( TABLE_CELL_TAGS.contains( name ) || TABLE_STRUCT_TAGS.contains( name ) ) )
            {
                state.deactivate();
                state = rootState;
                if( TABLE_CELL_TAGS.contains( name ) )
                {
                    state.setInTableStructure( false );
                }
            }

        }
        else
        {
            // A new TABLE in a fallback or between table structure tags: the fallback is closed
            // and finalized, and a table still in structure mode is closed, so the new table does
            // not nest inside its structure.
            if( state != rootState || state.isInTableStructure() )
            {
                // deactivate state for new table
                if( state != rootState )
                {
                    state.deactivate();
                    if( tableStack.size() > 0 )
                    {
                        tableStack.remove( tableStack.size() - 1 ).finalizeState();
                    }
                    state = rootState;
                }
                if( state.isInTableStructure() )
                {
                    removeTag( HTML.Tag.TABLE, false );
                    state.setInTableStructure( false );
                }
            }
            else
            {
                // A table at the very start of the root state first gets a line-break marker in
                // front of it.
                if( state.pos.getOffset() <= 1 && state == rootState )
                {
                    addCRMarker();
                }
            }
            // A table starts outside any paragraph.
            state.isInParagraph = false;
        }

        // checkParent may close a forbidden parent and re-create the element; its failures are
        // only logged.
        BranchElement elem = doc.createBranchElement( state.getParentElement(), attrs );
        try
        {
            // check for invalid parents
            elem = checkParent( elem );

        }
        catch( BadLocationException e1 )
        {
            if( Logger.doesLog( 1 ) )
            {
                Logger.error( e1 );
            }
        }
        // check for needed parents
        elem = checkPrequirements( elem );
        // checkPrequirements may have created missing parents such as TR, or returned null when a
        // required parent cannot be created, which drops the element.
        if( elem == null )
        {
            return null;
        }
        appendElement( elem );
        // Each TABLE gets a fallback state at the table's own index in its parent, so text
        // redirected to it lands before the table; it copies the tag stack, including the TABLE
        // just pushed.
        if( name == HTML.Tag.TABLE )
        {
            ParserState fallback = new ParserState( state.getParentElement(), state.getOffset() - 1,
                    state.getElementIdx() - 1 );
            fallback.isInBody = state.isInBody;
            fallback.tagStack.addAll( state.tagStack );
            fallback.isInParagraph = fallback.tagStack.contains( HTML.Tag.P );
            tableStack.add( fallback );
        }
        // Structure tags in the root state switch on structure mode, in which stray text is
        // redirected.
        if( state == rootState && TABLE_STRUCT_TAGS.contains( name ) )
        {
            state.setInTableStructure( true );
        }
        // Above the stack limit the element was not inserted, so the insert point stays.
        if( state.tagStack.size() <= maximumStackSize )
        {
            state.setInsertPoint( 0, elem );
        }
        return elem;
    }

    /**
     * Add a CR marker at the current insert position. It depends that there is no other content.
     * 
     * @throws BadLocationException will be thrown on errors
     */
    private void addCRMarker() throws BadLocationException
    {
        // The marker is a CONTENT leaf flagged CR that holds one line-break character.
        SimpleAttributeSet atts = new SimpleAttributeSet();
        atts.addAttribute( StyleConstants.NameAttribute, HTML.Tag.CONTENT );
        atts.addAttribute( "CR", Boolean.TRUE );
        addLeafElement( atts, "\n" );
    }

    /**
     * Makes the innermost table's fallback current, activating it on first use, which inserts its
     * placeholder; without an open table the text stays in the current state.
     */
    private void switchToTableFallback() throws BadLocationException
    {
        if( tableStack.size() == 0 )
        {
            return;
        }
        ParserState fallback = tableStack.get( tableStack.size() - 1 );
        fallback.activate();
        state = fallback;
    }

    /**
     * append a element to the structure and insert it to the model.
     * 
     * @param elem the element to add
     */
    private void appendElement( Element elem )
    {
        Object tag = elem.getAttributes().getAttribute( StyleConstants.NameAttribute );
        // Branches are pushed on the tag stack even above the limit, so end tags can still be
        // matched, but such elements are never inserted in the tree.
        if( !elem.isLeaf() )
        {
            state.tagStack.add( tag );
            if( state.tagStack.size() > maximumStackSize )
            {
                return;
            }
            if( tag == HTML.Tag.P )
            {
                state.isInParagraph = true;
            }
        }
        // The insertion goes through replaceElements so an event is recorded, and the insert point
        // then moves past the new element.
        replaceElements( state.getParentElement(), state.getElementIdx(), new Element[] {elem}, EMPTY );
        state.setInsertPoint( state.getElementIdx() + 1, state.getParentElement() );
        doc.fillAttributes( elem );
        // A paragraph-like block opened right after inline content that does not end with a marker
        // splits that content: a line break is inserted at its end and split off into a separate
        // CR marker leaf, so the preceding text ends its line.
        if( elem instanceof BranchElement && InetHtmlDocument.isParagraph( elem ) && tag != HTML.Tag.BODY )
        {
            Element prevElem = ElementUtils.getPreviousContent( elem );
            if( prevElem != null && !ElementUtils.isEndMarker( prevElem )
                    && prevElem.getEndOffset() - prevElem.getStartOffset() > 0
                    && !ElementUtils.isBlockElement( prevElem ) )
            {
                try
                {
                    int splitPos = prevElem.getEndOffset();
                    int index = ElementUtils.getChildIndex( prevElem.getParentElement(), prevElem );
                    insertString( splitPos, "\n" );
                    doc.splitContentElement( prevElem, splitPos, eventList );
                    Element parent = prevElem.getParentElement();
                    prevElem = parent.getElement( index + 1 );
                    MutableAttributeSet atts = (MutableAttributeSet)prevElem.getAttributes();
                    ElementUtils.clearTemp( atts );
                    atts.removeAttribute( StyleConstants.IconAttribute );
                    atts.addAttribute( StyleConstants.NameAttribute, HTML.Tag.CONTENT );
                    atts.addAttribute( "CR", Boolean.TRUE );
                    doc.fillAttributes( prevElem );
                    // The split added a sibling, so root and fallback states whose insert point is
                    // in this parent at or after the index are shifted by one.
                    updateInsertPosition( rootState, parent, index );
                    if( tableStack.size() > 0 )
                    {
                        for( ParserState state : tableStack )
                        {
                            updateInsertPosition( state, parent, index );
                        }
                    }
                }
                catch( BadLocationException e )
                {
                    Logger.error( e );
                }
            }
        }
    }

    private void updateInsertPosition( ParserState state, Element parent, int insertedAt )
    {
        // Shifts a state's insert point one element right when an element was inserted at or
        // before it in the same parent; index 3 with an insertion at 2 becomes 4.
        if( parent == state.getParentElement() && insertedAt <= state.elementIdx )
        {
            state.setInsertPoint( state.getElementIdx() + 1, state.getParentElement() );
        }
    }

    /**
     * Check if the document contains a UTF-8 prefix.
     * 
     * @throws IOException will be thrown on errors
     * @throws ChangedCharSetException will be thrown on errors
     */
    private void checkForUtf8Prefix() throws IOException, ChangedCharSetException
    {
        reader.checkForUtf8Prefix();
    }

    private boolean isInsert()
    {
        return isInsert;
    }

    /**
     * Allowed parents per tag; with autoCreate the first listed parent is created when none of
     * them is the current parent, otherwise the element is dropped.
     */
    private static final HashMap<HTML.Tag, TagList> PARENT_REQUIRED = new HashMap<HTML.Tag, TagList>();

    /**
     * Parents inside which a tag may not open; when such a parent is the current one it is closed
     * first, e.g. a new LI closes an open LI.
     */
    private static final HashMap<HTML.Tag, TagList> PARENT_FORBIDDEN = new HashMap<HTML.Tag, InetHtmlParser.TagList>();

    static
    {
        PARENT_REQUIRED.put( HTML.Tag.TD, new TagList( true, HTML.Tag.TR ) );
        PARENT_REQUIRED.put( HTML.Tag.TH, new TagList( true, HTML.Tag.TR ) );
        PARENT_REQUIRED.put( HTML.Tag.TR, new TagList( true, HTML.Tag.TBODY, HTML.Tag.THEAD, HTML.Tag.TFOOT ) );
        PARENT_REQUIRED.put( HTML.Tag.TBODY, new TagList( false, HTML.Tag.TABLE ) );
        PARENT_REQUIRED.put( HTML.Tag.THEAD, new TagList( false, HTML.Tag.TABLE ) );
        PARENT_REQUIRED.put( HTML.Tag.TFOOT, new TagList( false, HTML.Tag.TABLE ) );
        PARENT_REQUIRED.put( HTML.Tag.CAPTION,
                new TagList( true, HTML.Tag.TABLE, HTML.Tag.TBODY, HTML.Tag.THEAD, HTML.Tag.TFOOT ) );
        PARENT_REQUIRED.put( HTML.Tag.COL, new TagList( true, HTML.Tag.COLGROUP ) );
        PARENT_REQUIRED.put( HTML.Tag.COLGROUP,
                new TagList( true, HTML.Tag.TABLE, HTML.Tag.TBODY, HTML.Tag.THEAD, HTML.Tag.TFOOT ) );
        PARENT_FORBIDDEN.put( HTML.Tag.TABLE,
                new TagList( HTML.Tag.TR, HTML.Tag.TABLE, HTML.Tag.TBODY, HTML.Tag.THEAD, HTML.Tag.TFOOT, HTML.Tag.COL,
                        HTML.Tag.COLGROUP ) );
        PARENT_FORBIDDEN.put( HTML.Tag.LI, new TagList( HTML.Tag.LI ) );
        PARENT_FORBIDDEN.put( HTML.Tag.A, new TagList( HTML.Tag.A ) );
        PARENT_FORBIDDEN.put( HTML.Tag.TR, new TagList( HTML.Tag.COLGROUP, HTML.Tag.COL, HTML.Tag.TR ) );
        PARENT_FORBIDDEN.put( HTML.Tag.TD, new TagList( HTML.Tag.COLGROUP, HTML.Tag.TD ) );
        PARENT_FORBIDDEN.put( HTML.Tag.TH, new TagList( HTML.Tag.COLGROUP ) );
        PARENT_FORBIDDEN.put( HTML.Tag.TBODY, new TagList( HTML.Tag.COLGROUP ) );
        PARENT_FORBIDDEN.put( HTML.Tag.THEAD, new TagList( HTML.Tag.COLGROUP ) );
        PARENT_FORBIDDEN.put( HTML.Tag.TFOOT, new TagList( HTML.Tag.COLGROUP ) );
        PARENT_FORBIDDEN.put( HTML.Tag.COLGROUP, new TagList( HTML.Tag.COLGROUP ) );
    }

    /**
     * Ensures a required parent exists, creating missing ones recursively. For <table><td>: TD
     * needs TR, TR needs TBODY, THEAD or TFOOT, so a TBODY is appended under TABLE and becomes the
     * insert point; then a TR copy is appended and a TD copy returned. Copies are made because the
     * originals were created for the old parent.
     */
    private AbstractDocument.BranchElement checkPrequirements( AbstractDocument.BranchElement elementToGenerate )
    {
        Object newElemName = elementToGenerate.getAttributes().getAttribute( StyleConstants.NameAttribute );
        TagList reqList = PARENT_REQUIRED.get( newElemName );
        if( reqList != null )
        {
            Object parentName = state.getParentName();
            // A FORM parent is looked through: its own parent's name is checked instead.
            if( parentName == HTML.Tag.FORM && state.getParentElement().getParent() != null )
            {
                parentName = state.getParentElement().getParentElement().getAttributes()
                        .getAttribute( StyleConstants.NameAttribute );
            }
            if( !reqList.contains( parentName ) )
            {
                if( reqList.isAutoCreate() )
                {
                    Object reqTag = reqList.get( 0 );
                    BranchElement createdParent = doc.createBranchElement( state.getParentElement(), reqTag );
                    AbstractDocument.BranchElement newParent = checkPrequirements( createdParent );
                    if( newParent != null )
                    {
                        appendElement( newParent );
                        if( state.tagStack.size() <= maximumStackSize )
                        {
                            state.setInsertPoint( 0, newParent );
                        }
                        AbstractDocument.BranchElement elemCopy = doc.createBranchElement( state.getParentElement(),
                                elementToGenerate.getAttributes() );
                        return elemCopy;
                    }
                    return null;
                }
                return null;
            }
        }
        return elementToGenerate;
    }

    /**
     * Closes a forbidden current parent and retries with a fresh copy until the parent is allowed.
     * A TR inside a TD is treated as inside a TR, so the open row is closed. If removeTag fails,
     * the element is kept under the forbidden parent.
     */
    private AbstractDocument.BranchElement checkParent( AbstractDocument.BranchElement elementToGenerate )
            throws BadLocationException
    {
        Object newElemName = elementToGenerate.getAttributes().getAttribute( StyleConstants.NameAttribute );
        Object parentNameRequirement = PARENT_FORBIDDEN.get( newElemName );
        if( parentNameRequirement != null )
        {
            @SuppressWarnings("unchecked")
            List<HTML.Tag> fList = (List<Tag>)parentNameRequirement;
            Object parentName = state.getParentName();
            if( parentName == HTML.Tag.FORM && state.getParentElement().getParent() != null )
            {
                parentName = state.getParentElement().getParentElement().getAttributes()
                        .getAttribute( StyleConstants.NameAttribute );
            }
            if( newElemName == HTML.Tag.TR && parentName == HTML.Tag.TD )
            {
                parentName = HTML.Tag.TR;
            }
            if( parentName instanceof HTML.Tag && fList.contains( parentName ) )
            {
                if( !removeTag( parentName, false ) )
                {
                    return elementToGenerate;
                }
                AbstractDocument.BranchElement elemCopy = doc.createBranchElement( state.getParentElement(),
                        elementToGenerate.getAttributes() );
                return checkParent( elemCopy );
            }
        }
        return elementToGenerate;
    }

    private static int getLength( Element elem )
    {
        // An element without children counts as length 0.
        if( elem.getElementCount() == 0 )
        {
            return 0;
        }
        return elem.getEndOffset() - elem.getStartOffset();
    }

    /**
     * Insert point and parsing flags for one target: the root state for the whole parse, or a
     * table fallback. Offsets come from pos, which sits just after this state's placeholder
     * character once activated.
     */
    private class ParserState
    {
        /**
         * Boundary for closing tags and implicit closes; it may move up when insert mode splits an
         * element.
         */
        private BranchElement rootElement;
        private BranchElement parentElement;
        /**
         * Element that last received content; removeTag puts the closing line-break marker at its
         * end.
         */
        private BranchElement crInsertLevel;
        private Position pos;
        private int elementIdx;
        private final StringBuilder content = new StringBuilder();
        private boolean isInTitle;
        private boolean isInBody = false;
        private boolean isFirstTextInLine = true;
        private boolean wasWhitespace;
        private boolean wasNBWhitespace;
        private boolean isPreformatted;
        private boolean isOnFinish;
        private boolean isInTableStructure;
        private boolean activated;
        private boolean isInParagraph;
        /**
         * 0 once activated; -1 before, so getOffset adds one to pos.
         */
        private int gapOffset;
        /**
         * Names of open elements, outermost first; it mirrors the ancestors of the insert point
         * while within maximumStackSize.
         */
        private List<Object> tagStack = new ArrayList<Object>( maximumStackSize );

        /**
         * Before activation pos is anchored one character before a non-zero insert offset and
         * gapOffset compensates: insertOffset 10 gives a position at 9 and getOffset() returns 10.
         * Offset 0 is anchored directly.
         */
        public ParserState( BranchElement root, int insertOffset, int elementIndex ) throws BadLocationException
        {
            rootElement = root;
            parentElement = root;
            gapOffset = insertOffset == 0 ? 0 : -1;
            pos = doc.getContentImpl().createPosition( insertOffset + gapOffset );
            elementIdx = elementIndex;
        }

        /**
         * Inserts this state's placeholder character at the insert offset, splitting or moving
         * existing content so the placeholder sits between elements, and sets pos just after it.
         * Runs only once per state.
         */
        public void activate() throws BadLocationException
        {
            if( activated )
            {
                return;
            }
            activated = true;
            AbstractDocument.Content docContent = doc.getContentImpl();
            int insertOffset = getOffset();
            gapOffset = 0;
            if( rootElement.getChildCount() > 0 )
            {
                if( getElementIdx() < 0 )
                {
                    // A child index of -1 is derived from the offset, using the character before
                    // it.
                    elementIdx = rootElement.getElementIndex( insertOffset > 0 ? insertOffset - 1 : 0 );
                }
                Element child = rootElement.getElement( getElementIdx() );

                int start = ElementUtils.getStartOffset( child );
                // A child with a negative start offset gets an "X" inserted; away from the
                // document start, the leaf at the offset is rebuilt to end there, or the offset is
                // reduced by one when no leaf is found. Logging is silenced during that lookup.
                if( start < 0 )
                {
                    //add empty element
                    insertString( insertOffset, "X" );
                    pos = docContent.createPosition( insertOffset + 1 );
                    if( insertOffset > 0 )
                    {
                        // insert offset must be corrected
                        try
                        {
                            int level = Logger.getLogLevel();
                            try
                            {
                                Logger.setLogLevel( -1 );
                                child = ElementUtils.getLeafAt( rootState.rootElement, insertOffset );
                            }
                            finally
                            {
                                Logger.setLogLevel( level );
                            }
                            if( child != null )
                            {
                                BranchElement parent = (BranchElement)child.getParentElement();
                                InetHtmlDocument.ContentElement replace = doc
                                        .createLeafElement( parent, child.getAttributes(), child.getStartOffset(),
                                                insertOffset );
                                int replaceIndex = parent.getIndex( (TreeNode)child );
                                replaceElements( parent, replaceIndex, new Element[] {replace}, new Element[] {child} );
                            }
                            else
                            {
                                insertOffset--;
                            }
                        }
                        catch( NullPointerException e )
                        {
                            // model is corrupt, because of errors in the HTML document
                            Logger.debug( "Model correction due to several corrupt tables required." );
                            insertOffset--;
                        }
                    }
                }
                else if( start < insertOffset )
                {
                    // Offset inside the child: a space is inserted at the offset and the child is
                    // replaced by a part before it and, unless the offset was its end, a part
                    // after it. For a leaf spanning 4..9 with offset 6, the parts are 4..6 and
                    // 7..10.
                    int end = child.getEndOffset();
                    boolean needSplit = insertOffset != end;
                    insertString( insertOffset, " " );
                    Element[] children = new Element[needSplit ? 2 : 1];
                    if( child instanceof AbstractDocument.LeafElement )
                    {
                        children[0] = doc.createLeafElement( rootElement, child.getAttributes(), start, insertOffset );
                        if( needSplit )
                        {
                            children[1] = doc.createLeafElement( rootElement, child.getAttributes(), insertOffset + 1,
                                    end + 1 );
                        }
                    }
                    else
                    {
                        children[0] = doc.createBranchElement( rootElement, child.getAttributes().copyAttributes() );
                        doc.createCopy( child, children[0], start, insertOffset );
                        if( needSplit )
                        {
                            children[1] = doc.createBranchElement( rootElement,
                                    child.getAttributes().copyAttributes() );
                            doc.createCopy( child, children[1], insertOffset + 1, child.getEndOffset() );
                        }
                    }

                    Element[] removes;
                    Element remElement = rootElement.getElement( getElementIdx() );
                    if( remElement != null )
                    {
                        removes = new Element[] {remElement};
                    }
                    else
                    {
                        removes = new Element[] {};
                    }

                    // elementIdx is incremented so the insert point lies between the two parts.
                    replaceElements( rootElement, elementIdx++, children, removes );
                }
                else
                {
                    // Offset at the child's start: the first character is moved one place right
                    // behind a new space, so "ab" at offset 5 becomes " ab", and the child is
                    // rebuilt to start after the space. A zero-length element at the index is
                    // removed together with the next one.
                    String firstChar = docContent.getString( insertOffset, 1 );
                    insertString( insertOffset + 1, " " + firstChar );
                    removeString( insertOffset, 1 );
                    BranchElement replaceRoot = rootElement;
                    int index = getElementIdx();
                    if( child instanceof AbstractDocument.LeafElement )
                    {
                    }
                    else
                    {
                        // corrupt case, we must find the leaf ...
                        child = ElementUtils.getLeafAt( rootElement, insertOffset + 1 );
                        replaceRoot = (BranchElement)child.getParentElement();
                        index = 0;
                    }
                    Element[] children = new Element[] {doc.createLeafElement( replaceRoot, child.getAttributes(),
                            insertOffset + 1, child.getEndOffset() )};
                    Element[] removes = new Element[] {replaceRoot.getElement( index )};
                    if( removes[0].getStartOffset() == removes[0].getEndOffset()
                            && replaceRoot.getElementCount() > index + 1 )
                    {
                        removes = new Element[] {removes[0], replaceRoot.getElement( index + 1 )};
                    }
                    replaceElements( replaceRoot, index, children, removes );
                }
                // pos follows the placeholder, so getOffset() - 1 is the placeholder's index.
                pos = docContent.createPosition( insertOffset + 1 );
            }
            else
            {
                // An empty root just gets "X" at the document start.
                insertString( 0, "X" );
                pos = docContent.createPosition( 1 );
            }
            if( getElementIdx() < 0 )
            {
                elementIdx = 0;
            }
        }

        /**
         * Closes this state's open elements one at a time up to its root, relying on removeTag to
         * move the insert point upward each time.
         */
        public void deactivate() throws BadLocationException
        {
            while( getParentElement() != rootElement )
            {
                removeTag( getParentName(), false );
            }
        }

        public Object getParentName()
        {
            // Above the stack limit the tree lags behind, so the last stacked name is returned.
            if( tagStack.size() <= maximumStackSize )
            {
                return getParentElement().getAttributes().getAttribute( StyleConstants.NameAttribute );
            }
            return tagStack.get( tagStack.size() - 1 ); // fallback is last element
        }

        public String getContentAndReset()
        {
            String content = this.content.toString();
            this.content.setLength( 0 );
            return content;
        }

        public int getOffset()
        {
            // Returns -1 after finalizeState has cleared pos.
            return pos != null ? pos.getOffset() - gapOffset : -1;
        }

        /**
         * Removes the placeholder just before pos and records the edit; a state that was never
         * activated inserted none.
         */
        public void finalizeState() throws BadLocationException
        {
            if( activated )
            {
                eventList.addEvent( doc.getContentImpl().remove( getOffset() - 1, 1 ) );
                pos = null;
            }
        }

        @Override
        public String toString()
        {
            // Names the state by its index in tableStack, or "root" when it is not there.
            int indexOf = tableStack.indexOf( this );
            return "[State #" + ( indexOf < 0 ? ( "root" ) : Integer.toString( indexOf ) )
                    + ", active: " + activated + "]";
        }

        private void setInTableStructure( boolean isInTableStructure )
        {
            this.isInTableStructure = isInTableStructure;
        }

        private boolean isInTableStructure()
        {
            return isInTableStructure;
        }

        private BranchElement getParentElement()
        {
            return parentElement;
        }

        private int getElementIdx()
        {
            return elementIdx;
        }

        private void setInsertPoint( int elementIdx, BranchElement parentElement )
        {
            this.elementIdx = elementIdx;
            this.parentElement = parentElement;
        }

        private void setInsertPointAtTheEndOf( BranchElement parentElement )
        {
            // Puts the insert point after the last child of the given element.
            setInsertPoint( parentElement.getElementCount(), parentElement );
        }
    }

    /**
     * Used when parse gets no event list; getEventFor returns null.
     */
    private static class DummyEventList extends EventList
    {
        @Override
        public ElementEditBuffer getEventFor( Element parent, int index, Element[] removes, Element[] adds )
        {
            return null;
        }
    }
    
    // list of allowed or forbidden parent tags; with autoCreate the first tag is created if missing
    private static class TagList extends ArrayList<HTML.Tag>
    {
        private final boolean autoCreate;

        /**
         * Keeps the tags in the given order; the first one is created when autoCreate is set.
         */
        public TagList( boolean autoCreate, HTML.Tag... tags )
        {
            this.autoCreate = autoCreate;
            for( HTML.Tag tag : tags )
            {
                add( tag );
            }
        }

        /**
         * Lists built this way never auto-create; they serve as forbidden-parent lists.
         */
        public TagList( HTML.Tag... tags )
        {
            this( false, tags );
        }

        public boolean isAutoCreate()
        {
            return autoCreate;
        }
    }

    // tags that are parts of a table
    public static final Set<HTML.Tag> TABLE_STRUCT_TAGS = new HashSet<HTML.Tag>()
    {
        {
            add( HTML.Tag.TR );
            add( HTML.Tag.TBODY );
            add( HTML.Tag.THEAD );
            add( HTML.Tag.TFOOT );
            add( HTML.Tag.COL );
            add( HTML.Tag.COLGROUP );
            add( HTML.Tag.TABLE );
        }
    };

    /**
     * Cells and captions: opening one ends table-structure mode, since content is allowed inside
     * them.
     */
    private static final Set<HTML.Tag> TABLE_CELL_TAGS = new HashSet<HTML.Tag>()
    {
        {
            add( HTML.Tag.CAPTION );
            add( HTML.Tag.TD );
            add( HTML.Tag.TH );
        }
    };

    /**
     * Offsets of the fragment start and end comments from the last parse, following edits made
     * since; null unless both were seen.
     */
    public int[] getContentOffsets()
    {
        if( startFragment != null && endFragment != null )
        {
            return new int[] {startFragment.getOffset(), endFragment.getOffset()};
        }
        return null;
    }

    private void replaceElements( AbstractDocument.BranchElement parent, int index, Element[] adds, Element[] removes )
    {
        // The event is requested while the elements to remove are still in place, then the
        // parent's children are replaced; removes may be null, meaning nothing is removed.
        eventList.getEventFor( parent, index, removes, adds );
        parent.replace( index, removes != null ? removes.length : 0, adds );
    }
}
