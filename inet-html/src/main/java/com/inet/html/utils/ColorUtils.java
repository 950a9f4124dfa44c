package com.inet.html.utils;

import java.awt.Color;
import java.awt.SystemColor;

/**
 * Special help methods to get color values.
 */
public class ColorUtils
{

  /**
   * Cached after the first call to get3DLight; never reset, so later changes to the system color
   * are not picked up.
   */
  private static Color light = null;

  private static Color dark = null;

  /**
   * Get the color for the 3D light effect.
   *
   * @return the color
   */
  public static Color get3DLight()
  {
    if( light == null )
    {
      if( SystemColor.controlHighlight != null )
      {
        // Copied into a plain Color so the cached value no longer follows the SystemColor object.
        light = new Color( SystemColor.controlHighlight.getRGB() );
        if( Color.WHITE.getRGB() == light.getRGB() )
        {
          // a pure white highlight is replaced by light gray
          light = Color.LIGHT_GRAY;
        }
      }
      else
      {
        light = Color.LIGHT_GRAY;
      }
    }
    return light;
  }

  /**
   * Get the color for the 3D dark effect.
   *
   * @return the color
   */
  public static Color get3DDark()
  {
    // Cached after the first call to get3DDark; never reset, so later changes to the system color
    // are not picked up.
    if( dark == null )
    {
      if( SystemColor.controlDkShadow != null )
      {
        dark = new Color( SystemColor.controlDkShadow.getRGB() );
        if( Color.BLACK.getRGB() == dark.getRGB() )
        {
          // a pure black shadow is replaced by dark gray
          dark = Color.DARK_GRAY;
        }
      }
      else
      {
        dark = Color.DARK_GRAY;
      }
    }
    return dark;
  }
}
