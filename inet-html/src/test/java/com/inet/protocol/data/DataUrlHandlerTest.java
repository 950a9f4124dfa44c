/*
 * Tests the data: URL handler by building URLs bound to a Handler, opening connections and
 * checking the reported content type and the bytes read. Well-formed URLs cover base64, plain and
 * percent-escaped bodies, while malformed ones must fail only when the stream is read.
 */
package com.inet.protocol.data;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * <code>data:</code> URLs, opened through {@link Handler} as the image cache and the URL resolver parse them.
 */
public class DataUrlHandlerTest {

    private static URLConnection open( String spec ) throws IOException {
        // The handler passed here is used instead of any handler registered for the protocol, and
        // the null context means the spec must be absolute.
        return new URL( null, spec, new Handler() ).openConnection();
    }

    private static byte[] read( URLConnection connection ) throws IOException {
        // The stream is closed even when decoding fails part way, so the failing cases leave
        // nothing open.
        try( InputStream in = connection.getInputStream() ) {
            return in.readAllBytes();
        }
    }

    @Test
    public void decodesBase64AndPlainBodies() throws IOException {
        // The expected bytes come from the JDK decoder, so the handler's base64 decoding is
        // compared against a reference decoder.
        byte[] gif = java.util.Base64.getDecoder().decode( "R0lGODlhAQABAIAAAP///wAAACwAAAAAAQABAAACAkQBADs=" );
        URLConnection connection = open( "data:image/gif;base64,R0lGODlhAQABAIAAAP///wAAACwAAAAAAQABAAACAkQBADs=" );
        assertEquals( "image/gif", connection.getContentType() );
        assertArrayEquals( gif, read( connection ) );

        // parameters before ";base64" (RFC 2397)
        connection = open( "data:text/plain;charset=US-ASCII;base64,SGVsbG8=" );
        assertEquals( "Hello", new String( read( connection ), StandardCharsets.US_ASCII ) );
        // The charset parameter stays in the content type while the ";base64" marker is dropped.
        assertEquals( "text/plain;charset=US-ASCII", connection.getContentType() );

        // without base64 the body is taken as it is; without a media type it is text/plain
        connection = open( "data:,Hello World" );
        assertEquals( "text/plain", connection.getContentType() );
        // ISO-8859-1 maps each byte to one char, so this string comparison is a byte-for-byte
        // comparison.
        assertEquals( "Hello World", new String( read( connection ), StandardCharsets.ISO_8859_1 ) );
        connection = open( "data:text/html,<b>\u00e4</b>" );
        assertEquals( "text/html", connection.getContentType() );
        // The non-ASCII character must come out as its single ISO-8859-1 byte, not a multi-byte
        // UTF-8 sequence.
        assertArrayEquals( "<b>\u00e4</b>".getBytes( StandardCharsets.ISO_8859_1 ), read( connection ) );
        // percent-escapes stand for their octets (RFC 2397)
        connection = open( "data:,Hello%20World%21" );
        assertEquals( "Hello World!", new String( read( connection ), StandardCharsets.ISO_8859_1 ) );
    }

    @Test
    public void malformedUrlFailsOnRead() throws IOException {
        URLConnection noComma = open( "data:image/png;base64" );
        // the header lookup swallows the error
        assertNull( noComma.getContentType() );
        // Opening the connection succeeds, and the error only appears once getInputStream parses
        // the spec.
        IOException ex = assertThrows( IOException.class, () -> read( noComma ) );
        assertTrue( ex.getMessage().contains( "Missing a comma" ), ex.getMessage() );

        URLConnection badBase64 = open( "data:image/png;base64,QQ=" );
        // "QQ=" is three characters, not a multiple of four, so base64 decoding must reject it.
        assertThrows( IOException.class, () -> read( badBase64 ) );
    }
}
