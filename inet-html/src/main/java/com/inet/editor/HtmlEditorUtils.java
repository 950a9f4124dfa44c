package com.inet.editor;

import com.inet.html.utils.Logger;

import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.WeakHashMap;

import javax.swing.ImageIcon;

/**
 * Internal class. Access to i18n.Resources, images and stacktrace printing
 * 
 */
public class HtmlEditorUtils {

  /**
   * Weak keys let cached icons be collected under memory pressure; the synchronized wrapper allows
   * lookups from several threads.
   */
  private static final Map<String,ImageIcon> IMAGE_CACHE = Collections.synchronizedMap( new WeakHashMap<String, ImageIcon>() );

  /**
   * Return the translation for a key.
   * 
   * @param key the resource key
   * @return translated key, or the key itself if no translation exists
   */
  public static String getTranslation( String key ) {
    String trans = key;
    try {
      // A missing bundle or key leaves the key itself as the result, so callers always get a
      // non-null string for a non-null key.
      ResourceBundle bundle = ResourceBundle.getBundle( "com.inet.editor.i18n.Resources" );

      trans = bundle.getString( key );
    } catch( MissingResourceException ex ) {
      if( Logger.doesLog( 2 ) ) {
        Logger.warning( "No lokalization for: " + key + " = " + trans );
      }
    }
    return trans;
  }

  static ImageIcon getResourceImage( String name ) {
    ImageIcon icon = null;

    if( IMAGE_CACHE != null ) {
      icon = IMAGE_CACHE.get( name );
    }
    if( icon == null ) {
      try {
        // Names resolve relative to this class's package, under its images folder; a missing
        // resource returns null and is not cached, so it is looked up again next time.
        URL url = HtmlEditorUtils.class.getResource( "images/" + name );
       
        if( url != null ) {
          icon = new ImageIcon( url );
          IMAGE_CACHE.put( name, icon );
        }
      } catch( Throwable e ) {
        Logger.error(e);
      }

    }
    return icon;
  }

  static void printStackTrace( Exception ex ) {
    Logger.error(ex);
  }

}
