/*
 * Parses CSS URI values, either the keyword "none" or a url(...) form, and HTML attribute values
 * into instances that each hold a URLResolver. PARSER creates a fresh instance for each value
 * parsed. getResolvedValue turns the held resolver into an absolute URL string. setResolver swaps
 * the resolver and keeps the none flag and the stored string in step with it. Equality compares
 * the none flag and then the resolvers.
 */
package com.inet.html.parser.converter;

import com.inet.html.InetHtmlDocument;
import com.inet.html.parser.URLResolver;

import java.net.MalformedURLException;

/**
 * Represents any CSS URI value like "url(...)" or "none"
 */
public class UriValue extends HtmlAttribute
    implements URLResolver.URLResolverContainer
{

  private URLResolver value;

  private boolean isNone = false;

  /**
   * Instance used for creating parser values
   */
  static final UriValue PARSER = new UriValue();

  /**
   * {@inheritDoc}
   */
  @Override
  protected AttributeValue parseCssValue( String valueStr, boolean important )
  {
    String lower = valueStr.toLowerCase();
    if( "none".equals( lower ) )
    {
      UriValue uri = new UriValue();
      uri.isNone = true;
      // A "none" value still gets a resolver, so getResolver does not return null for it.
      uri.value = new URLResolver( "none" );
      uri.setString( "none" );
      return uri;
    }
    if( lower.startsWith( "url(" ) )
    {
      // The last ')' is used so a parenthesis inside the URL stays in it: for "url(a(b).png)" the
      // cut is at index 12, and substring(4, 12) gives "a(b).png".
      int idx = valueStr.lastIndexOf( ')' );
      if( idx > 0 )
      {
        String urlValue = valueStr.substring( 4, idx ).trim();
        // The length check makes both end characters readable. Matching quotes are removed, so
        // "url('x.png')" gives x.png, while mismatched quotes are kept.
        if( urlValue.length() >= 2 )
        {
          char c1 = urlValue.charAt( 0 );
          char c2 = urlValue.charAt( urlValue.length() - 1 );
          if( c1 == c2 && ( c1 == '\'' || c1 == '"' ) )
          {
            urlValue = urlValue.substring( 1, urlValue.length() - 1 );
          }
        }
        UriValue uri = new UriValue();
        uri.value = new URLResolver( urlValue );
        // The stored string keeps the full original text, including "url(" and its case.
        uri.setString( valueStr );
        return uri;
      }
    }
    // Any other input returns null, as does "url(" with no ')', where lastIndexOf gives -1.
    return null;
  }

  /**
   * Check if we represent the value "none"
   * 
   * @return true on "none"
   */
  public boolean isNone()
  {
    return isNone;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean equals( Object obj )
  {
    if( obj == null || !( obj instanceof UriValue ) )
    {
      return false;
    }
    UriValue otherObj = (UriValue)obj;
    if( isNone != otherObj.isNone )
    {
      return false;
    }
    return value != null ? value.equals( otherObj.value ) : otherObj.value == null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  AttributeValue parseHtmlValue( InetHtmlDocument doc, String value )
  {
    UriValue uri = new UriValue();
    uri.setString( value );
    uri.value = new URLResolver( value );
    // Without a document no base is set on the resolver.
    if( doc != null )
    {
      uri.value.setBase( doc.getBase() );
    }
    return uri;
  }

  /**
   * Return the full resolved URL of the URI value
   * 
   * @return the resolved URL, "none" or the string value if the URL can not be resolved
   */
  public String getResolvedValue()
  {
    if( isNone )
    {
      return "none";
    }
    try
    {
      return value.getFullURL().toString();
    }
    catch( MalformedURLException e )
    {
      // If no full URL can be built, the stored text is returned instead.
      return toString();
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
    // A null resolver, or one with no original URI, turns this value into "none".
    isNone = resolver == null || resolver.getOriginalURI() == null;
    if( isNone )
    {
      value = new URLResolver( "none" );
      setString( "none" );
      return;
    }
    value = resolver;
    String newUri = resolver.getOriginalURI();
    // The stored string is kept in url(...) form: "a.png" becomes "url(a.png)".
    if( !newUri.toLowerCase().startsWith( "url(" ) )
    {
      newUri = "url(" + newUri + ")";
    }
    setString( newUri );
  }
}
