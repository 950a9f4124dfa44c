package com.inet.html.parser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;

import javax.swing.text.ChangedCharSetException;

/**
 * Reader for HTML sources that can push back characters and handles the symbols of HTML.
 */
public class PushReader extends BufferedReader {

    /**
     * Internal used marker for comments
     */
    public static final String TOKEN_COMMENT = "!--";


    private static final HashMap<String, Character> HTML_CHARS = new HashMap<String, Character>();
    static {
        // Characters for 7-bit ASCII - common entities
        putNamedChar("quot",34);
        putNamedChar("amp",38);
        putNamedChar("lt",60);
        putNamedChar("gt",62);

        // ISO 8859-1 characters
        putNamedChar("nbsp",160);
        putNamedChar("iexcl",161);
        putNamedChar("cent",162);
        putNamedChar("pound",163);
        putNamedChar("curren",164);
        putNamedChar("yen",165);
        putNamedChar("brvbar",166);
        putNamedChar("sect",167);
        putNamedChar("uml",168);
        putNamedChar("copy",169);
        putNamedChar("ordf",170);
        putNamedChar("laquo",171);
        putNamedChar("not",172);
        putNamedChar("shy",173);
        putNamedChar("reg",174);
        putNamedChar("macr",175);
        putNamedChar("deg",176);
        putNamedChar("plusmn",177);
        putNamedChar("sup2",178);
        putNamedChar("sup3",179);
        putNamedChar("acute",180);
        putNamedChar("micro",181);
        putNamedChar("para",182);
        putNamedChar("middot",183);
        putNamedChar("cedil",184);
        putNamedChar("sup1",185);
        putNamedChar("ordm",186);
        putNamedChar("raquo",187);
        putNamedChar("frac14",188);
        putNamedChar("frac12",189);
        putNamedChar("frac34",190);
        putNamedChar("iquest",191);

        // ISO 8859-1 characters sorted by binary encoding
        putNamedChar("Agrave",192);
        putNamedChar("Aacute",193);
        putNamedChar("Acirc",194);
        putNamedChar("Atilde",195);
        putNamedChar("Auml",196);
        putNamedChar("Aring",197);
        putNamedChar("AElig",198);
        putNamedChar("Ccedil",199);
        putNamedChar("Egrave",200);
        putNamedChar("Eacute",201);
        putNamedChar("Ecirc",202);
        putNamedChar("Euml",203);
        putNamedChar("Igrave",204);
        putNamedChar("Iacute",205);
        putNamedChar("Icirc",206);
        putNamedChar("Iuml",207);
        putNamedChar("ETH",208);
        putNamedChar("Ntilde",209);
        putNamedChar("Ograve",210);
        putNamedChar("Oacute",211);
        putNamedChar("Ocirc",212);
        putNamedChar("Otilde",213);
        putNamedChar("Ouml",214);
        putNamedChar("times",215);
        putNamedChar("Oslash",216);
        putNamedChar("Ugrave",217);
        putNamedChar("Uacute",218);
        putNamedChar("Ucirc",219);
        putNamedChar("Uuml",220);
        putNamedChar("Yacute",221);
        putNamedChar("THORN",222);
        putNamedChar("szlig",223);
        putNamedChar("agrave",224);
        putNamedChar("aacute",225);
        putNamedChar("acirc",226);
        putNamedChar("atilde",227);
        putNamedChar("auml",228);
        putNamedChar("aring",229);
        putNamedChar("aelig",230);
        putNamedChar("ccedil",231);
        putNamedChar("egrave",232);
        putNamedChar("eacute",233);
        putNamedChar("ecirc",234);
        putNamedChar("euml",235);
        putNamedChar("igrave",236);
        putNamedChar("iacute",237);
        putNamedChar("icirc",238);
        putNamedChar("iuml",239);
        putNamedChar("eth",240);
        putNamedChar("ntilde",241);
        putNamedChar("ograve",242);
        putNamedChar("oacute",243);
        putNamedChar("ocirc",244);
        putNamedChar("otilde",245);
        putNamedChar("ouml",246);
        putNamedChar("divide",247);
        putNamedChar("oslash",248);
        putNamedChar("ugrave",249);
        putNamedChar("uacute",250);
        putNamedChar("ucirc",251);
        putNamedChar("uuml",252);
        putNamedChar("yacute",253);
        putNamedChar("thorn",254);
        putNamedChar("yuml",255);

        // common special letters
        putNamedChar("OElig",338);
        putNamedChar("oelig",339);
        putNamedChar("Scaron",352);
        putNamedChar("scaron",353);
        putNamedChar("Yuml",376);

        // symbols and greek letters
        putNamedChar("fnof",402);
        putNamedChar("Alpha",913);
        putNamedChar("alpha",945);
        putNamedChar("Beta",914);
        putNamedChar("beta",946);
        putNamedChar("Gamma",915);
        putNamedChar("gamma",947);
        putNamedChar("Delta",916);
        putNamedChar("delta",948);
        putNamedChar("Epsilon",917);
        putNamedChar("epsilon",949);
        putNamedChar("Zeta",918);
        putNamedChar("zeta",950);
        putNamedChar("Eta",919);
        putNamedChar("eta",951);
        putNamedChar("Theta",920);
        putNamedChar("theta",952);
        putNamedChar("Iota",921);
        putNamedChar("iota",953);
        putNamedChar("Kappa",922);
        putNamedChar("kappa",954);
        putNamedChar("Lambda",923);
        putNamedChar("lambda",955);
        putNamedChar("Mu",924);
        putNamedChar("mu",956);
        putNamedChar("Nu",925);
        putNamedChar("nu",957);
        putNamedChar("Xi",926);
        putNamedChar("xi",958);
        putNamedChar("Omicron",927);
        putNamedChar("omicron",959);
        putNamedChar("Pi",928);
        putNamedChar("pi",960);
        putNamedChar("Rho",929);
        putNamedChar("rho",961);
        putNamedChar("Sigma",931);
        putNamedChar("sigmaf",962);
        putNamedChar("sigma",963);
        putNamedChar("Tau",932);
        putNamedChar("tau",964);
        putNamedChar("Upsilon",933);
        putNamedChar("upsilon",965);
        putNamedChar("Phi",934);
        putNamedChar("phi",966);
        putNamedChar("Chi",935);
        putNamedChar("chi",967);
        putNamedChar("Psi",936);
        putNamedChar("psi",968);
        putNamedChar("Omega",937);
        putNamedChar("omega",969);
        putNamedChar("thetasym",977);
        putNamedChar("upsih",978);
        putNamedChar("piv",982);

        // other symbols
        putNamedChar("forall",8704);
        putNamedChar("part",8706);
        putNamedChar("exist",8707);
        putNamedChar("empty",8709);
        putNamedChar("nabla",8711);
        putNamedChar("isin",8712);
        putNamedChar("notin",8713);
        putNamedChar("ni",8715);
        putNamedChar("prod",8719);
        putNamedChar("sum",8721);
        putNamedChar("minus",8722);
        putNamedChar("lowast",8727);
        putNamedChar("radic",8730);
        putNamedChar("prop",8733);
        putNamedChar("infin",8734);
        putNamedChar("ang",8736);
        putNamedChar("and",8869);
        putNamedChar("or",8870);
        putNamedChar("cap",8745);
        putNamedChar("cup",8746);
        putNamedChar("int",8747);
        putNamedChar("there4",8756);
        putNamedChar("sim",8764);
        putNamedChar("cong",8773);
        putNamedChar("asymp",8776);
        putNamedChar("ne",8800);
        putNamedChar("equiv",8801);
        putNamedChar("le",8804);
        putNamedChar("ge",8805);
        putNamedChar("sub",8834);
        putNamedChar("sup",8835);
        putNamedChar("nsub",8836);
        putNamedChar("sube",8838);
        putNamedChar("supe",8839);
        putNamedChar("oplus",8853);
        putNamedChar("otimes",8855);
        putNamedChar("perp",8869);
        putNamedChar("sdot",8901);
        putNamedChar("loz",9674);
        putNamedChar("lceil",8968);
        putNamedChar("rceil",8969);
        putNamedChar("lfloor",8970);
        putNamedChar("rfloor",8971);
        putNamedChar("lang",9001);
        putNamedChar("rang",9002);
        putNamedChar("larr",8592);
        putNamedChar("uarr",8593);
        putNamedChar("rarr",8594);
        putNamedChar("darr",8595);
        putNamedChar("harr",8596);
        putNamedChar("crarr",8629);
        putNamedChar("lArr",8656);
        putNamedChar("uArr",8657);
        putNamedChar("rArr",8658);
        putNamedChar("dArr",8659);
        putNamedChar("hArr",8660);

        // HTML4 standard
        putNamedChar("bull",8226);
        putNamedChar("hellip",8230);
        putNamedChar("prime",8242);
        putNamedChar("oline",8254);
        putNamedChar("frasl",8260);
        putNamedChar("weierp",8472);
        putNamedChar("image",8465);
        putNamedChar("real",8476);
        putNamedChar("trade",8482);
        putNamedChar("euro",8364);
        putNamedChar("alefsym",8501);
        putNamedChar("spades",9824);
        putNamedChar("clubs",9827);
        putNamedChar("hearts",9829);
        putNamedChar("diams",9830);
        putNamedChar("ensp",8194);
        putNamedChar("emsp",8195);
        putNamedChar("thinsp",8201);
        putNamedChar("zwnj",8204);
        putNamedChar("zwj",8205);
        putNamedChar("lrm",8206);
        putNamedChar("rlm",8207);
        putNamedChar("ndash",8211);
        putNamedChar("mdash",8212);
        putNamedChar("lsquo",8216);
        putNamedChar("rsquo",8217);
        putNamedChar("sbquo",8218);
        putNamedChar("ldquo",8220);
        putNamedChar("rdquo",8221);
        putNamedChar("bdquo",8222);
        putNamedChar("dagger",8224);
        putNamedChar("Dagger",8225);
        putNamedChar("permil",8240);
        putNamedChar("lsaquo",8249);
        putNamedChar("rsaquo",8250);
        putNamedChar("circ",710);
        putNamedChar("tilde",732);
    }

