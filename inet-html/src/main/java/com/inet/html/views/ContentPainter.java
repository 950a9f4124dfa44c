package com.inet.html.views;

import com.inet.html.utils.Logger;

import java.awt.Container;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;

import javax.swing.text.BadLocationException;
import javax.swing.text.Position;
import javax.swing.text.Segment;

/**
 * Paints the text of a {@link ContentView}.
 */
public class ContentPainter {

  private ContentView view;

  private boolean charOffsetsSet;

  /**
   * array with length of str.length()+1. The first element is always 0. The i'th element is the width of the first
   * i characters.
   */
  private float[] charOffsets;

  private float width = -1;

  private int ascent;

  private int descent;

  private boolean isReversed;

  private int height;

  private static final Font FALLBACK_FONT = new Font( "Sans Serif", Font.PLAIN, 12 );

  /**
   * Creates a new instance
   *
   * @param view the view
   */
  public ContentPainter( ContentView view ) {
    this.view = view;
  }

  /**
   * Sets a view for which this painter paints text.
   *
   * @param view the view
   */
  public void setView( ContentView view ) {
    this.view = view;
  }

  /**
   * @return return the painting span for this text view.
   */
  public float getSpan() {
    // Once offsets were requested the span is the larger of their end entries, the width of the
    // whole text (reversed content stores it first); if
    // they could not be built, the span is 0 instead of the measured width.
    if( charOffsetsSet ) {
      if( charOffsets != null ) {
        return Math.max( charOffsets[0], charOffsets[charOffsets.length - 1] );
      }
    } else {
      // A negative width marks it as not yet measured; reset sets it to -1.
      if( width < 0 ) {
        return ( width = calculateWidth() );
      } else {
        return width;
      }
    }
    return 0;
  }

  protected float calculateWidth() {
    try {
      Segment text = view.getSegment();
      Rectangle2D bounds = view.getFont().getStringBounds( text.array, text.offset, text.offset + text.count,
          view.getRenderContext().getFontRenderContext() );
      return (float)bounds.getWidth();
    } catch( Throwable e ) {
      if( Logger.doesLog( 1 ) ) {
        Logger.error( e );
      }
    }
    // A failed measurement yields a width of 1 so the view keeps a nonzero span.
    return 1f;
  }

  /**
   * @return ascent of the text-painter
   */
  public int getAscent() {
    return ascent;
  }

  /**
   * @return descent of the text-painter
   */
  public int getDescent() {
    return descent;
  }

  /**
   * @return the height
   */
  public int getHeight() {
    return height;
  }

  protected Metrics getFontMetrics() {
    Font f = view.getFont();
    float scaleFactor = 100f;
    // Metrics are taken from a font 100 times larger and divided back by the scale, keeping
    // fractional ascent, descent and leading that integer FontMetrics would round away at normal
    // size; a 12pt font is measured at 1200pt.
    f = f.deriveFont( f.getSize2D() * scaleFactor );
    Container c = view.getRenderContext().getTextContainer();
    FontMetrics metrics = c != null ? c.getFontMetrics( f ) : Toolkit.getDefaultToolkit().getFontMetrics( f );
    // A zero metric height means the font could not be measured; the fallback keeps the scaled
    // size and the style so the result is still divided by the same scale factor.
    if( metrics.getHeight() == 0 && f.getSize() > 0 ) {
      f = FALLBACK_FONT.deriveFont( f.getSize2D() ).deriveFont( f.getStyle() );
      metrics = c != null ? c.getFontMetrics( f ) : Toolkit.getDefaultToolkit().getFontMetrics( f );
    }
    return new Metrics( metrics, scaleFactor );
  }

  /**
   * Wrapper for metrics.
   * Metrics are encoded with high value values and the scale factor is used to convert the
   * resulting font size to a lower, more human friendly value.
   */
  protected static class Metrics {

    private FontMetrics metrics;

    private float scale;


    /**
     * Initializes the Metrics instance.
     *
     * @param metrics the scaled font metrics
     * @param scale the scale factor of the metrics
     */
    public Metrics( FontMetrics metrics, float scale ) {
      this.metrics = metrics;
      this.scale = scale;
    }

    /**
     * Get the ascent.
     */
    public float getAscent() {
      return metrics.getAscent() / scale;
    }

    /**
     * Get the descent.
     */
    public float getDescent() {
      return metrics.getDescent() / scale;
    }

    /**
     * Get the height.
     */
    public float getHeight() {
      return metrics.getHeight() / scale;
    }

    /**
     * Get the leading.
     */
    public float getLeading() {
      return metrics.getLeading() / scale;
    }

