package com.inet.html.parser;

import com.inet.html.css.CSS;
import com.inet.html.css.Styles;
import com.inet.html.parser.converter.AttributeValue;
import com.inet.html.utils.Logger;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.SuppressFBWarnings;
import javax.swing.text.ChangedCharSetException;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;

/**
 * This class do the parsing of CSS files or the content of the &lt;style&gt; element. The matching beetween the parsed tag attributes and the local
 * {@link HTML#getAllAttributeKeys() attribute strings} is done at the call. {@link CSS.Attribute} ist created for both type of matches. A not matched
 * attribute get the type of {@link CSS.UnknownAttribute} like the values with 'box'.
 *
 * @see CSS
 */
public class CssParser
{

    private PushReader reader;

    private final URL baseURL;

    private final StringBuilder content = new StringBuilder();

    private final Styles styles;

    private final Object sourceID;

    private boolean ignoreUnknown = false;

    private Pattern importPattern = Pattern.compile( "@import[\\t\\s]+(?:url\\([\\t\\s]*\"?(.+?)\"?[\\t\\s]*\\)|\"(.+)\")[\\t\\s]*(.*?)[\\t\\s]*", Pattern.CASE_INSENSITIVE );

    private boolean avoidDuplicates;

    private boolean isInline = true;

    private boolean isInStyleElement = false;

    /**
     * -4242 means no timeout is set, so the connection keeps its own default. Any other negative
     * value prevents loading, and getStream returns an empty stream instead.
     */
    private int timeout = -4242;

    private String charset;

    /**
     * Create a new CssParser. Any data read from url is cached in Styles located in sc. Note that the HtmlDocument associated with HTMLEditorKid is
     * NOT used, only the one in sc is used.
     *
     * @param url the URL to load.
     * @param sc the reference to the storage of the CSS styles.
     * @param ignoreUnknown flag to ignore unknown CSS styles.
     * @param id the id of the CSS source
     * @throws IOException
     */
    public CssParser( URL url, Styles sc, boolean ignoreUnknown, Object id ) throws IOException
    {
        isInline = false;
        styles = sc;
        baseURL = url;
        sourceID = id;
        this.ignoreUnknown = ignoreUnknown;
    }

    /**
     * @param reader content of a CSS style element
     * @param sc the reference to the storage of the CSS styles
     * @param ignoreUnknown flag to ignore unknown CSS styles
     */
    public CssParser( PushReader reader, Styles sc, boolean ignoreUnknown )
    {
        this.reader = reader;
        styles = sc;
        baseURL = null;
        sourceID = null;
        this.ignoreUnknown = ignoreUnknown;
    }

    /**
     * @param url the URL to load.
     * @param id source ID
     * @param sc the reference to the storage of the CSS styles
     * @param originEncoding the encoding of the CSS file if present
     * @param ignoreUnknown flag to ignore unknown CSS styles
     * @throws IOException
     */
    public CssParser( URL url, Object id, Styles sc, String originEncoding, boolean ignoreUnknown ) throws IOException
    {
        charset = originEncoding;
        this.ignoreUnknown = ignoreUnknown;
        isInline = false;
        styles = sc;
        baseURL = url;
        sourceID = id;
    }

    /**
     * Parse a CSS form a inline style.
     *
     * @param content the content from a CSS file or style element
     * @param sc the reference to the storage of the CSS styles
     * @param baseURL the url of the source
     * @param ignoreUnknown flag to ignore unknown CSS styles
     * @param avoidDuplicates if true, use the old style if equals to a new attribute
     */
    public CssParser( String content, Styles sc, URL baseURL, boolean ignoreUnknown, boolean avoidDuplicates )
    {
        this( new PushReader( new StringReader( content ) ), sc, null, baseURL, ignoreUnknown, avoidDuplicates, false );
    }