    /**
     * Create a new reader.
     * 
     * @param in the source reader
     */
    public PushReader( Reader in ) {
        super( in );
    }

    private static void putNamedChar( String name, int chr ) {
        HTML_CHARS.put(name, new Character( (char)chr));
    }

    /**
     * Pushed-back characters; the last one appended is read first. To restore a sequence, push it
     * in reverse order.
     */
    private StringBuilder stack = new StringBuilder();

    /**
     * Characters read while a transaction is active, in reading order.
     */
    private StringBuilder rollback = new StringBuilder();

    private boolean transactionActive = false;

    private boolean isShutdown = false;

    /**
     * {@inheritDoc}
     */
    public int read() throws IOException {
        // After shutDown this always returns -1, even if pushed-back characters remain.
        if( isShutdown ) {
            return -1;
        }
        int result;
        if( stack.length() > 0 ) {
            result = stack.charAt( stack.length()-1 );
            stack.setLength( stack.length() - 1 );
        } else {
            result = super.read();
        }
        // End of input is never recorded, so a rollback never replays -1.
        if( transactionActive && result != -1 ) {
            rollback.append( (char)result );
        }
        return result;

    }

    /**
     * Push a character back to the input stream.
     * 
     * @param ch the character to push back
     */
    public void push( char ch ) {
        stack.append( ch );
        // This assumes the pushed character is the one just read. Dropping it from the rollback
        // keeps it from being recorded twice when it is read again.
        if( transactionActive ) {
            if( rollback.length() > 0 ) {
                rollback.setLength( rollback.length() - 1 );
            }
        }
    }

