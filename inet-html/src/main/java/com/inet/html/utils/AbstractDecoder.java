package com.inet.html.utils;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Abstract class for a Decoder.
 * <p>
 * A Decoder contains the full data of an image in an byte array and can generate the AWT Image if requested.
 */
public abstract class AbstractDecoder
{
  /**
   * Buffer, offset and length describe the encoded data; they are the only state that is
   * serialized.
   */
  private byte[] buffer;

  private int offset;

  private int length;

  /**
   * Transient: after deserialization the image is decoded again on demand.
   */
  private transient java.awt.Image image;

  /**
   * 0 means not yet computed.
   */
  private int hash = 0;

  // resolution of the image
  private float ppmx = 3779.52f;

  /**
   * 3779.52 pixels per meter is 96 dpi (96 / 0.0254). This is the default when the image sets no
   * resolution.
   */
  private float ppmy = 3779.52f;

  /**
   * Read position for the read helpers. It is absolute within the buffer, not relative to offset.
   */
  private int index = 0;

  /**
   * Creates a new instance of decoder
   */
  AbstractDecoder()
  {
  }

  /**
   * Create an new decoder object for byte array
   * 
   * @param buffer the byte array
   * @param offset the offset in the byte array
   * @param length the number to read form byte array
   */
  AbstractDecoder( byte[] buffer, int offset, int length )
  {
    this.buffer = buffer;
    this.offset = offset;
    this.length = length;
  }

  /**
   * Set a new buffer to read
   * 
   * @param newBuffer the new buffer
   */
  public AbstractDecoder setBuffer( byte[] newBuffer )
  {
    this.buffer = newBuffer;
    // Resets the read position but keeps offset and length, which must still fit the new buffer.
    index = 0;
    return this;
  }

  /**
   * Decodes the image once; other threads waiting on this synchronized method get the image once it is available
   * 
   * @param w the available witdh
   * @param h the available height
   */
  private synchronized void decodeImageSynchronized( int w, int h )
  {
    // Rechecked under the lock so only the first caller decodes. A failed decode leaves the image
    // null, so a later call tries again.
    if( image == null )
    {
      try
      {
        image = decodeImage( w, h );
      }
      catch( Exception e )
      {
        image = null;
      }
    }
  }

  /**
   * Get the resolution x of the image
   * 
   * @return the x resolution. This is 100% for 96 dpi
   */
  public double getResolutionScaleX()
  {
    // Scale relative to 96 dpi: 3780 ppm gives 1.0, and 72 dpi (about 2835 ppm) gives about 1.33.
    return 3780f / ppmx;
  }

  /**
   * Get the resolution y of the image
   * 
   * @return the y resolution. This is 100% for 96 dpi
   */
  public double getResolutionScaleY()
  {
    return 3780f / ppmy;
  }

  /**
   * Get the decoded image
   * 
   * @return the image
   */
  public java.awt.Image getImage( int w, int h )
  {
    if( image == null )
    {
      // w and h reach the decoder only on the first decode. After that the cached image is
      // returned whatever size is asked.
      decodeImageSynchronized( w, h );
    }
    return image;
  }

  /**
   * @return the image
   */
  private Image scaleImageOnServer( Image imageToScale, int width, int height, int w, int h )
  {
    try
    {
      BufferedImage scaled = new BufferedImage( width, height, BufferedImage.TYPE_INT_RGB );
      Graphics2D g2 = (Graphics2D)scaled.getGraphics();
      g2.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
      g2.setRenderingHint( RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY );
      // Maps the source size onto the target: 200x100 drawn into 100x100 scales by 0.5 and 1.0.
      g2.scale( (double)width / w, (double)height / h );
      g2.drawImage( imageToScale, null, null );
      return scaled;
    }
    catch( NoClassDefFoundError error )
    {
      // fallback if the Java2D classes are not available
      return imageToScale.getScaledInstance( width, height, java.awt.Image.SCALE_DEFAULT );
    }
  }

  /**
   * Create an scaled image.
   * 
   * @param width the new width
   * @param height the new height
   * @return the image
   */
  public java.awt.Image getScaledImage( int width, int height )
  {
    if( getImage( width, height ) == null )
    {
      return null;
    }
    int w = image.getWidth( null );
    int h = image.getHeight( null );
    // The cached image itself is returned when its size already matches.
    if( w == width && h == height )
    {
      return this.image;
    }
    return scaleImageOnServer( this.image, width, height, w, h );
  }

  /**
   * the abstract method of each decoder
   */
  abstract java.awt.Image decodeImage( int width, int height ) throws Exception;

  /**
   * Get the renderd image
   * 
   * @return the image
   */
  public final java.awt.Image getImage()
  {
    if( image == null )
    {
      // Without a size hint the decoder gets 100x100.
      decodeImageSynchronized( 100, 100 );
    }
    return image;
  }

