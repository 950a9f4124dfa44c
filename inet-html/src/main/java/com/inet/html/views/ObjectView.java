/*
 * Builds a Swing component for an object element whose classid attribute holds a java: URI,
 * loading the class through the document's class loader and accepting it only if it extends
 * JComponent. createControl does this once, then copies the element's param children onto matching
 * bean setters, persists the size and listens for child changes of the component. Adding or
 * removing a child asks the view for a new pre-layout. The view never takes part in form
 * submission.
 */
package com.inet.html.views;

import com.inet.html.css.HTML;
import com.inet.html.utils.Logger;

import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;

import javax.swing.JComponent;
import javax.swing.text.AttributeSet;
import javax.swing.text.Element;
import javax.swing.text.StyleConstants;

/**
 * View for an object (like an applet) tag. Only JavaComponents are supported by this view.
 */
public class ObjectView extends ControlView implements ContainerListener {

  private JComponent control;
  /**
   * Set after the first createControl attempt, whether or not it succeeded, so a failed lookup or
   * instantiation is not retried and control may stay null.
   */
  private boolean    initialized;
  //prevent creation of parameter map multiple times
  private HashMap<String, String> cacheParams;

  /**
   * {@inheritDoc}
   */
  public ObjectView( Element elem ) {
    super( elem );
    control = null;
    initialized = false;
  }

  /**
   * @return true if a component class can be loaded for the object
   */
  public boolean canLoad() {
    // Resolves and loads the class again on every call; nothing is cached here.
    return getComponentClass() != null;
  }

  /*
   * Get the JComponent from java: uri in the classid attribute of the object tag.
   */
  private Class<?> getComponentClass() {
    AttributeSet atts = getElement().getAttributes();
    if( atts.isDefined( HTML.Attribute.CLASSID ) ) {

      try {
        URI classURI = new URI( atts.getAttribute( HTML.Attribute.CLASSID ).toString() );
        // A relative URI has a null scheme and fails this check; for "java:pkg.Widget" the
        // scheme-specific part "pkg.Widget" is the class name passed on.
        if( !"java".equalsIgnoreCase( classURI.getScheme() ) ) {
          return null;
        }
        Class<?> component = loadClass( classURI.getSchemeSpecificPart() );
        // A loaded class that does not extend JComponent yields null, so canLoad reports false for
        // it.
        if( !JComponent.class.isAssignableFrom( component ) ) {
          return null;
        }
        return component;
      } catch( URISyntaxException ex ) {
        if( Logger.doesLog( 1 ) ) {
          Logger.error( ex );
        }
      } catch( ClassNotFoundException cnfe ) {
        if( Logger.doesLog( 1 ) ) {
          Logger.error( cnfe );
        }
      }
    }

    return null;
  }

  /**
   * Create the controls for this view;
   */
  @Override
  protected JComponent createControl() {
    // Once initialized is true, later calls return the stored control, even when it is null.
    if( control == null && initialized == false ) {
      Class<?> component = getComponentClass();
      if( component != null ) {
        control = createControlFromClass( component );
        if( control != null ) {
          // Parameters are applied before the container listener is attached, so children added by
          // setters do not trigger componentAdded.
          setParametersToComponent( control );
          persistSize( control );
          control.addContainerListener( this );
        }
      }
      initialized = true;
    }
    return control;
  }

  /**
   * Get the parameters from the param-tag
   */
  private HashMap<String, String> getParameters() {
    if( cacheParams != null ) {
      return cacheParams;
    }
    cacheParams = new HashMap<String, String>();
    Element elem = getElement();
    for( int i = 0; i < elem.getElementCount(); i++ ) {
      Element child = elem.getElement( i );
      // Only direct children tagged PARAM are read; params nested deeper are ignored.
      if( child.getAttributes().getAttribute( StyleConstants.NameAttribute ) == HTML.Tag.PARAM ) {
        Object name = child.getAttributes().getAttribute( HTML.Attribute.NAME );
        Object value = child.getAttributes().getAttribute( HTML.Attribute.VALUE );
        Object valueType = child.getAttributes().getAttribute( HTML.Attribute.VALUETYPE );
        // Params without a name or value, or with a valuetype other than data, are skipped.
        if( name != null && value != null
            && ( valueType == null || "data".equalsIgnoreCase( valueType.toString() ) ) ) {
          // Names are lowercased so that matching against lowercased property names is
          // case-insensitive; for duplicate names the later param wins.
          cacheParams.put( name.toString().toLowerCase(), value.toString() );
        }
      }
    }
    return cacheParams;
  }

  /**
   * Set the paramters to the JComponent by running through all attributes of the component and check if the parameter
   * is defined.
   */
  private void setParametersToComponent( JComponent c ) {
    BeanInfo beanInfo;
    try {
      beanInfo = Introspector.getBeanInfo( c.getClass() );
    } catch( IntrospectionException ex ) {
      if( Logger.doesLog( 1 ) ) {
        Logger.error( ex );
      }
      return;
    }
    PropertyDescriptor[] props = beanInfo.getPropertyDescriptors();
    HashMap<String, String> attr = getParameters();
    for( int i = 0; i < props.length; i++ ) {
      String propName = props[i].getName().toLowerCase();
      Object val = attr.get( propName );
      // A param named "Text" becomes "text" and matches the property text; the String value is
      // passed as is, so a setter expecting another type fails in invoke, is logged, and the loop
      // continues.
      if( val instanceof String value ) {
        Method writer = props[i].getWriteMethod();
        if( writer == null ) {
          //no write method => this property cannot be set
          continue;
        }
        Class<?>[] params = writer.getParameterTypes();
        if( params.length != 1 ) {
          continue;
        }
        Object[] args = new Object[1];
        args[0] = value;
        try {
          writer.invoke( c, args );
        } catch( Exception ex ) {
          if( Logger.doesLog( 1 ) ) {
            Logger.error( ex );
          }
        }
      }
    }
  }

  /**
   * Create a JComponent from the given class
   */
  private JComponent createControlFromClass( Class<?> component ) {
    if( component == null || !JComponent.class.isAssignableFrom( component ) ) {
      return null;
    }
    try {
      // Needs an accessible no-argument constructor; the two checked failures are logged and give
      // null.
      return (JComponent)component.newInstance();
    } catch( InstantiationException ex ) {
      if( Logger.doesLog( 1 ) ) {
        Logger.error( ex );
      }
    } catch( IllegalAccessException ex ) {
      if( Logger.doesLog( 1 ) ) {
        Logger.error( ex );
      }
    }
    return null;
  }

  /**
   * Load class with classloader of the document
   */
  private Class<?> loadClass( String className ) throws ClassNotFoundException {
    Class<?> documentClass = getDocument().getClass();
    ClassLoader loader = documentClass.getClassLoader();
    Class<?> clazz;
    // The loader is null when the document class comes from the bootstrap loader; then
    // Class.forName resolves through this class's own loader.
    if( loader != null ) {
      clazz = loader.loadClass( className );
    } else {
      clazz = Class.forName( className );
    }
    return clazz;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isSubmit() {
    return false;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isSuccessful( ControlView activator ) {
    // Object controls are never successful, so they add no values to a form submission.
    return false;
  }

  @Override
  public void componentAdded( ContainerEvent e ) {
    // A child change can alter the component's preferred size, so the view is marked for
    // pre-layout and a layout is forced.
    setStatus( STATUS_REQ_PRELAYOUT );
    forceLayout( 300L );
  }

  @Override
  public void componentRemoved( ContainerEvent e ) {
    setStatus( STATUS_REQ_PRELAYOUT );
    forceLayout( 300L );
  }
}