    /**
     * Read a quoted character like &copy; or &#169; or &#xA9;.
     *
     * @return a character or '&' if the string was broken
     */
    public char readQuotedChar() {
        StringBuilder buf = new StringBuilder();
        StringBuilder bufOrig = new StringBuilder();
        int type = 0; //0=named entity, 1=UNICODE, 2=HEX
        try {
            int c;
            OUTER: while( true ) {
                c = read();
                if( c != -1 ) {
                    bufOrig.append( (char)c );
                }
                switch( c ) {
                    // '#' switches to decimal only as the first character. A lowercase 'x'
                    // switches to hex only right after '#'. An uppercase 'X' is collected as a
                    // digit and makes parsing fail, which returns '&'.
                    case '#':
                        if( type == 0 && buf.length() == 0 ) {
                            type = 1;
                            continue OUTER;
                        }
                        break;
                    case 'x':
                        if( type == 1 && buf.length() == 0 ) {
                            type = 2;
                            continue OUTER;
                        }
                        break;
                    // Only ';' or end of input end the scan; spaces and other characters are
                    // collected into the name. At end of input, a complete name such as "&amp"
                    // still decodes.
                    case -1:
                    case ';':
                        String s = buf.toString();
                        switch( type ) {
                            case 0: // named character
                                // Names are case sensitive, so "&Auml;" and "&auml;" give
                                // different characters.
                                Character charObj = HTML_CHARS.get( s );
                                if( charObj != null ) {
                                    return charObj;
                                }
                                break;
                            case 1: // UNICODE character
                                // Decimal values above 0xFFFF are split into a surrogate pair. The
                                // high half is returned and the low half is pushed so the next
                                // read yields it. For example, &#128512; gives 0x1F600 - 0x10000 =
                                // 0xF600, high 0xD800|0x3D = 0xD83D, low 0xDC00|0x200 = 0xDE00.
                                int value = Integer.parseInt( s );
                                if( value > 0xFFFF ) {
                                    value-=0x10000;
                                    push( (char)(0xDC00 | (value&0x3FF)) );
                                    return (char)(0xD800 | (value>>10));
                                } else {
                                    return (char)value;
                                }
                            case 2: // Hex characters
                                return (char)Integer.parseInt( s, 16 );
                        }
                        break OUTER;
                }
                buf.append( (char)c );
            }
        } catch( Throwable th ) {
        }
        // could not make the character so send it back
        if( transactionActive && rollback.length() >= bufOrig.length() ) {
            rollback.setLength( rollback.length()-bufOrig.length() );
        }
        // Reversed because the stack is last in, first out. The next read then returns the first
        // character after '&'. For "&foo;" this returns '&' and the next reads give "foo;".
        stack.append( bufOrig.reverse() );
        return '&';
    }

