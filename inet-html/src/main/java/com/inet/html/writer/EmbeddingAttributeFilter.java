package com.inet.html.writer;

import com.inet.html.InetHtmlWriter;
import com.inet.html.css.CSS;
import com.inet.html.parser.converter.Position;

import javax.swing.text.AttributeSet;
import javax.swing.text.Element;

/**
 * Attribute filter that rewrites CSS position values while embedding; every other key and value
 * goes to the default filter unchanged.
 */
public class EmbeddingAttributeFilter implements InetHtmlWriter.AttributeFilter
{

  /** {@inheritDoc} */
  @Override
  public Object filterAttributeValue( Object elementName, Object key, Object value, AttributeSet elementAttributes,
                                      Element element )
  {
    // replace the positions absolute, fixed and "sticky" with position relative on embedding
    if( key == CSS.Attribute.POSITION && value instanceof Position )
    {
      // Absolute and fixed, and any position whose text is "sticky" in any case, all become
      // relative.
      if( ((Position)value).getPosition() == Position.ABSOLUTE || ((Position)value).getPosition() == Position.FIXED
          || (((Position)value).toString() != null && "sticky".equalsIgnoreCase( ((Position)value).toString() )) )
      {
        return Position.getPosition( Position.RELATIVE );
      }
    }
    return InetHtmlWriter.AttributeFilter.super.filterAttributeValue( elementName, key, value, elementAttributes, element );
  }
}