    /**
     * Returns the width of the character.
     *
     * @param c char
     * @return float
     */
    public float charWidth( char c ) {
      return metrics.charWidth( c ) / scale;
    }
  }

  /**
   * @param g for painting
   * @param allocation rectangle in which the view should be painted
   * @param start index
   * @param length in characters, the text-width to paint
   * @param raisedPosition vertical align of the rectangle
   */
  public void paint( Graphics g, Shape allocation, int start, int length, int raisedPosition ) {
    try {
      Rectangle alloc = allocation instanceof Rectangle ? (Rectangle)allocation : allocation.getBounds();
      int x = alloc.x;
      int y = alloc.y + raisedPosition;
      @SuppressWarnings( "deprecation" )
      Segment text = view.getSegment();
      g.setFont( view.getFont() );
      // start and length index into the view's own segment text, not document offsets.
      g.drawString( text.toString().substring( start, start + length ), x, y );
    } catch( BadLocationException e ) {
      // can't render,should never occur
    }
  }

  /**
   * @param pos for which the shape/rectangle must be found
   * @param bias may be forward or backwards
   * @param allocation rectangle in which the view should be painted
   * @return the smallest shape the rectangle, which starts at the given caret position until its end
   * @throws BadLocationException never
   */
  public Shape modelToView( int pos, Position.Bias bias, Shape allocation ) throws BadLocationException {
    float[] charOffsets = getCharOffsets();
    Rectangle rect = allocation.getBounds();
    int offset = view.getStartOffset();
    if( charOffsets == null || charOffsets.length == 0 ) {
      // Without offsets the caret sits at the left or right edge depending on direction and bias,
      // and is given a width of at least 1 below.
      if( ( !view.isNativeLTR() && bias == Position.Bias.Forward ) || ( view.isNativeLTR() && bias == Position.Bias.Backward ) ) {
        rect.x += rect.width;
      }
    } else {
      // With offsets known the caret is a zero-width line at that offset; pos beyond the text is
      // clamped to the last entry, the full span.
      rect.x = (int)( rect.x + charOffsets[Math.min( pos - offset, charOffsets.length - 1 )] );
      rect.width = 0;
      return rect;
    }
    if( rect.width == 0 ) {
      rect.width = 1;
    }

    return rect;
  }

  /**
   * Returns the offset in the model of text-position given by <code>x</code> on the line given by <code>y</code>
   *
   * @param x the x-position in pixeln in view coordinates
   * @param y the y-position in pixeln in view coordinates
   * @param allocation rectangle in which the text is painted
   * @param biasReturn a {@link Position.Bias} array for the returning result
   * @return an <code>offset</code> into a data model
   */
  public int viewToModel( float x, float y, Shape allocation, Position.Bias[] biasReturn ) {
    Rectangle rect = allocation.getBounds();
    // Points left of or right of the text map to the start or end, swapped for right-to-left
    // views.
    if( x < rect.x ) {
      return view.isNativeLTR() ? view.getStartOffset() : view.getEndOffset();
    }
    if( x > rect.x + getSpan() ) {
      return view.isNativeLTR() ? view.getEndOffset() : view.getStartOffset();
    }

    float[] charOffsets = getCharOffsets();
    int offset = view.getStartOffset();
    if( charOffsets == null || charOffsets.length == 0 ) {
      return offset;
    }
    int textOffset = 1; // simply: ignore index 0
    float prevPos = charOffsets[0];
    float nextPos = charOffsets[0];
    if( view.isNativeLTR() ) {
      // find the character containing x; the nearer of its two edges decides the returned position
      while( nextPos + rect.x <= x ) {
        if( textOffset >= charOffsets.length ) {
          break;
        }
        prevPos = nextPos;
        nextPos = charOffsets[textOffset];
        float diff = nextPos - prevPos;
        if( nextPos + rect.x >= x ) {
          // The left half of a character returns the position before it with forward bias, the
          // right half the position after it with backward bias.
          if( prevPos + rect.x + diff / 2 >= x ) {
            biasReturn[0] = Position.Bias.Forward;
            return textOffset + offset - 1;
          }
          biasReturn[0] = Position.Bias.Backward;
          return textOffset + offset;
        }
        textOffset++;
      }
    } else {
      // RTL: the offsets decrease, so search for the first offset left of x
      while( nextPos + rect.x >= x ) {
        if( textOffset >= charOffsets.length ) {
          break;
        }
        prevPos = nextPos;
        nextPos = charOffsets[textOffset];
        float diff = nextPos - prevPos;
        if( nextPos + rect.x < x ) {
          // Mirror of the LTR rule for decreasing offsets: the nearer edge of the character under
          // x decides the returned position.
          if( prevPos + rect.x + diff / 2 < x ) {
            biasReturn[0] = Position.Bias.Forward;
            return textOffset + offset - 1;
          }
          biasReturn[0] = Position.Bias.Backward;
          return textOffset + offset;
        }
        textOffset++;
      }
    }
    // Running off the end of the array means x lies past the last edge, so the position after the
    // last character is returned.
    if( textOffset == charOffsets.length ) {
      return textOffset + offset - 1;
    }
    return offset;
  }