    /**
     * @param reader content of a CSS style element or simple a CSS file
     * @param sc the reference to the storage of the CSS styles
     * @param sourceID source ID
     * @param baseURL the url of the source
     * @param ignoreUnknown flag to ignore unknown CSS styles
     * @param avoidDuplicates if true, use the old style if equals to a new attribute
     * @param isInStyleElement true, if this element was defined as style element
     */
    public CssParser( PushReader reader, Styles sc, Object sourceID, URL baseURL, boolean ignoreUnknown, boolean avoidDuplicates, boolean isInStyleElement )
    {
        this.reader = reader;
        styles = sc;
        this.baseURL = baseURL;
        this.sourceID = sourceID;
        this.ignoreUnknown = ignoreUnknown;
        this.avoidDuplicates = avoidDuplicates;
        this.isInStyleElement = isInStyleElement;
    }

    /**
     * Create the character reader from the URL. If a characterset is given, use this. If the UTF-8 character BOM was
     * found, then use it over the character reader.
     *
     * @param url the url
     * @param originEncoding the encoding of the CSS file if present
     * @return the reader
     * @throws IOException
     * @throws UnsupportedEncodingException
     */
    private PushReader getReader( URL url, String originEncoding ) throws IOException, UnsupportedEncodingException
    {
        // A reader passed in to a constructor, or one already opened, is reused. Only constructors
        // that take a URL open a stream here.
        if( reader != null )
        {
            return reader;
        }
        InputStream input = getStream( url );
        // a reset should be supported, because checkForUtf8Prefix() pushs back some additianal bytes. We ignore the rare case that the
        // implementatin does not support the reset method
        BufferedInputStream bufInput = new BufferedInputStream( input, 8192 );
        bufInput.mark( 8192 );
        InputStreamReader inputReader;
        try
        {
            // A null encoding falls back to the platform default charset. An unknown encoding name
            // is caught by the Throwable handler below.
            inputReader = originEncoding == null ? new InputStreamReader( bufInput ) : new InputStreamReader( bufInput, originEncoding );
        }
        catch( Throwable th )
        {
            inputReader = new InputStreamReader( input );
        }
        PushReader rd = new PushReader( inputReader );
        // if the encoding is not UTF-8, check for the BOM of UTF-8
        if( !"UTF8".equalsIgnoreCase( originEncoding ) )
        {
            try
            {
                // this check pushes some read bytes back.
                rd.checkForUtf8Prefix();
            }
            catch( ChangedCharSetException ex ) // that can happen for the ISO8859_1 encoding
            {
                // switch to UTF-8
                originEncoding = ex.getCharSetSpec();
                // The reader is rebuilt from the rewound byte stream with the charset the BOM
                // indicates, so the characters already decoded are read again correctly.
                bufInput.reset();
                rd = new PushReader( new InputStreamReader( bufInput, originEncoding ) );
            }
        }
        // The reader is cached so that a second parse, or a nested parser that shares it,
        // continues from the same position.
        reader = rd;
        return rd;
    }

    /**
     * Open the stream of the URL.
     *
     * @param url the URL, can be null
     * @return the stream, empty if there is no URL or the timeout is negative
     * @throws IOException
     */
    @SuppressFBWarnings(value="URLCONNECTION_SSRF_FD", justification="The CSS parser requires access to any location donated in the style-element. But the content will not be displayed but interpreted as CSS to be applied to the local DOM.")
    private InputStream getStream( URL url ) throws IOException
    {
        // A null URL or a negative timeout other than the sentinel gives an empty stream. Parsing
        // then sees end of input right away and adds no rules.
        if( url != null && ( timeout == -4242 || timeout >= 0 ) )
        {
            URLConnection connection = url.openConnection();
            if( timeout != -4242 )
            {
                connection.setConnectTimeout( timeout );
                connection.setReadTimeout( timeout );
            }
            return connection.getInputStream();
        }
        return new ByteArrayInputStream( new byte[] {} );
    }

    /**
     * Set the timeout for imports. If not defined the value -4242 is used, which keeps the default timeout of the connection. Any other negative
     * timeout prevents the loading.
     *
     * @param timeout the timeout in millisecounds
     */
    public void setConnectionTimtout( int timeout )
    {
        this.timeout = timeout;
    }

    /**
     * Parse the reader and add it to -Styles.
     *
     * @throws IOException
     */
    public void parse() throws IOException
    {
        parseWithID();
    }

