package com.inet.html.utils;

import java.io.IOException;
import java.util.Arrays;

/**
 * Base64 encoding and decoding, as used in <code>data:</code> URLs.
 */
public class Base64 {

    /**
     * Decode Base64 data. Line breaks and other characters outside the Base64 alphabet are skipped.
     *
     * @param data the Base64 encoded data
     * @return the decoded bytes
     * @throws IOException if the data is no valid Base64, for example with wrong padding
     */
    public static byte[] decode( String data ) throws IOException {
        try {
            // The MIME decoder skips characters outside the alphabet but still rejects bad padding
            // with an IllegalArgumentException.
            return java.util.Base64.getMimeDecoder().decode( data );
        } catch( IllegalArgumentException e ) {
            throw new IOException( "Invalid Base64 data: " + e.getMessage(), e );
        }
    }

    /**
     * Encode bytes as Base64 in one line, without line breaks.
     *
     * @param source the bytes
     * @param off the offset of the first byte to encode
     * @param len the count of bytes to encode
     * @param options encoding options; no option is defined, pass 0
     * @return the Base64 string
     */
    public static String encodeBytes( byte[] source, int off, int len, int options ) {
        // Encodes a copy of the range, and the options argument is not read. Bytes 4D 61 encode as
        // "TWE=".
        return java.util.Base64.getEncoder().encodeToString( Arrays.copyOfRange( source, off, off + len ) );
    }
}
