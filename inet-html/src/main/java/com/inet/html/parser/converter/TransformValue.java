/*
 * Turns a CSS transform list such as "translate(10px) rotate(45deg)" into an AffineTransform and
 * its inverse, held by a fresh TransformValue per parse. Each function call found by the pattern
 * has its arguments converted by parseNumber, and the step is concatenated onto the running
 * transform in source order. A value that yields no transform or a net identity is flagged as
 * none, and getTransform then serves one shared identity.
 */
package com.inet.html.parser.converter;

import com.inet.html.utils.Logger;

import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Transform value
 */
public class TransformValue extends SingleAttributeValue {

  static final TransformValue PARSER = new TransformValue();

  /**
   * Lazy arguments stop at the first ')', so each find() yields one call; matching runs on
   * lowercased text, so "scaleX" arrives as "scalex".
   */
  private static final Pattern PARSE_PATTERN = Pattern.compile("(\\w+)\\((.*?)\\)", Pattern.CASE_INSENSITIVE); //$NON-NLS-1$

  private static final AffineTransform IDENTITY_TRANSFORM = new AffineTransform();

  private AffineTransform transform, inverse;

  private boolean isNone = true;

  @Override
  protected AttributeValue parseCssValue(String valueStr, boolean important) {
    TransformValue result = new TransformValue();
    String lower = valueStr.toLowerCase().trim();
    result.setString(valueStr);
    if ("inherit".equals(lower)) {
      return INHERIT;
    }
    if ("none".equals(lower)) {
      // Here isNone keeps its initial true and transform stays null.
      return result;
    }
    Matcher matcher = PARSE_PATTERN.matcher(lower);
    while (matcher.find()) {
      String function = matcher.group(1);
      double[] params;
      try {
        // Names starting with rotate or skew read their arguments as angles; all others go through
        // the length parser.
        boolean isRotate = function.startsWith("rotate") || function.startsWith("skew");
        // Only commas separate arguments, so "1 2" stays one token and fails to parse.
        if (matcher.group(2).indexOf(',') > 0) {
          String[] parts = matcher.group(2).trim().split("\\s*,\\s*");
          params = new double[parts.length];
          for (int i = 0; i < parts.length; i++) {
            params[i] = parseNumber(parts[i], isRotate);
          }
        } else {
          params = new double[] {parseNumber(matcher.group(2).trim(), isRotate)};
        }
      } catch (Exception e) {
        if (Logger.doesLog(2)) {
          Logger.error(e);
        }
        // A failing call is skipped while the other calls still apply.
        continue;
      }
      result.isNone = false;
      if (result.transform == null) {
        result.transform = new AffineTransform();
      }
      if ("scale".equals(function) && params.length >= 1) {
        // A single argument scales both axes, so scale(2) gives (2, 2).
        result.transform.scale(params[0], params.length > 1 ? params[1] : params[0]);
      } else if ("scalex".equals(function) && params.length >= 1) {
        result.transform.scale(params[0], 1);
      } else if ("scaley".equals(function) && params.length >= 1) {
        result.transform.scale(1, params[0]);
      } else if ("translate".equals(function) && params.length >= 1) {
        result.transform.translate(params[0], params.length > 1 ? params[1] : 0);
      } else if ("translatex".equals(function) && params.length >= 1) {
        result.transform.translate(params[0], 0);
      } else if ("translatey".equals(function) && params.length >= 1) {
        result.transform.translate(0, params[0]);
      } else if ("skew".equals(function) && params.length >= 1) {
        result.transform.shear(Math.tan(params[0]), Math.tan(params.length > 1 ? params[1] : 0));
      } else if ("skewx".equals(function) && params.length >= 1) {
        result.transform.shear(Math.tan(params[0]), 0);
      } else if ("skewy".equals(function) && params.length >= 1) {
        result.transform.shear(0, Math.tan(params[0]));
      } else if ("rotate".equals(function) && params.length >= 1) {
        result.transform.rotate(params[0]);
      } else if ("matrix".equals(function) && params.length >= 6) {
        // Unlike the other functions, matrix replaces what earlier calls built; its six arguments
        // follow the setTransform order m00, m10, m01, m11, m02, m12.
        result.transform.setTransform(
            params[0],
            params[1],
            params[2],
            params[3],
            params[4],
            params[5]);
      }
    }
    if (result.transform == null) {
      result.isNone = true;
      result.inverse = null;
    } else {
      try {
        result.inverse = result.transform.createInverse();
      } catch (NoninvertibleTransformException e) {
        // A singular transform such as scale(0) gets an identity inverse instead of failing the
        // parse.
        result.inverse = new AffineTransform();
        Logger.warning(e.getMessage() + " for transform '" + valueStr + '\'');
      }
      // A net identity, such as "rotate(0)", is reported as none.
      if (result.transform.isIdentity()) {
        result.isNone = true;
        result.transform = null;
        result.inverse = null;
      }
    }
    return result;
  }

  /**
   * Angles get a unit factor: 90deg gives 90 * PI / 180 = PI / 2, 200grad and 0.5turn both give
   * PI, and a bare number is taken as radians.
   */
  private double parseNumber(String data, boolean isAngle) throws NumberFormatException {
    if (isAngle) {
      double factor = 1;
      data = data.toLowerCase();
      if (data.endsWith("deg")) {
        factor = Math.PI / 180.0;
        data = data.substring(0, data.length() - 3);
      } else if (data.endsWith("grad")) {
        factor = Math.PI / 200.0;
        data = data.substring(0, data.length() - 4);
      } else if (data.endsWith("rad")) {
        factor = 1;
        data = data.substring(0, data.length() - 3);
      } else if (data.endsWith("turn")) {
        factor = 2 * Math.PI;
        data = data.substring(0, data.length() - 4);
      }
      return Double.parseDouble(data) * factor;
    }
    LengthUnit length = (LengthUnit)LengthUnit.PARSER.parseCssValue(data, false);
    if (length != null) {
      // resolved without a reference size
      return length.calculateValue(0.0f, null);
    }
    // Both failure paths end in a NumberFormatException, which the caller catches to skip that
    // call.
    throw new NumberFormatException('\'' + data + "' is not a valid transform parameter");
  }

  @Override
  public boolean equals(Object obj) {
    return super.equals(obj);
  }

  /**
   * Get the transform. You can not modify the result.
   *
   * @param inverse true to get the inverse transform.
   * @return the transform. You can not modify this transform.
   */
  public AffineTransform getTransform(boolean inverse) {
    // All none values share this identity, so callers must not modify it.
    if (isNone) {
      return IDENTITY_TRANSFORM;
    }
    return inverse ? this.inverse : this.transform;
  }

  /**
   * @return true if the transform is none.
   */
  public boolean isNone() {
    return isNone;
  }
}