    /**
     * Parse the reader and add it to -Styles. For inline styles the selector id is returned
     *
     * @return the parsed selector ID
     * @throws IOException
     */
    public Object parseWithID() throws IOException
    {
        // Registration decides whether this source has to be parsed at all. DONT_PARSE means the
        // styles are already known, so the input is consumed only to advance the reader and no
        // selectors are added.
        Object classID = styles.register( sourceID, isInline, sourceID != null );
        if( classID == Styles.DONT_PARSE )
        {
            // Parsing still runs so that a shared reader ends up after this block. Without it, an
            // inline style element's text would be left for the HTML parser.
            parseLoop( true );
            return styles.getClassName( sourceID );
        }
        boolean hasGeneratedStyle = parseLoop( false );
        if( hasGeneratedStyle )
        {
            classID = null;
            styles.unregister( classID );
        }
        styles.updateIndex();
        return classID;
    }

    /**
     * Run the parse loop, called by parse().
     *
     * @param skipSelectorAdd in no case add the selector to the Style class
     * @return the combined result of all added rules, true if no rule was added
     * @throws IOException
     */
    private boolean parseLoop( boolean skipSelectorAdd ) throws IOException
    {
        boolean allGenerated = true;
        boolean wasSlash = false;
        PushReader reader = getReader( baseURL, charset );
        try
        {
            // This is a small character state machine. Text collects in content until ';', '{' or
            // '}' decides what it was. A '/' is held back in wasSlash until the next character
            // shows whether a comment starts.
            for( ;; )
            {
                int ch = reader.read();
                switch( ch )
                {
                    case -1:
                        reader.close();
                        return allGenerated;
                    // A byte-order mark that survived decoding is dropped so that it does not
                    // become part of the first selector.
                    case 0xfeff: // Unicode ZERO WIDTH NO-BREAK SPACE character, used as byte-order mark
                        continue;
                    case '/':
                        if( !wasSlash )
                        {
                            wasSlash = true;
                            continue;
                        }
                        break;
                    case '-':
                        if( skipHTMLCommentEnd() )
                        {
                            // The second '-' and the '>' are consumed by skipHTMLCommentEnd. The
                            // first '-' is dropped here, so "-->" disappears entirely.
                            continue; // the CSS standards allow replace opening tag '<!--' by ' ' and closing tag '-->' by ' '
                        }
                        break;
                    case ';':
                        String contentString = content.toString().trim();
                        Matcher m = importPattern.matcher( contentString );
                        // The length check skips very short statements before the regex runs.
                        // "@import" alone is 7 characters, so any real import is longer than 10.
                        if( contentString.length() > 10 && m.matches() )
                        {
                            // we found an 'import'
                            String url = m.group( 1 ) != null ? m.group( 1 ) : m.group( 2 );
                            String media = m.groupCount() > 2 ? m.group( 3 ) : null;
                            // Only imports with no media list, or one that mentions screen, are
                            // loaded. A print-only import is dropped.
                            if( ( media == null || media.length() <= 0 || media.toLowerCase().contains( "screen" ) ) && url.length() > 0 )
                            {
                                // download additional style sheet
                                try
                                {
                                    // A relative import is resolved against this sheet's URL.
                                    // Without a base URL it must be absolute, or
                                    // MalformedURLException is thrown.
                                    URL importLink = baseURL != null ? new URL( baseURL, url ) : new URL( url );
                                    if( !skipSelectorAdd )
                                    {
                                        // we need the url as uri, so this is test if it is valid
                                        importLink.toURI();
                                        // The nested parser has no reader of its own, so it opens
                                        // the imported URL. It registers under the same source id
                                        // and inherits this parser's timeout.
                                        CssParser importParser = new CssParser( importLink, styles, ignoreUnknown, sourceID );
                                        importParser.setConnectionTimtout( this.timeout );
                                        importParser.parse();
                                    }
                                }
                                catch( MalformedURLException e )
                                {
                                    // A failed import is logged and skipped. The rest of the sheet
                                    // keeps parsing.
                                    Logger.warning( "Invalid CSS @import: " + url );
                                }
                                catch( IOException e )
                                {
                                    Logger.warning( "Unable to parse CSS @import: " + url );
                                    Logger.debug( e.getMessage() );
                                }
                                catch( URISyntaxException e )
                                {
                                    Logger.warning( "Invalid CSS @import: " + url );
                                }
                            }
                            // The import statement is consumed. Any other ';' outside a block
                            // stays in content as plain text.
                            content.setLength( 0 );
                            continue;
                        }
                        content.append( (char)ch );
                        continue;
                    case '<':
                        if( !skipHTMLCommentStart() )
                        {
                            // A '<' that does not open "<!--" ends this style element. The
                            // character is pushed back so the HTML parser sees the tag.
                            reader.push( '<' );// the style element is not closed(mailformed HTML document) or
                            // this is another style element that start inside this style element
                            return allGenerated;
                        }
                        continue;
                    case '{':
                        String selector = content.toString().trim();
                        // Line breaks are removed and runs of whitespace are collapsed, so for
                        // example "h1,\n  h2" becomes "h1, h2" before the selector is matched.
                        selector = selector.replace( "\n", "" ).replace( "\r", "" ).replaceAll( "\\s+", " " );
                        content.setLength( 0 );
                        // handle @screen @media...
                        if( selector.contains( "@" ) )
                        {
                            // parse recursive of @screen @media rules
                            selector = selector.toLowerCase();
                            boolean useSelector = selector.contains( "screen" ) || selector.contains( "all" );
                            // exclude elements with max-height or max-width
                            useSelector = useSelector && !selector.contains( "max-" );
                            CssParser subParser = new CssParser( reader, styles, new MediaSelector( selector, useSelector, sourceID ), baseURL, ignoreUnknown, avoidDuplicates, true );
                            subParser.parseWithID();
                            continue;
                        }
                        // parse standard rules
                        MutableAttributeSet attrs = new SimpleAttributeSet();
                        parseStyle( attrs );
                        // Values that carry a URL are given this sheet's base URL, so relative
                        // url(...) references resolve against the stylesheet rather than the
                        // document.
                        applyBaseURL( attrs );
                        if( !skipSelectorAdd )
                        {
                            // The result is true only while every added rule was generated. One
                            // rule that is not generated turns the combined result false.
                            allGenerated &= styles.addRule( selector, attrs, sourceID, avoidDuplicates );
                        }
                        continue;
                    case '}':
                        // Inside a media block, the '}' closes the block. Any leftover selector
                        // text without a body is still registered as a rule with no attributes.
                        if( sourceID instanceof MediaSelector )
                        {
                            // check for remaining data in the content
                            String remaining = content.toString().trim();
                            if( remaining.length() > 0 )
                            {
                                allGenerated &= styles.addRule( remaining, new SimpleAttributeSet(), sourceID, avoidDuplicates );
                            }
                            return allGenerated;
                        }
                        continue;
                }
                if( wasSlash )
                {
                    if( ch == '*' )
                    {
                        skipComment();
                    }
                    else
                    {
                        // no comment, so set the skipped '/'
                        content.append( '/' );
                        content.append( (char)ch );
                    }
                    wasSlash = false;
                    continue;
                }
                content.append( (char)ch );
            }
        }
        catch( SocketTimeoutException e )
        {
            // usually not possible for files
            return allGenerated;
        }
    }

