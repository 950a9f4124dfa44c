/*
 * Rewrites CSS position values for embedded HTML output: a Position whose code is 2 or 3, or whose
 * text is "sticky", becomes the Position for code 1, and everything else goes to the interface's
 * default filtering.
 */
package com.inet.html.writer;

import com.inet.html.InetHtmlWriter;
import com.inet.html.css.CSS;
import com.inet.html.parser.converter.Position;

import javax.swing.text.AttributeSet;
import javax.swing.text.Element;

/**
 * Filter for embedded HTML content that replaces sticky and some other position values with a plain position.
 *
 */
public class EmbeddingAttributeFilter implements InetHtmlWriter.AttributeFilter {

  @Override
  public Object filterAttributeValue( Object elementName, Object key, Object value, AttributeSet elementAttributes, Element element ) {
    if( key == CSS.Attribute.POSITION ) {
      if( value instanceof Position ) {
        Position positionValue = (Position)value;
        // The text match ignores case, so "STICKY" is replaced as well.
        if( positionValue.getPosition() == 2 || positionValue.getPosition() == 3
            || (positionValue.toString() != null && "sticky".equalsIgnoreCase( positionValue.toString() )) ) {
          return Position.getPosition( (byte)1 );
        }
      }
    }
    // Other keys, non-Position values and unmatched positions reach this default unchanged.
    return InetHtmlWriter.AttributeFilter.super.filterAttributeValue( elementName, key, value, elementAttributes, element );
  }

}