    /**
     * Check if the data starts with the UTF-8 or UTF16 prefix. If prefix is exists do an change with Restart Exception.
     * 
     * @throws ChangedCharSetException Restart Exception with the new decoding. In this case no other read allowed.
     * @throws IOException if something other is wrong
     */
    public void checkForUtf8Prefix() throws IOException, ChangedCharSetException {
        // These checks compare char values, so they detect a byte order mark only if the source
        // Reader maps each byte to a char of the same value.
        int first = read();
        switch( first ) {
            case 0xEF: // UTF-8 byte order mark
                int second = read();
                if( second == 0xBB ) {
                    int third = read();
                    if( third == 0xBF ) {
                        // The true flag marks the string as a charset name rather than a content
                        // type.
                        throw new ChangedCharSetException( "UTF-8", true );
                    }
                    // Pushes go in reverse order of reading, so the stream resumes with first,
                    // second, third.
                    push( (char)third );
                }
                push( (char)second );
                break;
            case 0xFE: // UTF-16BE byte order mark
                second = read();
                if( second == 0xFF ) {
                    throw new ChangedCharSetException( "UTF-16BE", true );
                }
                push( (char)second );
                break;
            case 0xFF: // UTF-16LE byte order mark
                second = read();
                if( second == 0xFE ) {
                    throw new ChangedCharSetException( "UTF-16LE", true );
                }
                push( (char)second );
                break;
        }
        // End of input is not pushed back, so the next read reaches it again from the underlying
        // reader.
        if( first != -1 ) {
            push( (char)first );
        }
    }

