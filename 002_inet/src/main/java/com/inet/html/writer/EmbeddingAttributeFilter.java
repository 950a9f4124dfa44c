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
    // replace the positions 2, 3 and "sticky" with position 1 on embedding
    if( key == CSS.Attribute.POSITION && value instanceof Position )
    {
      // Position codes 2 and 3, and any position whose text is "sticky" in any case, all become
      // code 1.
      if( ((Position)value).getPosition() == 2 || ((Position)value).getPosition() == 3
          || (((Position)value).toString() != null && "sticky".equalsIgnoreCase( ((Position)value).toString() )) )
      {
        return Position.getPosition( (byte)1 );
      }
    }
    return InetHtmlWriter.AttributeFilter.super.filterAttributeValue( elementName, key, value, elementAttributes, element );
  }
}
