package com.inet.html.views;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;

import javax.swing.text.BadLocationException;
import javax.swing.text.Segment;

/** Extend the Painter to use a angel for painting. 
 * 
 */
public class RotationPainter extends ContentPainter {

    /** 90 degree angle in Radian */
    private static final double NINETY_DEGREES = Math.toRadians( 90 );
    /** 180 degree angle in Radian */
    private static final double ONE_EIGHTY_DEGREES = Math.toRadians( 180 );
    
    /**
     * Use this as char orientation if the glyph should be drawn right rotated. 
     */
    public static final int GLYPH_RIGHT = 1;
    /**
     * Use this as char orientation if the glyph should be drawn left rotated. 
     */
    public static final int GLYPH_LEFT = 2;
    /**
     * Use this as char orientation if the glyph should be drawn 180 degree rotated. 
     */
    public static final int GLYPH_DOWN = 3;
    /**
     * Use this as char orientation if the glyph should be drawn not rotated. 
     */
    public static final int GLYPH_UP = 4;
    
    private final int glyphOrientation;
    private ContentView view;
    private float[] charWidth;
    /**
     * Create a new Painter with the given char orientation. 
     * 
     * @param glyphOrientation the char orientation
     * @param view ContentView which is painting
     */
    public RotationPainter( int glyphOrientation, ContentView view ){
        super( view );
        this.glyphOrientation = glyphOrientation;
        this.view = view;
    }

    @Override
    public void setView( ContentView view ) {
        super.setView( view );
        this.view = view;
    }
    
    /**
     * The character is ignored: every rotated glyph takes ascent plus descent along the line,
     * whatever its own width.
     */
    private int getRotationCharWidth( char c ) {
        return getAscent() + getDescent();
    }
    
    /**
     * Rotate the char length if the orientation is left or right. 
     */
    protected float calculateWidth() {
        try {
            switch(glyphOrientation){
                case GLYPH_RIGHT:case GLYPH_LEFT:
                    // Left or right rotated text is as wide as one font height per char. For
                    // example, ascent 12 and descent 3 with 4 chars gives 60.
                    return getRotationCharWidth( ' ' ) * view.getSegment().count;
                default:
                    return super.calculateWidth();
            }
        } catch( BadLocationException e1 ) {
            // If the text can't be read, the width falls back to 1.
            return 1;
        }
        
    }

    /**
     * Paint the View @ glyhOrientation 
     */
    public void paint( Graphics g, Shape allocation, int startOffset, int length, int space ) {
        try{
            Rectangle alloc;
            if( allocation instanceof Rectangle ) {
                alloc = (Rectangle)allocation;
            } else {
                alloc = allocation.getBounds();
            }
            int x = alloc.x;
            int y = alloc.y+space;
            Segment s = view.getSegment();
            switch(glyphOrientation){
                case GLYPH_UP:
                    // Unrotated text is drawn in one call, without stepping through the chars.
                    g.drawString( s.toString().substring( startOffset, startOffset+length ), x, y );
                    break;
                default:
                    drawTabbedText( s, x, y, g, startOffset, length );
                    break;
            }
        }catch( BadLocationException ex ){
            
        }
    }
    
    /**
     * Paint within a orientation.  
     * 
     * @param s Segment to draw
     * @param x x position
     * @param y y position
     * @param g Graphics to draw
     * @param startOffset start offset
     * @param length number of chars
     * @return the end x location
     */
    private final int drawTabbedText(Segment s, int x, int y, Graphics g, final int startOffset, final int length) {
        float currentX = x;
        float nextX = x;

        char[] txt = s.array;
        int txtOffset = s.offset+startOffset;
        // The end is clamped to the segment, so a length running past it draws only the chars that
        // exist.
        int flushInd = s.offset+Math.min(startOffset+length,s.count);

        for (int i = txtOffset; i < flushInd; i++){
            float charLength = 0;
            if( charWidth != null ) {
                final int textPos = i - txtOffset + startOffset;
                // charWidth holds running offsets with count+1 entries, so the difference of
                // neighbours is the width of one char. It stays null for GLYPH_DOWN and GLYPH_UP,
                // which then use the font metrics instead.
                charLength = charWidth[textPos+1] - charWidth[textPos];
            } else {
                charLength = getFontMetrics().charWidth( txt[i] );
            }
            // Each char gets its own copy, so the rotation of one char never carries over to the
            // next one.
            Graphics2D g2d = (Graphics2D)g.create();
            switch(glyphOrientation){
                case GLYPH_RIGHT:
                    g2d.rotate( NINETY_DEGREES, currentX, y );
                    // The glyph is rotated about its baseline point and then shifted so it sits
                    // centred in its font height cell.
                    g2d.translate( -(charLength+getAscent()-getDescent()) / 2, -getDescent() );
                    nextX += getRotationCharWidth( txt[i] );
                    break;
                case GLYPH_LEFT:
                    g2d.rotate( -NINETY_DEGREES, currentX, y );
                    g2d.translate( (getAscent()-getDescent()-charLength) / 2, getAscent() );
                    nextX += getRotationCharWidth( txt[i] );
                    break;
                case GLYPH_DOWN:
                    g2d.rotate( ONE_EIGHTY_DEGREES, currentX, y );
                    g2d.translate( -charLength, getAscent()-getDescent() );
                    nextX += charLength;
                    break;
                default:
                    nextX += charLength;
                    break;
            }
            g2d.drawChars(txt, i, 1, Math.round( currentX ), y);
            g2d.dispose();
            currentX = nextX;
        }
        return Math.round( currentX );      
    }

    /**
     * Calculate char offsets with translation. 
     */
    protected void calculateCharOffsets( Segment s ) {
        super.calculateCharOffsets( s );
        // This relies on GLYPH_RIGHT and GLYPH_LEFT being the two lowest constants. The unrotated
        // offsets are kept in charWidth so glyph widths stay known while drawing. The offsets used
        // for mouse mapping are replaced with one font height per char.
        if( glyphOrientation <= GLYPH_LEFT ) {
            charWidth = getCharOffsets();
            // we create a substitution of the offset for proper mouse position;
            float[] offsets = new float[s.count+1];
            offsets[0] = 0;
            for( int i=1; i<=s.count; i++ ) {
                offsets[i] = offsets[i-1] + getRotationCharWidth( s.array[s.offset+i-1] );
            }
            setCharOffsets( offsets );
        }
    }

    public int getGlyphOrientation() {
        return glyphOrientation;
    }

    @Override
    public ContentPainter copy( ContentView view ) {
        return new RotationPainter(glyphOrientation, view);
    }
    
}