    /**
     * Starts a transaction. All characters from this point are added to an rollback buffer that can be reverted by
     * #rollBack().
     */
    public void startTransaction() {
        transactionActive = true;
        // Starting again discards whatever an open transaction has recorded; transactions do not
        // nest.
        if( rollback.length() > 0 ) {
            rollback.setLength( 0 );
        }
    }

    /**
     * Rolls back all read charaters since startTransaction
     * 
     * @see PushReader#startTransaction()
     */
    public void rollBack() {
        if( transactionActive ) {
            // Reversed for the last-in-first-out stack. Characters pushed back during the
            // transaction were already removed from the rollback, so nothing is replayed twice.
            stack.append( rollback.reverse() );
        }
        commit();
    }

    /**
     * Commit the changes and close the transaction buffer
     */
    public void commit() {
        rollback.setLength( 0 );
        transactionActive = false;
    }

    /**
     * Shut down the reading method and close the reading source.
     * 
     * @throws IOException if closing fails
     */
    public void shutDown() throws IOException {
        isShutdown = true;
        close();
    }

    /**
     * Read a key from the input stream until whitespace, equals, slash or '>' are found or the input closes. If the key is
     * an comment then it returns the value {@link #TOKEN_COMMENT}. Entries after an '<' are not allowed and breaks the
     * reading.
     * 
     * @return the key whitout any spaces
     * @throws IOException if some error happens
     */
    public String readKey() throws IOException {
        StringBuilder builder = new StringBuilder();
        boolean isComment = false;
        boolean hasOpenBracket = false;
        boolean hasCloseBracket = false;
        while( true ) {
            int ch = read();
            switch( ch ) {
                case -1: // nothing
                    return null;
                case '<': // new tag in a key? -> break
                    // A '<' stops the key and returns null after putting the key and '<' back on
                    // the stack. Inside "!--" or a "![" bracket it falls through and ends the key
                    // like '>'.
                    if( !hasOpenBracket && (builder.length() < 3 || !builder.substring( 0, 3 ).equals( TOKEN_COMMENT )) ) {
                        push( '<' );
                        for( int i = builder.length() - 1; i >= 0; i-- ) {
                            push( builder.charAt( i ) );
                        }
                        return null;
                    }
                    // inside a comment or bracket the '<' ends the key like '>'
                case '>': // finished
                case '=':
                case '/':
                    // The terminator is pushed back so the caller can see which character ended
                    // the key.
                    push( (char)ch );
                    return builder.toString();
                case '!': // possible comment
                    if( builder.length() == 0 ) {
                        isComment = true;
                    }
                    builder.append( (char)ch );
                    continue;
                case '-':
                    // "!-" is in the builder, so this '-' completes "!--". The rest of the comment
                    // stays in the stream.
                    if( isComment && builder.length() == 2 && builder.charAt( 1 ) == '-' ) {
                        return TOKEN_COMMENT; // is a comment
                    }
                    break;
                case '[':
                    if( builder.length() == 1 ) {
                        hasOpenBracket = true;
                    }
                    builder.append( (char)ch );
                    continue;
                case ']':
                    if( isComment && hasOpenBracket ) {
                        hasCloseBracket = true;
                    }
                    builder.append( (char)ch );
                    continue;
            }
            if( Character.isWhitespace( ch ) ) {
                // Leading whitespace is skipped.
                if( builder.length() > 0 ) {
                    // Inside an unclosed "![" bracket, whitespace belongs to the key. For example,
                    // "![if IE]" is read as one key.
                    if( isComment && hasOpenBracket && !hasCloseBracket ) {
                        builder.append( (char)ch );
                        continue;
                    }
                    push( (char)ch );
                    return builder.toString();
                }
            } else {
                builder.append( (char)ch );
            }
        }
    }

