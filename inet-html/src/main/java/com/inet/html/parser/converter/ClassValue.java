package com.inet.html.parser.converter;

import com.inet.html.InetHtmlDocument;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Encapsulates a list of class names for CSS class.
 */
public class ClassValue extends HtmlAttribute {

  private ArrayList<Object> classNames;

  static final ClassValue PARSER = new ClassValue();

  @Override
  AttributeValue parseHtmlValue( InetHtmlDocument doc, String value ) {
    ClassValue classValue = new ClassValue();
    classValue.addClasses( value );
    // No class names at all means the attribute is dropped and null is returned.
    if( classValue.getClassNames() == null || classValue.getClassNames().size() <= 0 ) {
      return null;
    }
    classValue.setString( value );
    return classValue;
  }

  private void addClasses( String classes ) {
    // Splits on runs of whitespace; a leading blank yields an empty first name, which is kept.
    String[] classNames = classes.split( "[\\t\\s]+" );
    if( classNames.length > 0 ) {
      this.classNames = new ArrayList<Object>();
      for( String name : classNames ) {
        // Names are stored in lower case, so class matching ignores case.
        this.classNames.add( InetHtmlDocument.getCachedString( name ).toLowerCase() );
      }
    }
  }

  /**
   * @return the classes that are associated with this CSS values.
   */
  public ArrayList<Object> getClassNames() {
    return classNames;
  }

  /**
   * Add one name of a CSS class to this ClassValue. If the name is <code>null</code> or exists already for this object,
   * no action is taken.
   * 
   * @param className the name of a CSS class.
   */
  public void addClass( Object className ) {
    if( className == null ) {
      return;
    }
    if( classNames == null ) {
      classNames = new ArrayList<Object>();
    } else if( classNames.contains( className ) ) {
      return;
    }
    classNames.add( className );
  }

  @Override
  protected AttributeValue parseCssValue( String valueStr, boolean important ) {
    // Class names come only from the HTML attribute; as a CSS value this converter yields nothing.
    return null;
  }

  @Override
  public boolean equals( Object obj ) {
    if( obj == null || !(obj instanceof ClassValue) ) {
      return false;
    }
    ClassValue otherClass = (ClassValue)obj;
    boolean result = classNames.containsAll( otherClass.getClassNames() );
    Iterator<Object> it = classNames.iterator();
    while( it.hasNext() ) {
      result &= otherClass.getClassNames().contains( it.next() );
    }
    return result;
  }

  @Override
  public String toString() {
    StringBuilder b = new StringBuilder();
    Iterator<Object> it = classNames.iterator();
    while( it.hasNext() ) {
      if( b.length() > 0 ) {
        b.append( ' ' );
      }
      b.append( String.valueOf( it.next() ) );
    }
    return b.toString();
  }

}
