/*
 * Decodes an uncompressed BMP image from the buffer held by AbstractDecoder into an AWT Image.
 * decodeImage moves through the buffer with the inherited read and skip helpers. It skips the file
 * header, reads the info header and stores any resolution through setPpmx and setPpmy. It then
 * reads the colour table and the pixel rows for 1, 4, 8, 16, 24 or 32 bits per pixel. Rows are
 * stored bottom-up, so they are written from the last image row upward, and the padding at each
 * row end is skipped.
 */
package com.inet.html.utils;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.IndexColorModel;
import java.awt.image.MemoryImageSource;
import java.io.IOException;

/**
 * Decoder for BMP files
 */
public class BMPDecoder extends AbstractDecoder
{

  private static final long serialVersionUID = -8230871491045063636L;

  /**
   * Creates a new instance of BMPDecoder
   */
  public BMPDecoder()
  {
  }

  /**
   * Create a new instance of BMPDecoder.
   * 
   * @param buffer the byte array with the image data
   * @param offset the offset of the data in the byte array
   * @param length the number of bytes to read from byte array
   */
  public BMPDecoder( byte[] buffer, int offset, int length )
  {
    super( buffer, offset, length );
    // Decodes once right away, so bad data fails at construction as a RuntimeException. The image
    // from this call is not kept.
    try
    {
      decodeImage( 0, 0 );
    }
    catch( IOException e )
    {
      throw new RuntimeException( e );
    }
  }

  /**
   * Compression codes from the info header; only BI_RGB, BI_RLE4 and BI_RLE8 are compared below.
   */
  public static final int BI_RGB = 0;

  public static final int BI_RLE8 = 1;

  public static final int BI_RLE4 = 2;

  public static final int BI_BITFIELDS = 3;

  public static final int BI_JPEG = 4;

  public static final int BI_PNG = 5;