  /**
   * Sync the offsets before painting
   */
  public void sync() {
    Metrics metrics = getFontMetrics();
    float lead = metrics.getLeading();
    float localAscent = metrics.getAscent();
    float localDescent = metrics.getDescent();
    localAscent += lead / 2f;
    localDescent += lead / 2f;
    height = Math.round( localAscent + localDescent );
    ascent = Math.round( localAscent );
    descent = Math.round( localDescent );
    float ascD = ascent - localAscent;
    float desD = descent - localDescent;
    // Rounding ascent and descent separately can differ by one from the rounded sum, e.g. 9.5 and
    // 3.5 round to 10 and 4 while the height is 13; the part rounded further up is reduced, or the
    // part rounded further down is raised, so ascent + descent always equals height.
    if( ascent + descent > height ) {
      if( ascD > desD ) {
        ascent--;
      } else {
        descent--;
      }
    }
    if( ascent + descent < height ) {
      if( ascD > desD ) {
        descent++;
      } else {
        ascent++;
      }
    }

    // everything changed, so sync the span
    width = calculateWidth();
    charOffsetsSet = false;
  }

  /**
   * @param text segment which contains the whole text. For one {@link ContentView} this segment block contains only
   *          the text which belongs to the view!
   */
  protected void calculateCharOffsets( Segment text ) {
    float[] charOffsets = new float[text.count + 1];
    charOffsets[0] = 0;
    Font font = view.getFont();
    FontRenderContext frc = view.getRenderContext().getFontRenderContext();
    for( int i = 1; i <= text.count; i++ ) {
      // Each entry measures the whole prefix rather than summing single characters, so kerning and
      // ligatures between characters are included; this costs one measurement per character,
      // quadratic in text length.
      charOffsets[i] = (float)font.getStringBounds( text.array, text.offset, text.offset + i, frc ).getBounds().width;
    }
    setCharOffsets( charOffsets );
  }

  /**
   * Array of all rendered offsets. For an integer value a, the <code>charOffsets[a-offset]</code>-element is the
   * width of the leftmost 'a'-chars of the text.
   *
   * @return float[] null if charsOffsets are not known or not yet calculated.
   */
  public float[] getCharOffsets() {
    if( !charOffsetsSet ) {
      // The flag is set before computing, so a failure leaves the array as it was and is not
      // retried until reset or sync.
      charOffsetsSet = true;
      try {
        Segment text = view.getSegment();
        if( text.count == 0 ) {
          // Empty text returns a single zero offset without storing it, so the field keeps its
          // previous value.
          return new float[]{ 0 };
        }
        calculateCharOffsets( text );
      } catch( BadLocationException e ) {
        Logger.error( e );
      } catch( StringIndexOutOfBoundsException ex ) {
        Logger.error( ex );
      }
    }
    return charOffsets;
  }

  /**
   * Much faster: no need to calculate one by the painting
   *
   * @param charOffsets char Offsets array
   */
  public void setCharOffsets( final float[] charOffsets ) {
    this.charOffsetsSet = true;
    // For reversed content the array is stored back to front, so index 0 holds the full width and
    // offsets decrease along the text; the RTL branch of viewToModel relies on this.
    if( isReversed ) {
      float[] reverse = new float[charOffsets.length];
      for( int i = 0; i < charOffsets.length; i++ ) {
        reverse[charOffsets.length - i - 1] = charOffsets[i];
      }
      this.charOffsets = reverse;
    } else {
      this.charOffsets = charOffsets;
    }
  }

  /**
   * @return returns true if the charOffsets are available
   */
  public boolean isCharOffsetsSet() {
    return charOffsetsSet;
  }

  /**
   * @param target new {@link ContentView view}
   * @return a copy of this painter
   */
  public ContentPainter copy( ContentView target ) {
    // The copy keeps no measured state; it measures again for the target view.
    return new ContentPainter( target );
  }

  /**
   * Mark this painter for reversed content (RTL)
   */
  public void setReversed() {
    this.isReversed = true;
  }

  /**
   * @return true if this painter is marked for reversed content
   */
  public boolean isReversed() {
    return isReversed;
  }

  /**
   * Reset and force calculation again
   */
  public void reset() {
    charOffsetsSet = false;
    width = -1;
  }
}
