package com.inet.html.parser.converter;

import com.inet.html.InetHtmlDocument;

/**
 * AttributeValue for with a possible data: url. The source value for images contain a link or a data attribute and the
 * attribute can be defined with a empty url() function without parameters.
 */
public class SrcDataValue extends UrlValue {

  private boolean isCSSattribute;

  /**
   * Constructor.
   *
   * @param value a URL.
   */
  public SrcDataValue(final String value) {
    super(value);
  }

  /**
   * Define if the url or url is used from an CSS attribute
   *
   * @param isCSSattribute CSS attribute value
   */
  public void setCSSattribute(boolean isCSSattribute) {
    this.isCSSattribute = isCSSattribute;
  }

  @Override
  public String toString() {
    if (isCSSattribute) {
      return "url(" + super.toString() + ")";
    } else {
      return super.toString();
    }
  }

  @Override
  protected AttributeValue parseCssValue(String valueStr, boolean important) {
    String lower = valueStr.toLowerCase();
    // Only the prefix check ignores case; the substring is taken from the original text, so the
    // URL's case is kept.
    if (lower.startsWith("url(")) {
      int idx = valueStr.lastIndexOf(')');
      if (idx > 0) {
        // Takes everything between "url(" and the last ")"; "url()" gives an empty URL, which the
        // class allows.
        String urlValue = valueStr.substring(4, idx).trim();
        if (urlValue.length() >= 2) {
          char first = urlValue.charAt(0);
          char last = urlValue.charAt(urlValue.length() - 1);
          // Strips one pair of matching quotes, so 'a.png' and "a.png" both become a.png, while a
          // mismatched 'a.png" is left as it is.
          if (first == last && (first == '\'' || first == '"')) {
            urlValue = urlValue.substring(1, urlValue.length() - 1);
          }
        }
        SrcDataValue value = new SrcDataValue(urlValue);
        value.setString(urlValue);
        value.isCSSattribute = true;

        return value;
      }
    }
    // Anything that is not url(...) is handed to UriValue, and its result is returned, null when
    // that parse finds nothing.
    UriValue uriValue = new UriValue();
    return uriValue.parseCssValue(valueStr, important);
  }

  /*
   * (non-Javadoc)
   *
   * @see com.inet.html.parser.converter.HtmlAttribute#parseHtmlValue(com.inet.html.InetHtmlDocument, java.lang.String)
   */
  @Override
  AttributeValue parseHtmlValue(final InetHtmlDocument doc, final String value) {
    // data: URLs are kept as they are instead of being resolved against the document base.
    if (value != null && value.startsWith("data:")) {
      return new SrcDataValue(value);
    }
    return new UrlValue(value, doc.getBase());
  }

}