    /**
     * Apply the baseURL to all URLResolverContainer
     *
     * @param attrs the attributes with thier values
     */
    private void applyBaseURL( MutableAttributeSet attrs )
    {
        if( attrs.getAttributeCount() > 0 )
        {
            Enumeration<?> names = attrs.getAttributeNames();
            while( names.hasMoreElements() )
            {
                Object attrib = attrs.getAttribute( names.nextElement() );
                if( attrib instanceof URLResolver.URLResolverContainer )
                {
                    ( (URLResolver.URLResolverContainer)attrib ).getResolver().setBase( baseURL );
                }
            }
        }
    }

    /**
     * Check if the content has a start style element with the starting HTML inline comment
     *
     * @return true, if the comment was found
     * @throws IOException
     */
    private boolean skipHTMLCommentStart() throws IOException
    {
        // Reads up to three characters. On a mismatch, the characters are pushed back in reverse
        // order so they are read again in their original order.
        int[] buffer = new int[2];
        int ch = reader.read();
        if( ch != '!' )
        {
            reader.push( (char)ch );
            return false;
        }
        buffer[0] = ch;
        ch = reader.read();
        if( ch != '-' )
        {
            reader.push( (char)ch );
            reader.push( (char)buffer[0] );
            return false;
        }
        buffer[1] = ch;
        ch = reader.read();
        if( ch != '-' )
        {
            reader.push( (char)ch );
            reader.push( (char)buffer[1] );
            reader.push( (char)buffer[0] );
            return false;
        }
        return true;
    }