    /**
     * Reads a value from a string with HTML escapes and quotes skipped.
     * 
     * @return a value
     * @throws IOException if somme error happens
     */
    public String readValue() throws IOException {
        StringBuilder builder = new StringBuilder();
        // A space here means the value is unquoted.
        int quote = ' ';

        while( true ) {
            int ch = read();
            switch( ch ) {
                case -1: // nothing
                    return builder.toString();
                case '\"':
                case '\'':
                    if( quote == ch ) {
                        return builder.toString();
                    }
                    // A quote character opens quoting even in the middle of an unquoted value, and
                    // the quote itself is not kept. The other quote character inside a quoted
                    // value is kept.
                    if( quote == ' ' ) {
                        quote = ch;
                    } else {
                        builder.append( (char)ch );
                    }
                    continue;
                case '&':
                    builder.append( readQuotedChar() );
                    continue;
                case '>':
                    // An unquoted '>' ends the value and is pushed back so the tag reader sees it.
                    // Inside quotes it is kept.
                    if( quote == ' ' ) {
                        push( '>' );
                        return builder.toString();
                    }
                    builder.append( (char)ch );
                    continue;
            }
            // Unquoted whitespace ends a non-empty value and is consumed. Leading whitespace is
            // skipped.
            if( quote == ' ' && Character.isWhitespace( ch ) ) {
                if( builder.length() > 0 ) {
                    return builder.toString();
                }
            } else {
                builder.append( (char)ch );
            }
        }
    }

    /**
     * Skip the complete value of an SCript element.
     * 
     * @throws IOException if some error happens
     */
    public void skipScript() throws IOException {
        // quote holds the open quote character or 0. comment is 0 for none, 1 for a line comment
        // and 2 for a block comment.
        int quote = 0;
        int comment = 0;
        while( true ) {
            int ch = read();
            switch( ch ) {
                case '<':
                    // "</" ends the script outside strings and block comments. Both characters are
                    // pushed back so the caller reads the end tag.
                    if( quote == 0 && comment < 2 ) {
                        char ch2 = (char)read();
                        if( ch2 == '/' ) {
                            push( ch2 );
                            push( '<' );
                            return;
                        }
                    }
                    continue;
                case '\"':
                case '\'':
                    // Quote characters inside comments do not open or close strings.
                    if( comment == 0 ) {
                        if( quote == ch ) {
                            quote = 0;
                        } else if( quote == 0 ) {
                            quote = ch;
                        }
                    }
                    continue;
                case '/':
                    if( quote == 0 ) {
                        char ch2 = (char)read();
                        if( ch2 == '/' ) {
                            comment = 1;
                        } else if( ch2 == '*' ) {
                            comment = 2;
                        }
                    }
                    continue;
                case '\n':
                    if( comment == 1 ) {
                        comment = 0;
                    }
                    continue;
                case '*':
                    if( comment == 2 ) {
                        char ch2 = (char)read();
                        if( ch2 == '/' ) {
                            comment = 0;
                        } else if( ch2 == '*' ) {
                            push( ch2 );
                        }
                    }
                    continue;
                case '\\':
                    // Inside a string, the character after a backslash is skipped so an escaped
                    // quote does not close the string.
                    if( quote != 0 ) {
                        read();
                    }
                    continue;
                case -1: // nothing
                    return;
                default:
                    continue;
            }
        }
    }

    /**
     * Skip a tag_end ('>'). Use for invalid HTML tags.
     * 
     * @return true if the end of the tag was found, false if the end is missing
     * @throws IOException io error
     */
    public boolean skipTag() throws IOException {
        while( true ) {
            int ch = read();
            switch( ch ) {
                // The '<' is consumed, not pushed back.
                case '<':
                    return false;
                case -1:
                case '>':
                    return true;
            }
        }
    }

    /**
     * Skip a comment.
     * 
     * @return the read comment
     * @throws IOException io error
     */
    public String skipComment() throws IOException {
        // level counts consecutive '-' characters. A '>' after two or more of them ends the
        // comment, so "--->" also ends it.
        int level = 0;
        StringBuilder buffer = new StringBuilder();
        while( true ) {
            int ch = read();
            buffer.append( (char)ch );
            switch( ch ) {
                case -1: // end of input
                    return buffer.toString();
                case '-':
                    level++;
                    break;
                case '>':
                    if( level >= 2 ) {
                        return buffer.toString();
                    }
                // A '>' after fewer than two dashes falls through here and resets the count.
                default:
                    level = 0;
            }
        }
    }
}