  @Override
  public java.awt.Image decodeImage( int suggestedWidth, int suggestedHeight ) throws IOException
  {

    MemoryImageSource source = null;

    // Starting at getOffset lets the image begin anywhere in the buffer and makes repeated calls
    // start fresh.
    setIndexTo( getOffset() );

    skipBytes( 14 );

    int bInfoSize = readInt();

    // 40 bytes is the smallest info header handled; extra bytes of larger headers are skipped
    // further down.
    if( bInfoSize < 40 )
    {
      throw new IOException( "bmi size < 40 : " + bInfoSize );
    }

    int width = readInt();
    int height = readInt();

    skipBytes( 2 );
    int bitPerPixel = readShort();// bits_per_pixel
    // This is the 8-bit row stride, the width rounded up to a multiple of 4: width 10 gives 8 + 4
    // = 12.
    int scan = ( width / 4 ) * 4;
    if( ( width % 4 ) > 0 )
    {
      scan += 4;
    }
    int bInfoCompression = readInt();

    skipBytes( 4 ); // image size

    // 0 means no resolution is given, so the 96 dpi default stays.
    int ppmx = readInt();
    int ppmy = readInt();
    // A resolution of 0 leaves the default in place.
    if( ppmx > 0 && ppmy > 0 )
    {
      setPpmx( ppmx );
      setPpmy( ppmy );
    }

    // 0 here makes getColorModel use a full table of 1 << bpp entries.
    int color_num = readInt();

    skipBytes( 4 );

    skipBytes( bInfoSize - 40 );

    switch( bitPerPixel )
    {
      case 1:
        IndexColorModel model = getColorModel( bitPerPixel, color_num );
        checkPixelData( width, height, ( (long)width + 7 ) / 8 );
        byte[] pixBuf = new byte[width * height];
        // The 1-bit stride rounds the bits up to 32: width 10 gives (41 >> 3) & ~3 = 4 bytes.
        scan = ( ( width + 31 ) >> 3 ) & ~3;
        for( int h = height - 1; h >= 0; h-- )
        {
          for( int w = 0; w < width; w += 8 )
          {
            byte b = readByte();
            for( int k = 0; k < 8 && k < width - w; k++ )
            {
              // The most significant bit is the leftmost pixel.
              byte colorIndex = (byte)( ( b >> ( 7 - k ) ) & 0x1 );
              pixBuf[h * width + w + k] = colorIndex;
            }
          }
          // This skips the row padding: for width 10 that is 4 - 2 = 2 bytes.
          skipBytes( scan - ( width + 7 ) / 8 );
        }
        source = new MemoryImageSource( width, height, model, pixBuf, 0, width );
        break;

      case 4:
        model = getColorModel( bitPerPixel, color_num );
        if( bInfoCompression == BI_RLE4 )
        {
          Logger.warning( "can not read bmp compression: " + bInfoCompression );
          return null;
        }
        else
        {
          checkPixelData( width, height, ( (long)width + 1 ) / 2 );
          pixBuf = new byte[width * height];
          // two pixels per byte, high nibble first
          int readValue = 0;
          int pixel = 0;
          for( int h = height - 1; h >= 0; h-- )
          {
            for( int w = 0; w < width; w++ )
            {
              if( ( w & 0x01 ) == 0 )
              {
                readValue = readByte();
                // Even columns read a new byte and take its high nibble. Odd columns reuse the
                // same byte, and the mask below keeps its low nibble.
                pixel = readValue >> 4;
              }
              else
              {
                pixel = readValue;
              }

              pixel &= 0x0F;
              pixBuf[h * width + w] = (byte)pixel;
            }
            // Row stride for 4 bits: width 5 gives ((12 >> 3) << 2) = 4 bytes, minus 3 data bytes,
            // so 1 is skipped.
            skipBytes( ( ( ( width + 7 ) >> 3 ) << 2 ) - ( width + 1 ) / 2 );
          }
        }
        source = new MemoryImageSource( width, height, model, pixBuf, 0, width );
        break;
      case 32:
      case 24:
        checkPixelData( width, height, (long)width * ( bitPerPixel / 8 ) );
        int[] pixels = new int[width * height];

        // For 24-bit rows, width % 4 equals the padding of 3 * width bytes: width 1 gives 3 data
        // bytes and 1 padding byte, and width 4 gives 12 and 0.
        scan = width % 4; // padding bytes at the end of a 24 bit scan line

        for( int i = height - 1; i >= 0; i-- )
        {
          for( int k = 0; k < width; k++ )
          {
            // Bytes are read in blue, green, red order, and the alpha is forced to opaque.
            pixels[i * width + k] = readRGB24();
            if( bitPerPixel == 32 )
            {
              skipBytes( 1 );
            }
          }
          // 32-bit rows need no padding, since each pixel already takes 4 bytes.
          if( bitPerPixel == 24 && scan > 0 )
          {
            skipBytes( scan );
          }
        }
        source = new MemoryImageSource( width, height, pixels, 0, width, null );
        break;
      case 16:
        skipColorTable( color_num );

        if( bInfoCompression != BI_RGB )
        {
          Logger.warning( "can not read bmp compression: " + bInfoCompression );
          return null;
        }

        // A 16-bit row of odd width ends 2 bytes short of a 4-byte boundary: width 3 gives 2,
        // width 4 gives 0.
        int diff = ( 2 - ( width % 2 ) ) % 2 * 2;
        checkPixelData( width, height, (long)width * 2 );
        pixels = new int[width * height];

        for( int i = height - 1; i >= 0; i-- )
        {
          for( int k = 0; k < width; k++ )
          {
            pixels[i * width + k] = readRGB16();
          }
          if( diff > 0 )
          {
            skipBytes( diff );
          }
        }
        source = new MemoryImageSource( width, height, pixels, 0, width, null );
        break;
      case 8:
        model = getColorModel( bitPerPixel, color_num );
        if( bInfoCompression == BI_RLE8 )
        {
          Logger.warning( "can not read bmp compression: " + bInfoCompression );
          return null;
        }

        // This uses the stride from above: width 10 gives 12 - 10 = 2 padding bytes.
        diff = scan - width;

        checkPixelData( width, height, width );
        byte[] pixels8 = new byte[width * height];

        for( int i = height - 1; i >= 0; i-- )
        {
          for( int k = 0; k < width; k++ )
          {
            pixels8[i * width + k] = readByte();
          }
          skipBytes( diff );
        }
        source = new MemoryImageSource( width, height, model, pixels8, 0, width );
        break;
      default:
        Logger.info( "Invalid BMP Bpp=" + bitPerPixel );
        return null;
    }
    return Toolkit.getDefaultToolkit().createImage( source );
  }

  private IndexColorModel getColorModel( int bpp, int size ) throws IOException
  {
    // A size of 0 means the full palette, for example 256 entries for 8 bits.
    if( size == 0 )
    {
      size = 1 << bpp;
    }
    byte[] cmap = new byte[size * 4];
    for( int i = 0; i < size; i++ )
    {
      // Entries are stored as blue, green, red, reserved. They are copied into RGBA order with
      // alpha 255, and the reserved byte is skipped.
      cmap[i * 4 + 2] = readByte();
      cmap[i * 4 + 1] = readByte();
      cmap[i * 4 + 0] = readByte();
      cmap[i * 4 + 3] = (byte)255;
      skipBytes( 1 );
    }
    return new IndexColorModel( bpp, size, cmap, 0, true );
  }

  private void skipColorTable( int size ) throws IOException
  {
    skipBytes( size * 4 );
  }

  /**
   * Verify the image dimensions and that the buffer holds the pixel data for them.
   */
  private void checkPixelData( int width, int height, long bytesPerRow ) throws IOException
  {
    // Rejects negative sizes and any width times height too large for one pixel array.
    if( width < 0 || height < 0 || (long)width * height > Integer.MAX_VALUE )
    {
      throw new IOException( "Invalid BMP size: " + width + "x" + height );
    }
    long count = bytesPerRow * height;
    if( count > Integer.MAX_VALUE )
    {
      throw new IOException( "Premature end of image data" );
    }
    // The forward skip throws if fewer than count bytes remain, and the backward skip restores the
    // index. A truncated file therefore fails before the pixel array is allocated. Row padding is
    // not counted in this check.
    skipBytes( (int)count );
    skipBytes( -(int)count );
  }
}
