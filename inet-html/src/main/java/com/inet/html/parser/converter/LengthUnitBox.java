package com.inet.html.parser.converter;

/**
 * One of the types for marign, padding, ...
 */
abstract class LengthUnitBox extends Box
{

  /**
   * @see com.inet.html.parser.converter.Box#getParser()
   */
  @Override
  public SingleAttributeValue getParser()
  {
    // All four sides of the box are parsed with the shared LengthUnit parser.
    return LengthUnit.PARSER;
  }
}