    /**
     * Check if the content has a closing style element
     *
     * @return true, if there is a closing style element
     * @throws IOException
     */
    private boolean isClosingStyleTag() throws IOException
    {
        // check for "/style>" after the '<', the read characters are pushed back
        final String style = "/style>";
        // The characters that were read are collected so that all of them can be pushed back. A
        // caller that gets true therefore still finds "/style>" in the reader.
        StringBuilder b = new StringBuilder( 7 );
        int pos = 0;
        int ch = reader.read();
        b.append( (char)ch );
        boolean isStyleTag = false;
        while( style.charAt( pos ) == Character.toLowerCase( ch ) && pos < style.length() )
        {
            pos++;
            if( pos == style.length() ) // pos start with 0, so it is correct
            {
                isStyleTag = true;
                break;
            }
            ch = reader.read();
            b.append( (char)ch );
        }
        // push back
        pos = b.length() - 1;
        // Pushing back from the last character to the first restores the original reading order.
        do
        {
            reader.push( b.charAt( pos-- ) );
        }
        while( pos >= 0 );
        return isStyleTag;
    }

    /**
     * Check if the content has a ending HTML inline comment hint in the %lt;style> block inside an HTML file
     *
     * @return true, if the ending comment was found
     * @throws IOException
     */
    private boolean skipHTMLCommentEnd() throws IOException
    {
        // Called after one '-' has been read. It succeeds only on "->", completing "-->".
        // Otherwise the characters are pushed back.
        int ch = reader.read();
        if( ch != '-' )
        {
            reader.push( (char)ch );
            return false;
        }
        int buf = ch;
        ch = reader.read();
        if( ch != '>' )
        {
            reader.push( (char)ch );
            reader.push( (char)buf );
            return false;
        }
        return true;
    }

    /**
     * Skip a CSS comment.
     *
     * @throws IOException
     */
    private void skipComment() throws IOException
    {
        boolean wasAsterisk = false;
        for( ;; )
        {
            int ch = reader.read();
            switch( ch )
            {
                case -1:
                    return;
                case '*':
                    wasAsterisk = true;
                    continue;
                case '/':
                    if( wasAsterisk )
                    {
                        return;
                    }
                    break;
            }
            wasAsterisk = false;
        }
    }

