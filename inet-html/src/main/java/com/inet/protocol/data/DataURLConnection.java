/*
 * Serves the contents of a "data:" URL as a byte stream. connect splits the URL's file part at the
 * first comma into a media type and a body, then decodes the body as base64 when the type ends in
 * ";base64" and percent-decodes it otherwise. getInputStream and getHeaderField both call connect
 * first, and the connected flag makes the parsing run once, so the stream and content type are
 * ready whichever is asked for first.
 */
package com.inet.protocol.data;

import com.inet.html.utils.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class DataURLConnection extends URLConnection
{

  private InputStream input;

  private String contentType;

  protected DataURLConnection( URL url )
  {
    super( url );
  }

  /** {@inheritDoc} */
  @Override
  public void connect() throws IOException
  {
    if( connected )
    {
      return;
    }
    String data = url.getFile();
    int idx = data.indexOf( ',' );
    if( idx < 0 )
    {
      throw new IOException( "Wrong URL format. Missing a comma in '" + url
                             + "'\nsee at http://www.ietf.org/rfc/rfc2397.txt for details." );
    }
    // A comma at the start means no type was given, so text/plain is assumed; "data:,A%20B" yields
    // type text/plain and the bytes "A B".
    contentType = idx == 0 ? "text/plain" : data.substring( 0, idx );
    data = data.substring( idx + 1 );
    // The text after the last semicolon tells the encoding, so "text/plain;charset=x;base64"
    // decodes the body and keeps the parameters in the type.
    idx = contentType.lastIndexOf( ';' );
    if( idx >= 0 )
    {
      String encoding = contentType.substring( idx + 1 );
      if( "base64".equalsIgnoreCase( encoding ) )
      {
        byte[] decodedData = Base64.decode( data );
        input = new ByteArrayInputStream( decodedData );
        contentType = contentType.substring( 0, idx );
        connected = true;
        return;
      }
    }
    // ISO-8859-1 turns each character below 256 into one byte, so the text reaches percentDecode
    // byte for byte.
    input = new ByteArrayInputStream( percentDecode( data.getBytes( "ISO-8859-1" ) ) );
    connected = true;
  }

  /**
   * Replaces each %XX escape with the octet it stands for; other bytes are kept as they are.
   */
  private static byte[] percentDecode( byte[] bytes )
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream( bytes.length );
    for( int i = 0; i < bytes.length; i++ )
    {
      int b = bytes[i];
      // Two bytes must follow the percent sign; a trailing "%4" is copied literally, while "%41"
      // gives hi 4 and lo 1, written as 0x41.
      if( b == '%' && i + 2 < bytes.length )
      {
        int hi = Character.digit( bytes[i + 1], 16 );
        int lo = Character.digit( bytes[i + 2], 16 );
        if( hi >= 0 && lo >= 0 )
        {
          out.write( (hi << 4) | lo );
          i += 2;
          continue;
        }
      }
      out.write( b );
    }
    return out.toByteArray();
  }

  /** {@inheritDoc} */
  @Override
  public InputStream getInputStream() throws IOException
  {
    connect();
    return input;
  }

  /** {@inheritDoc} */
  @Override
  public String getHeaderField( String name )
  {
    // A malformed URL throws before the type is set, so the content type then comes back null
    // instead of an exception.
    try
    {
      connect();
    }
    catch( IOException e )
    {
      // ignore
    }
    if( "content-type".equalsIgnoreCase( name ) )
    {
      return contentType;
    }
    return super.getHeaderField( name );
  }
}
