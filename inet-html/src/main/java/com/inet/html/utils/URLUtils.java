package com.inet.html.utils;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Helper methods to encode URLs.
 */
public class URLUtils {

    /**
     * The ASCII characters besides letters and digits that may stand in a URL as they are.
     */
    private static final String ALLOWED = "-._~:/?#[]@!$&'()*+,;=";

    /**
     * Upper-case digits come first, so indexes 0..15 give the upper-case hex used for output. The
     * lower-case letters are only there so that isAllowed accepts escapes like %3a.
     */
    private static final String HEX = "0123456789ABCDEFabcdef";

    /**
     * Percent-encode all characters that may not stand in a URL, like spaces and non-ASCII characters (as UTF-8).
     * Reserved characters and existing escapes (a '%' followed by two hex digits) are kept, so encoding twice gives
     * the same result as encoding once.
     *
     * @param url the URL as string, can be null
     * @return the encoded URL, or null for null
     */
    public static String safeEncode( String url ) {
        if( url == null ) {
            return null;
        }
        return encode( url, StandardCharsets.UTF_8, true );
    }

    /**
     * Percent-encode all characters that may not stand in a URL, see {@link #safeEncode(String)}.
     *
     * @param url the URL, can be null
     * @return the encoded URL; the given URL if nothing needs encoding or the encoded form is no valid URL; null for
     *         null
     */
    public static URL safeEncode( URL url ) {
        if( url == null ) {
            return null;
        }
        String original = url.toString();
        String encoded = safeEncode( original );
        if( encoded.equals( original ) ) {
            return url;
        }
        try {
            return new URL( encoded );
        } catch( MalformedURLException e ) {
            return url;
        }
    }

    /**
     * Percent-encode the non-ASCII characters of the string with the bytes of the given charset. ASCII characters
     * are kept.
     *
     * @param str the string, for example an URL with non-ASCII characters
     * @param charset the name of the charset for the non-ASCII characters, for example "UTF-8"
     * @return the encoded string
     * @throws UnsupportedEncodingException if the charset is not supported
     */
    public static String transcode( String str, String charset ) throws UnsupportedEncodingException {
        // Checked first so that an unknown charset gives the declared checked exception rather
        // than an unchecked one from Charset.forName.
        if( !Charset.isSupported( charset ) ) {
            throw new UnsupportedEncodingException( charset );
        }
        // Unlike safeEncode, a null str is not handled and fails in encode.
        return encode( str, Charset.forName( charset ), false );
    }

    /**
     * Percent-encode the non-ASCII characters and, if requested, the ASCII characters that may not stand in a URL.
     *
     * @param str the string
     * @param charset the charset for the bytes of the non-ASCII characters
     * @param encodeAscii true to encode also the ASCII characters that may not stand in a URL
     * @return the encoded string
     */
    private static String encode( String str, Charset charset, boolean encodeAscii ) {
        // Sized for the case with no escapes; each escaped byte adds two characters and the
        // builder grows as needed.
        StringBuilder builder = new StringBuilder( str.length() );
        for( int i = 0; i < str.length(); ) {
            int codePoint = str.codePointAt( i );
            // A supplementary character takes two chars, so the whole surrogate pair is encoded at
            // once. A lone surrogate is encoded by itself, and getBytes puts the charset's
            // replacement bytes in its place.
            int next = i + Character.charCount( codePoint );
            // With encodeAscii false, as in transcode, every ASCII character is kept, even a space
            // or a '%'. Only code points from 128 up are encoded.
            if( codePoint < 128 && (!encodeAscii || isAllowed( str, i )) ) {
                builder.append( (char)codePoint );
            } else {
                for( byte b : str.substring( i, next ).getBytes( charset ) ) {
                    // b is a signed byte, so the shift result is masked to keep the high nibble in
                    // 0..15. For example, 'é' is the UTF-8 bytes 0xC3 0xA9 (-61 and -87) and
                    // becomes %C3%A9.
                    builder.append( '%' ).append( HEX.charAt( (b >> 4) & 0xF ) ).append( HEX.charAt( b & 0xF ) );
                }
            }
            i = next;
        }
        return builder.toString();
    }

    /**
     * Check if the ASCII character at the index may stand in a URL as it is.
     *
     * @param str the string
     * @param index the index of the character
     * @return true for letters, digits, reserved characters and a '%' that starts an escape
     */
    private static boolean isAllowed( String str, int index ) {
        char c = str.charAt( index );
        if( c == '%' ) {
            // A '%' needs two more characters after it. "%4" at the end or "%zz" fails this test,
            // and that '%' is then encoded itself as %25.
            return index + 2 < str.length() && HEX.indexOf( str.charAt( index + 1 ) ) >= 0 && HEX.indexOf( str.charAt( index + 2 ) ) >= 0;
        }
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || ALLOWED.indexOf( c ) >= 0;
    }
}