    /**
     * Parse the block form '{' to '}'.
     *
     * @param attrs the set of attributes to add the attributes to.
     * @throws IOException
     */
    public void parseStyle( MutableAttributeSet attrs ) throws IOException
    {
        StringBuilder key = new StringBuilder();
        StringBuilder value = new StringBuilder();
        StringBuilder important = null;
        // The delimiter records which part is being read. ';' means the property name, ':' means
        // the value, and '!' means the priority after '!'.
        int delimter = ';';
        boolean parenthesize = false;
        boolean wasSlash = false;
        for( ;; )
        {
            int ch = reader.read();
            switch( ch )
            {
                // End of input counts as a closing brace, so an unterminated last declaration is
                // still added.
                case -1:
                case '}':
                    addStyleToSet( attrs, key, value, important );
                    applyBaseURL( attrs );
                    return;
                case '!':
                    important = new StringBuilder();
                    delimter = ch;
                    continue;
                // Inside parentheses, ':' and ';' belong to the value, for example in
                // url(data:image/png;base64,...).
                case '(':
                    parenthesize = true;
                    break;
                case ')':
                    parenthesize = false;
                    break;
                case '/':
                    if( !wasSlash )
                    {
                        wasSlash = true;
                        continue;
                    }
                    break;
                case ':':
                    if( !parenthesize )
                    {
                        delimter = ch;
                        continue;
                    }
                    break;
                case ';':
                    if( parenthesize )
                    {
                        break;
                    }
                    addStyleToSet( attrs, key, value, important );
                    important = null;
                    delimter = ch;
                    continue;
                // Only inside a style element does "</style>" end the block early. The '<' is
                // pushed back so the caller sees the closing tag.
                case '<':
                    if( isInStyleElement && isClosingStyleTag() )
                    {
                        addStyleToSet( attrs, key, value, important );
                        reader.push( '<' );// the style element is not closed(mailformed HTML document) or
                        // this is another style element that start inside this style element
                        return;
                    }
                    break;
            }
            if( wasSlash )
            {
                if( ch == '*' )
                {
                    skipComment();
                }
                else
                {
                    // no comment, so set the skipped '/'
                    if( delimter == ';' )
                    {
                        key.append( '/' );
                        key.append( (char)ch );
                    }
                    else
                    {
                        value.append( '/' );
                        value.append( (char)ch );
                    }
                }
                wasSlash = false;
                continue;
            }
            if( delimter == ';' )
            {
                key.append( (char)ch );
            }
            else if( delimter == '!' && important != null )
            {
                important.append( (char)ch );
            }
            else
            {
                value.append( (char)ch );
            }
        }
    }

    /**
     * Add the next attributes from the parser to the attributs.
     *
     * @param attrs the AttributeSet to add the values to
     * @param key the key string
     * @param value the value string
     * @param important "important"
     */
    public void addStyleToSet( MutableAttributeSet attrs, StringBuilder key, StringBuilder value, StringBuilder important )
    {
        // The declaration is important only when the text after '!' is exactly "important",
        // ignoring case and surrounding whitespace.
        boolean importantFlag = important != null && important.toString().trim().equalsIgnoreCase( "important" );
        addAttribute( attrs, key, value, importantFlag );
    }

    /**
     * Add extry to attrs. Attributes not known by CSS are only added as unknown attributes if they are not ignored.
     */
    private void addAttribute( MutableAttributeSet attrs, StringBuilder key, StringBuilder value, boolean important )
    {
        String keyStr = key.toString().trim().toLowerCase();
        String valueStr = value.toString().trim();
        // The builders are cleared here so the caller can reuse them for the next declaration.
        key.setLength( 0 );
        value.setLength( 0 );
        // An empty property name is dropped. This happens for ";;" or a trailing ';' before '}'.
        if( keyStr.length() == 0 )
        {
            return;
        }
        CSS.Attribute attr = CSS.getAttribute( keyStr );
        if( attr != null )
        {
            try
            {
                AttributeValue.addCssAtrributes( attrs, attr, valueStr, important );
            }
            catch( Exception e )
            {
                Logger.error( e );
                if( !ignoreUnknown )
                {
                    // just ignore the style and add a unknown attribute.
                    attrs.addAttribute( new CSS.UnknownAttribute( keyStr ), valueStr );
                }
            }
        }
        else if( !ignoreUnknown )
        {
            attrs.addAttribute( new CSS.UnknownAttribute( keyStr ), valueStr );
        }
    }

    /**
     * Container for the media query selector with the source id;
     */
    public static class MediaSelector
    {

        private String selector;

        private boolean useStyles;

        private Object sourceID;

        public MediaSelector( String selector, boolean useStyles, Object sourceID )
        {
            this.selector = selector;
            this.useStyles = useStyles;
            this.sourceID = sourceID;
        }

        /**
         * @return the sourceID
         */
        public Object getSourceID()
        {
            return sourceID;
        }

        /**
         * @return the see {@link #useStyles}
         */
        public boolean isUseStyles()
        {
            return useStyles;
        }

        @Override
        public String toString()
        {
            return selector;
        }

    }
}
