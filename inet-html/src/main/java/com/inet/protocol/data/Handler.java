package com.inet.protocol.data;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * Handle eather base64 encoded data or plain text encoded as "data:". See <a href=
 * "http://www.ietf.org/rfc/rfc2397.txt">http://www.ietf.org/rfc/rfc2397.txt</a>.
 */
public class Handler extends URLStreamHandler
{

  /**
   * A new connection is made per URL; decoding is deferred until connect or a header read.
   */
  @Override
  protected URLConnection openConnection( URL u ) throws IOException
  {
    return new DataURLConnection( u );
  }
}