  /**
   * Write the buffer, offset and length.
   */
  public final void writeExternal( ObjectOutput out ) throws IOException
  {
    // The decoded image is not written; readers decode again.
    out.writeObject( buffer );
    out.writeInt( offset );
    out.writeInt( length );
  }

  /**
   * Read the buffer, offset and length.
   */
  public final void readExternal( ObjectInput in ) throws IOException, ClassNotFoundException
  {
    buffer = (byte[])in.readObject();
    offset = in.readInt();
    length = in.readInt();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int hashCode()
  {
    if( hash != 0 )
    {
      return hash;
    }

    for( int i = 0; i < buffer.length; i++ )
    {
      // Hashes the whole array, ignoring offset and length.
      hash = hash * 31 + buffer[i];
    }
    return hash;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean equals( Object o )
  {

    if( o.getClass() != getClass() )
    {
      return false;
    }
    AbstractDecoder that = (AbstractDecoder)o;

    // A cheap hash check runs before the byte comparison. Like the hash, equality looks at the
    // whole buffer and ignores offset and length.
    if( that.hashCode() != hashCode() )
    {
      return false;
    }

    if( that.buffer.length != buffer.length )
    {
      return false;
    }

    for( int i = 0; i < buffer.length; i++ )
    {
      if( that.buffer[i] != buffer[i] )
      {
        return false;
      }
    }

    return true;
  }

  /**
   * @return the offset in the buffer
   * @description Returns the offset.
   */
  public int getOffset()
  {
    return offset;
  }

  /**
   * @return the number of valid bytes in the buffer
   * @description Returns the length.
   */
  public int getLength()
  {
    return length;
  }

  /**
   * Resolusion for sclae.
   */
  public float getPpmx()
  {
    return ppmx;
  }

  /**
   * Resolusion for sclae.
   */
  public float getPpmy()
  {
    return ppmy;
  }

  /**
   * Resolusion for sclae.
   */
  public void setPpmx( float ppmx )
  {
    this.ppmx = ppmx;
  }

  public void setPpmy( float ppmy )
  {
    this.ppmy = ppmy;
  }

  protected int readInt() throws IOException
  {
    try
    {
      // Little-endian: bytes 28 00 00 00 give 40. The top byte needs no mask because the shift by
      // 24 drops its sign-extended bits.
      int result =
          ( buffer[index] & 0xFF ) + ( ( buffer[index + 1] & 0xFF ) << 8 )
              + ( ( buffer[index + 2] & 0xFF ) << 16 ) + ( buffer[index + 3] << 24 );
      index += 4;
      return result;
    }
    catch( ArrayIndexOutOfBoundsException e )
    {
      // Reading past the buffer end surfaces as an IOException, not an index error.
      throw new IOException( "Premature end of image data" );
    }
  }

  protected int readShort() throws IOException
  {
    try
    {
      // Little-endian: bytes 34 12 give 0x1234.
      int result = ( buffer[index] & 0xFF ) + ( buffer[index + 1] << 8 );
      index += 2;
      return result;
    }
    catch( ArrayIndexOutOfBoundsException e )
    {
      throw new IOException( "Premature end of image data" );
    }
  }

  protected int readRGB24() throws IOException
  {
    try
    {
      // Bytes are stored blue, green, red: 10 20 30 gives 0xFF302010, always opaque.
      int result =
          0xFF000000 | ( buffer[index] & 0xFF ) | ( ( buffer[index + 1] & 0xFF ) << 8 )
              | ( ( buffer[index + 2] & 0xFF ) << 16 );
      index += 3;
      return result;
    }
    catch( ArrayIndexOutOfBoundsException e )
    {
      throw new IOException( "Premature end of image data" );
    }
  }

  protected int readRGB16() throws IOException
  {
    int pixelValue = readShort();
    // 5-5-5 layout with the top bit ignored. Each 5-bit channel moves to the top of its byte:
    // 0x7FFF gives 0xFFF8F8F8.
    int r = ( ( pixelValue & 0x7c00 ) ) >> 7;
    int g = ( ( pixelValue & 0x03e0 ) ) >> 2;
    int b = ( ( pixelValue & 0x001f ) ) << 3;
    return 0xff000000 | b | ( g << 8 ) | ( r << 16 );
  }

  protected byte readByte() throws IOException
  {
    try
    {
      return buffer[index++];
    }
    catch( ArrayIndexOutOfBoundsException e )
    {
      throw new IOException( "Premature end of image data" );
    }
  }

  protected void setIndexTo( int index )
  {
    this.index = index;
  }

  protected void skipBytes( int count ) throws IOException
  {
    // Negative counts move backwards. Only running past the end is checked; stopping exactly at
    // the end is allowed.
    index += count;
    if( index > buffer.length )
    {
      throw new IOException( "Premature end of image data" );
    }
  }
}
