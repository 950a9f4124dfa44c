package com.inet.html.parser.converter;

import com.inet.html.InetHtmlDocument;
import com.inet.html.parser.URLResolver;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * A simple URL
 */
public class UrlValue extends HtmlAttribute
    implements URLResolver.URLResolverContainer
{

  /**
   * Singelton parser object.
   */
  static final UrlValue PARSER = new UrlValue();

  /**
   * Null only for the parser instance built by the private constructor.
   */
  private URLResolver value;

  /**
   * Private constructor for parser usages only
   */
  private UrlValue()
  {
  }

  /**
   * Create a new value
   * 
   * @param value an url string
   */
  public UrlValue( String value )
  {
    setString( value );
    this.value = new URLResolver( value );
  }

  /**
   * Create a new value with a base URL
   * 
   * @param value an url string
   * @param baseURL the base url or null
   */
  public UrlValue( String value, URL baseURL )
  {
    setString( value );
    this.value = new URLResolver( value, baseURL );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  AttributeValue parseHtmlValue( InetHtmlDocument doc, String value )
  {
    // Needs a non-null document; its base URL resolves relative values.
    return new UrlValue( value, doc.getBase() );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected AttributeValue parseCssValue( String valueStr, boolean important )
  {
    // Never parses CSS; this type only accepts HTML attribute values.
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean equals( Object obj )
  {
    if( obj == null || !( obj instanceof UrlValue ) )
    {
      return false;
    }
    UrlValue otherObj = (UrlValue)obj;
    // Only the resolvers are compared; the important flag is ignored.
    return value != null ? value.equals( otherObj.value ) : otherObj.value == null;
  }

  /**
   * Return an absolute version of the URL
   * 
   * @return the absolute URL.
   */
  public URL getAbsoluteURL()
  {
    try
    {
      // Null when there is no resolver or the full URL cannot be built.
      return value != null ? value.getFullURL() : null;
    }
    catch( MalformedURLException e )
    {
      return null;
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public URLResolver getResolver()
  {
    return value;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setResolver( URLResolver resolver )
  {
    // The resolver must not be null. Unlike UriValue, the URI is stored without a url() wrapper,
    // and "none" is used only when there is no original URI.
    this.value = resolver;
    boolean isNone = resolver.getOriginalURI() == null;
    setString( isNone ? "none" : resolver.getOriginalURI() );
  }
}
