/*
 * Lays out and paints one run of inline text taken from the document, or from a substitute
 * character array when the text is translated or mirrored. setParent walks the element chain from
 * this content up to the parent view's element. On the way it collects box painters for the inline
 * ancestors, the first colour found for each text decoration, and the letter spacing.
 * setPropertiesFromAttributes resolves the font, symbol mode and text colour, and performPreLayout
 * asks the ContentPainter for width, height and ascent. createFragment clones the view for line
 * breaking and picks a font or symbol translation that can show the fragment's text. paint draws
 * the ancestor boxes, highlights, selected and unselected text under separate clips, and then the
 * decoration lines.
 */
package com.inet.html.views;

import com.inet.html.CssDocument;
import com.inet.html.ViewPainter;
import com.inet.html.css.HTML;
import com.inet.html.css.StyleResolver;
import com.inet.html.finder.AttributeFinder;
import com.inet.html.parser.converter.BorderStyleValue;
import com.inet.html.parser.converter.ColorValue;
import com.inet.html.parser.converter.FontFamily;
import com.inet.html.parser.converter.LengthUnit;
import com.inet.html.parser.converter.TextDecoration;
import com.inet.html.parser.converter.VisibilityValue;
import com.inet.html.parser.converter.WhiteSpace;
import com.inet.html.utils.DOMUtils;
import com.inet.html.utils.Logger;
import com.inet.html.utils.ViewUtils;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.font.LineMetrics;
import java.awt.font.TextAttribute;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JEditorPane;
import javax.swing.event.DocumentEvent;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.Highlighter;
import javax.swing.text.LayeredHighlighter;
import javax.swing.text.Position;
import javax.swing.text.Segment;
import javax.swing.text.StyleConstants;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;

/**
 * Cloneable because createFragment builds each line fragment as a clone; clone below resets the
 * fields that each fragment must decide again.
 */
public class ContentView extends BoxView implements Cloneable {

    /**
     * Font used to measure and draw the text; it may carry TRACKING from letter spacing or be a
     * fallback font chosen in createFragment, and it is nulled when the view is detached.
     */
    private Font font;
    /**
     * Box painters of inline ancestors, filled innermost element first; stays null when no
     * ancestor has a relevant painter.
     */
    private BoxPainter[] painters;

    /**
     * True only when the element's font family is symbolic and the render context allows font
     * fallback.
     */
    private boolean useSymbolTransform = false;
    /**
     * Decoration colours: each holds the colour of the innermost element that asked for that line,
     * and a null colour means that line is not drawn.
     */
    private Color underLineColor;
    private Color overLineColor;
    private Color throughLineColor;

    /**
     * Letter spacing in pixels, truncated to a short when set in setParent.
     */
    private short letterSpacing;

    // every content can contain a symbol content array that
    // will be used and the text of the document will
    // be ignored.
    private char[] symbolContent = null;
    /**
     * Cached String form of symbolContent; it must be reset to null whenever symbolContent is
     * replaced, or getText returns stale text.
     */
    private String symbolContentString = null;

    /**
     * Colour for unselected text; BLACK when no COLOR attribute resolves.
     */
    private Color textColor;

    private boolean isBreakable = false;

    /**
     * One of the CJK_TYPE constants; only CJK_TYPE_CHARACTER changes behaviour here, in
     * getMinimumSpan.
     */
    private int cjkType = CJK_TYPE_NONE;
    /** Uses no CJK optimization */
    public static final int    CJK_TYPE_NONE        = 0;
    /** Uses CJK optimization for punctuations*/
    public static final int    CJK_TYPE_PUNCTUATION = 1;
    /** Uses CJK optimization for CJK characters */
    public static final int    CJK_TYPE_CHARACTER   = 2;

    /**
     * Measures and draws the characters; each view owns its own painter, and clone gives the copy
     * a new one bound to the copy.
     */
    private ContentPainter painter;

    /**
     * Ascent from the last pre-layout, used as the text's baseline offset from the top of the
     * allocation.
     */
    private int baseline;

    /**
     * Creates a new instance of ContentView
     */
    public ContentView( Element elem ) {
        super( elem );
        // The painter is bound to this view at construction, so it can read this view's font and
        // text.
        painter = new ContentPainter( this );
    }

    public ContentView( Element elem, ViewPainter painter ) {
        super( elem, painter );
        this.painter = new ContentPainter( this );
    }

    public ContentView( Element elem, ViewPainter target, ContentPainter contentPainter ) {
        super( elem, target );
        this.painter = contentPainter;
        // A supplied painter is rebound to this view so its measurements use this view's element
        // and font.
        contentPainter.setView( this );
    }

    @Override
    public void setParent( View parent ) {
        // Re-attaching to the same parent is skipped, so painters and decoration colours are not
        // collected a second time.
        if( getParent() != null && getParent() == parent ) {
            return;
        }
        super.setParent( parent );
        // Detaching clears every derived style field. This matters because the walk below only
        // fills a decoration colour while it is still null, so stale colours would otherwise
        // survive a later attach.
        if( parent == null ) {
            font = null;
            painters = null;
            overLineColor = null;
            underLineColor = null;
            throughLineColor = null;
            painter.reset();
            return;
        }
        Element node = getElement();
        // content elements can have virtual style tags as parents
        // if the style of virtual tags is not retreived from the document.
        // Ignore this style tag then, since we retrieved the style from the parent already
        CssDocument cssDocument = (CssDocument)getDocument();
        // When styles of virtual tags are not read, a CONTENT tag carries no style of its own, so
        // the walk starts at its parent element instead.
        if( !cssDocument.readStylesOfVirtualTags()
            && node.getAttributes().getAttribute( StyleConstants.NameAttribute ) == HTML.Tag.CONTENT ) {
            node = node.getParentElement();
        }

        Element parentElement = parent.getElement();
        // content elements can have virtuell style tags as parents
        // if the style of virtual tags is not retreived from the document.
        // Use the parent of the virtual tag as parent then, since we
        // ignore the style of virtual tags
        if( parentElement.getAttributes().getAttribute( StyleConstants.NameAttribute ) == HTML.Tag.IMPLIED ) {
            parentElement = parentElement.getParentElement();
        }

        // Created lazily, so no list is allocated when no ancestor has a visible box.
        ArrayList<IBoxPainter> relevantPainters = null;

        // walk backwards and add an impact to all inline styles
        while( node != parentElement && node != null ) {
            IBoxPainter boxPainter = BoxPainter.createBoxPainter( (BoxView)parent, this, node );
            if( boxPainter.isRelevant() ) {
                if( relevantPainters == null ) {
                    relevantPainters = new ArrayList<>();
                }
                relevantPainters.add( boxPainter );
            }
            TextDecoration dec = StyleResolver.getAttributeValue( node, AttributeFinder.TEXT_DECORATION );
            if( dec != null && dec.getDecoration() != TextDecoration.NONE ) {
                ColorValue colorValue = StyleResolver.getAttributeValue( node, AttributeFinder.COLOR );
                // A missing COLOR leaves the decoration colour null, so that line is not drawn
                // unless an outer element supplies a colour later in the walk.
                Color color = (colorValue != null) ? colorValue.getValue() : null;
                int decoration = dec.getDecoration();
                // LINE_THROUGH, UNDERLINE and OVERLINE are single bits. A run may combine several.
                if( (decoration & TextDecoration.LINE_THROUGH) != 0 ) {
                    // The innermost colour wins. For example, a red underlined span inside a blue
                    // underlined link gives underLineColor red, because the later blue visit sees
                    // a non-null value.
                    throughLineColor = (throughLineColor == null) ? color : throughLineColor;
                }
                if( (decoration & TextDecoration.UNDERLINE) != 0 ) {
                    underLineColor = (underLineColor == null) ? color : underLineColor;
                }
                if( (decoration & TextDecoration.OVERLINE) != 0 ) {
                    overLineColor = (overLineColor == null) ? color : overLineColor;
                }
            }
            node = node.getParentElement();
        }

        // the loop above stops before the parent element, so read its decoration here
        TextDecoration dec = StyleResolver.getAttributeValue( parentElement, AttributeFinder.TEXT_DECORATION );
        if( dec != null && dec.getDecoration() != TextDecoration.NONE ) {
            ColorValue colorValue = StyleResolver.getAttributeValue( parentElement, AttributeFinder.COLOR );
            Color color = (colorValue != null) ? colorValue.getValue() : null;
            int decoration = dec.getDecoration();
            if( (decoration & TextDecoration.LINE_THROUGH) != 0 ) {
                throughLineColor = (throughLineColor == null) ? color : throughLineColor;
            }
            if( (decoration & TextDecoration.UNDERLINE) != 0 ) {
                underLineColor = (underLineColor == null) ? color : underLineColor;
            }
            if( (decoration & TextDecoration.OVERLINE) != 0 ) {
                overLineColor = (overLineColor == null) ? color : overLineColor;
            }
        }

        // The array is only assigned when something was collected; otherwise it keeps its previous
        // value, which is null after a detach.
        if( relevantPainters != null && relevantPainters.size() > 0 ) {
            painters = new BoxPainter[relevantPainters.size()];
            relevantPainters.toArray( painters );
        }

        // Letter spacing is read from the parent view's element, not from the inline chain walked
        // above.
        LengthUnit spacingValue = StyleResolver.getAttributeValue( parentElement, AttributeFinder.LETTER_SPACING );
        if( spacingValue != null ) {
            // The length is resolved against this view with 0 as the reference value, then cast to
            // a short, dropping any fraction.
            letterSpacing = (short)spacingValue.calculateValue( 0, this );
            if( letterSpacing != 0 ) {
                Map<TextAttribute, Object> map = new HashMap<>();
                // TRACKING is a fraction of the font size. For example, 2 pixels on a 16 point
                // font gives 0.125. The font must already be set when this branch runs, since it
                // is dereferenced here.
                map.put( TextAttribute.TRACKING, letterSpacing / font.getSize2D() );
                font = font.deriveFont( map );
            }
        }
    }

    @Override
    protected void setPropertiesFromAttributes( boolean override ) {
        // Without a parent no style context exists, so nothing is resolved until setParent
        // attaches the view.
        if( getParent() == null ) {
            return;
        }
        // contents font needs overriding, they need to be drawn at their beginning
        super.setPropertiesFromAttributes( true );

        // A font already derived in setParent or chosen in createFragment is kept; the render
        // context is only asked when none is set.
        if( font == null ) {
            font = getRenderContext().getFont( this, false );
        }

        Object obj = StyleResolver.getAttributeValue( getElement(), AttributeFinder.FONT_FAMILY );
        if( obj != null ) {
            useSymbolTransform = ((FontFamily)obj).isSymbolic() && getRenderContext().isFontFallbackAllowed();
        }

        // The content painter is synced after the font is known, so its metrics match the font
        // used for drawing.
        getContentPainter().sync();

        ColorValue colorValue = AttributeFinder.COLOR.getAttributeValue( this );
        if( colorValue != null ) {
            textColor = colorValue.getValue();
        } else {
            textColor = Color.BLACK;
        }
    }

    /**
     * Block properties such as margins and padding do not apply to an inline run.
     */
    @Override
    protected void setBlockProperties() {
        // do nothing
    }

    /**
     * External size requests are ignored; the size is only set by performPreLayout through
     * super.setSizeContent.
     */
    @Override
    public void setSize( float width, float height ) {
        // do nothing
    }

    @Override
    public void setSizeContent( float width, float height ) {
        // do nothing
    }

    public boolean isUseSymbolTransform() {
        return useSymbolTransform;
    }

    /**
     * Splits the run for line breaking. If cloning fails, this unsplit view is returned instead.
     */
    @Override
    public View createFragment( int p0, int p1 ) {
        try {
            ContentView v = (ContentView)clone();
            v.setStartAndEndOffset( p0, p1 );
            if( getRenderContext().isRefreshFontRequiredOnSplit() ) {
                v.font = getRenderContext().getFont( v, false );
            }
            try {
                String text = v.getText();
                // The fragment is returned as is when there is no text, or when it is not symbolic
                // and either its font shows every character or fallback is not allowed;
                // canDisplayUpTo returns -1 when every character can be shown.
                if( text == null || (!v.useSymbolTransform && (v.font.canDisplayUpTo( text ) < 0 || !getRenderContext().isFontFallbackAllowed())) ) {
                    return v;
                } else {
                    // maybe the font cant show the content?
                    char[] symbolText = FontFamily.translateSymbolic( text.toCharArray() );

                    // A symbolic fragment whose font can show the translated characters is drawn
                    // from the translation.
                    if( v.useSymbolTransform && v.font.canDisplayUpTo( symbolText, 0, symbolText.length ) < 0 ) {
                        // use the symbolic stuff
                        v.symbolContent = symbolText;
                        return v;
                    } else {
                        // Otherwise the render context is first asked for a fallback font for the
                        // document text; if it gives one, any translation is dropped.
                        Font newFont = getRenderContext().getFont( v, true );
                        if( newFont != null ) {
                            v.font = newFont;
                            v.symbolContent = null;
                            return v;
                        }

                        // With no fallback font, a symbolic fragment, or one whose font also fails
                        // on the translation, installs the translation and asks for a fallback
                        // font again. If none is found, it goes back to the document text.
                        if( v.useSymbolTransform || v.font.canDisplayUpTo( symbolText, 0, symbolText.length ) >= 0 ) {
                            v.symbolContent = symbolText;
                            newFont = getRenderContext().getFont( v, true );
                            if( newFont != null ) {
                                v.font = newFont;
                                return v;
                            } else {
                                v.symbolContent = null;
                                return v;
                            }
                        } else {
                            // Reached only when the font shows the translated text but not the
                            // original, so the translation is used with the current font.
                            v.symbolContent = symbolText;
                            return v;
                        }
                    }
                }
            } catch( BadLocationException ex ) {
                if( Logger.doesLog( 1 ) ) {
                    Logger.error( ex );
                }
                return v;
            } finally {
                //field font of fragment could have been modified
                v.setPropertiesFromAttributes( true );
                v.performPreLayout();
            }
        } catch( CloneNotSupportedException ex ) {
            if( Logger.doesLog( 1 ) ) {
                Logger.error( ex );
            }
            return this;
        }
    }

    @Override
    public float getPreferredSpan( int axis ) {
        // Axis 2 is a private channel for the baseline, which paint reads as its vertical text
        // offset.
        switch( axis ) {
            case View.X_AXIS:
                return getContentWidth();
            case 2: // baseline
                return baseline;
            case View.Y_AXIS:
            default:
                return getContentHeight();
        }
    }

    @Override
    public void performPreLayout() {
        // Sizes are measured only in STATUS_REQ_PRELAYOUT. In other states the previous size is kept.
        if( getStatus() != STATUS_REQ_PRELAYOUT ) {
            return;
        }
        //reads the metrics for the char offsets
        getContentPainter().sync();

        // Baseline, width and height all come from the painter's metrics for the current font and
        // text, so they stay consistent with what paint draws.
        baseline = getContentPainter().getAscent();
        float width = getContentPainter().getSpan();
        int height = getContentPainter().getHeight();

        super.setSizeContent( width, height );
    }

    @Override
    public float getMinimumSpan( int axis ) {
        if( axis == X_AXIS ) {
            // CJK characters may break after any character, so the minimum is the width of the first one
            if( getCJKType() == ContentView.CJK_TYPE_CHARACTER ) {
                // Char offsets hold the x position before each character, so index 1 is the end of
                // the first character. For example, offsets {0, 12, 24} give a minimum width of
                // 12.
                return getTextLength() > 0 ? getContentPainter().getCharOffsets()[1] : 0;
            } else {
                return getPreferredSpan( axis );
            }
        }
        return super.getMinimumSpan( axis );
    }

    @Override
    public Shape modelToView( int pos, Shape a, Position.Bias b ) throws BadLocationException {
        // Hit testing and caret placement are delegated to the content painter, which owns the
        // character offsets.
        return getContentPainter().modelToView( pos, b, a );
    }

    @Override
    public int viewToModel( float x, float y, Shape a, Position.Bias[] bias ) {
        return getContentPainter().viewToModel( x, y, a, bias );
    }

    @Override
    public void paint( Graphics g, Shape allocation ) {
        if( getVisibility() != VisibilityValue.VISIBLE ) {
            return;
        }
        // The allocation must be a Rectangle. rect is the same object and is changed temporarily
        // while the box painters run.
        Rectangle rect = (Rectangle)allocation;

        if( g.getClip() != null && !g.getClip().intersects( rect ) ) {
            return;
        }

        if( isCanceledByPainter( g, allocation ) ) {
            return;
        }

        try {
            // first paint all surrounding boxes
            if( painters != null && painters.length > 0 ) {
                // iterate backwards through the array because it was filled backwards
                for( int i = painters.length - 1; i >= 0; i-- ) {
                    IBoxPainter painter = painters[i];
                    // modify rect bounds because box borders start outside of content area
                    rect.y -= painter.getTopBorderPadding();
                    rect.height += (painter.getTopBorderPadding() + painter.getBottomBorderPadding());

                    //paint the styles, the first must paint border and background, since the
                    //second one can be a smaller paiter
                    painter.paint( g, rect, i == 0 ? getTopPainterType() : IBoxPainter.PAINT_MODE_CENTER, this );

                    rect.y += painter.getTopBorderPadding();
                    rect.height -= (painter.getTopBorderPadding() + painter.getBottomBorderPadding());
                }
            }
            JEditorPane textContainer = getRenderContext().getTextContainer();
            int start = getStartOffset();
            int end = getEndOffset();

            // -1 means no selection. A collapsed selection counts as none, and markers never take
            // part in selection.
            int hlStart = -1;
            int hlEnd = -1;
            if( !isMarker() ) {
                hlStart = getRenderContext().getSelectionStart();
                hlEnd = getRenderContext().getSelectionEnd();
                if( hlStart == hlEnd ) {
                    hlStart = -1;
                    hlEnd = -1;
                }
            }

            Color selectionColor = null;
            if( textContainer != null && !isMarker() ) {
                Highlighter highlighter = textContainer.getHighlighter();

                // for background highlighting we need to paint before the layout highlighting
                if( highlighter instanceof LayeredHighlighter ) {
                    ((LayeredHighlighter)highlighter).paintLayeredHighlights( g, start, end, allocation, textContainer, this );
                }
                selectionColor = textContainer.getSelectedTextColor();
            }

            // get text
            String text = getText();
            // The baseline from pre-layout, added to rect.y for text and decorations.
            int yOffset = (int)getPreferredSpan( 2 );
            if( text != null ) {
                g.setFont( font );

                Shape oldclip = null;
                // The split painting is needed only when the selection overlaps this run, a
                // selection colour exists and differs from the text colour; otherwise a single
                // pass in text colour is enough.
                if( hlStart < end && hlEnd >= start && selectionColor != null && getRenderContext().paintSelection() && selectionColor.getRGB() != textColor.getRGB() )
                {
                    //paint selections text color
                    oldclip = g.getClip();

                    float[] charOffsets = getContentPainter().getCharOffsets();
                    int textLen = getTextLength();
                    // Offsets relative to the run. For example, a run covering 10 to 20 with
                    // selection 13 to 17 gives gap1Offset 3 and gap2Offset 7, so the highlight
                    // spans charOffsets[3] to charOffsets[7].
                    int gap1Offset = start < hlStart ? (hlStart - start) : 0;
                    int gap2Offset = end > hlEnd ? (hlEnd - start) : textLen;

                    float gap1Pos = charOffsets[gap1Offset];
                    float gap2Pos = charOffsets[gap2Offset];
                    Rectangle rLeft = null;
                    Rectangle rHighlight = null;
                    Rectangle rRight = null;

                    // min and abs keep the width positive if the offsets run right to left. Every
                    // piece is also clipped to the caller's clip.
                    rHighlight = new Rectangle( rect.x + Math.round( Math.min( gap1Pos, gap2Pos ) ), rect.y,
                        Math.round( Math.abs( gap2Pos - gap1Pos ) ), rect.height );
                    if( oldclip != null ) {
                        rHighlight = rHighlight.intersection( oldclip.getBounds() );
                    }
                    // The unselected left piece exists only when the selection starts after the
                    // run's first character.
                    if( gap1Offset > 0 ) {
                        rLeft = new Rectangle( rect.x, rect.y, Math.round( Math.min( gap2Pos, gap1Pos ) ), rect.height );
                        if( oldclip != null ) {
                            rLeft = rLeft.intersection( oldclip.getBounds() );
                        }
                    }
                    // The right piece runs from the later gap to the total width at
                    // charOffsets[textLen].
                    if( gap2Offset < textLen ) {
                        int offset = Math.round( Math.max( gap1Pos, gap2Pos ) );
                        rRight = new Rectangle( rect.x + offset, rect.y, (int)(charOffsets[textLen] - offset), rect.height );
                        if( oldclip != null ) {
                            rRight = rRight.intersection( oldclip.getBounds() );
                        }
                    }

                    g.setColor( selectionColor );
                    g.setClip( rHighlight );
                    // For a partial selection, decorations inside the highlight are drawn in the
                    // selection colour here, because the general pass below draws them in their
                    // own colours.
                    if( hlStart > start || hlEnd < end ) {
                        // the end of line character is not drawn in here
                        // however its selection mark would need to be drawn
                        drawTextDecorations( g, yOffset + rect.y, rHighlight.x, rHighlight.width, selectionColor );
                    }
                    getContentPainter().paint( g, rect, 0, text.length(), yOffset );

                    // With unselected text on both sides, the left side is painted now and the
                    // clip is left on the right side for the general pass below. With only one
                    // side, the clip is set to that side.
                    if( rLeft != null && rRight != null ) {
                        g.setColor( textColor );
                        g.setClip( rLeft );
                        getContentPainter().paint( g, allocation, 0, text.length(), yOffset );
                        if( getRenderContext().paintSelection() ) {
                            drawTextDecorations( g, rect.y + yOffset, rLeft.x, rLeft.width, null );
                        }
                        g.setClip( rRight );
                    } else {
                        g.setClip( rLeft != null ? rLeft : rRight );
                    }
                }

                // Runs when there was no split selection pass, or for the unselected remainder of
                // a partial selection, using whatever clip is current.
                if( oldclip == null || hlStart > start || hlEnd < end ) {
                    g.setColor( textColor );
                    getContentPainter().paint( g, allocation, 0, text.length(), yOffset );
                    Rectangle bounds = oldclip != null ? g.getClipBounds() : allocation.getBounds();
                    drawTextDecorations( g, rect.y + yOffset, bounds.x, bounds.width, null );
                }
                // When the selection covers the whole run, all decorations take the selection
                // colour across the full rectangle.
                if( hlStart <= start && hlEnd >= end && selectionColor != null && getRenderContext().paintSelection() ) {
                    // the end of line character is not drawn in here
                    // however its selection mark would need to be drawn
                    drawTextDecorations( g, rect.y + yOffset, rect.x, rect.width, selectionColor );
                }

                // The caller's clip is restored only when the selection branch replaced it.
                if( oldclip != null ) {
                    g.setClip( oldclip );
                }
            } else if( hlStart <= start && hlEnd >= end && selectionColor != null && getRenderContext().paintSelection() ) {
                // the end of line character is not drawn in here
                // however its selection mark would need to be drawn
                drawTextDecorations( g, rect.y + yOffset, rect.x, rect.width, selectionColor );
            } else {
                drawTextDecorations( g, rect.y + yOffset, rect.x, rect.width, null );
            }
        } catch( BadLocationException e ) {
            e.printStackTrace( System.err );
        }
    }

    /**
     * Counted from document offsets, even when symbolContent supplies the drawn characters.
     */
    public int getTextLength() {
        return getEndOffset() - getStartOffset();
    }

    /**
     * Paints the text decoration over the given y-offset and the x-offset and length
     * @param g Graphics2D  This method makes only valid with a Graphics2D
     */
    private void drawTextDecorations( Graphics g, int yOffset, float startX, float lineWidth, Color override ) {
        // Lines are drawn only when at least one colour is set and the top painter type is CENTER
        // or NORMAL. A non-null override replaces every line's colour, which is how selected
        // decorations are drawn.
        if( (overLineColor != null || underLineColor != null || throughLineColor != null)
            && (getTopPainterType() == IBoxPainter.PAINT_MODE_CENTER || getTopPainterType() == IBoxPainter.PAINT_MODE_NORMAL) ) {
            // Metrics of a single space give the line positions and thicknesses for the whole run.
            LineMetrics metrics = font.getLineMetrics( " ", getRenderContext().getFontRenderContext() );
            // Draw text decorations
            if( overLineColor != null ) {
                float ascent = metrics.getAscent();
                float height = metrics.getUnderlineThickness();
                // yOffset is the baseline, so subtracting the ascent puts the overline at the top
                // of the text. For example, baseline 30 and ascent 12 give y 18.
                float topY = yOffset - ascent;
                g.setColor( override == null ? overLineColor : override );
                BoxPainter.drawBorderLine( (Graphics2D)g, startX, topY, lineWidth, 0, BorderStyleValue.SOLID, height );
            }
            if( throughLineColor != null ) {
                metrics.getAscent();
                float height = metrics.getStrikethroughThickness();
                // The strikethrough offset is relative to the baseline and usually negative, which
                // puts the line above the baseline.
                float topY = yOffset + metrics.getStrikethroughOffset();
                g.setColor( override == null ? throughLineColor : override );
                BoxPainter.drawBorderLine( (Graphics2D)g, startX, topY, lineWidth, 0, BorderStyleValue.SOLID, height );
            }
            if( underLineColor != null ) {
                float height = metrics.getUnderlineThickness();
                // The underline offset is added to the baseline and usually positive, which puts
                // the line below the text.
                float topY = yOffset + metrics.getUnderlineOffset();
                g.setColor( override == null ? underLineColor : override );
                BoxPainter.drawBorderLine( (Graphics2D)g, startX, topY, lineWidth, 0, BorderStyleValue.SOLID, height );
            }
        }
    }

    /**
     * Returns the painter type which is allowed to paint the top surrounding style.
     * This does only affect the first style, all others will be painted underneath.
     * @return the painter type of the first style
     */
    protected int getTopPainterType() {
        // Subclasses may override this to restrict which box parts the innermost painter draws;
        // drawTextDecorations also depends on this value.
        return IBoxPainter.PAINT_MODE_CENTER;
    }

    protected String getText() throws BadLocationException {
        // Substitute characters take precedence over the document text, and their String form is
        // cached until symbolContent changes.
        if( symbolContent == null ) {
            Document doc = getDocument();
            int start = getStartOffset();
            int end = getEndOffset();
            return doc.getText( start, end - start );
        } else {
            if( symbolContentString == null ) {
                symbolContentString = new String( symbolContent );
            }
            return symbolContentString;
        }
    }

    /**
     * Returns the same content as getText, either from the document or as a segment over the
     * symbolContent array.
     */
    protected Segment getSegment() throws BadLocationException {
        if( symbolContent == null ) {
            Document doc = getDocument();
            int start = getStartOffset();
            int end = getEndOffset();
            Segment segment = new Segment();
            doc.getText( start, end - start, segment );
            return segment;
        } else {
            return new Segment( symbolContent, 0, symbolContent.length );
        }
    }

    //  -----------------------------------------------------------------------
    // overriden funtions from BoxView
    //  -----------------------------------------------------------------------

    @Override
    public int getLeftInset() {
        // Insets are zero because inline box borders and padding are painted outside the content
        // rectangle by the painters in paint.
        return 0;
    }

    @Override
    public boolean isBlock() {
        return false;
    }

    @Override
    public int getRightInset() {
        return 0;
    }

    @Override
    public int getTopInset() {
        return 0;
    }

    @Override
    public int getBottomInset() {
        return 0;
    }

    @Override
    public Insets getMargins() {
        // Margins come from the element's box rather than from block properties, since
        // setBlockProperties does nothing here.
        return getBox().getMargins();
    }

    public String paramString() {
        return "Content(" + (getElement() != null ? getElement().toString() : "No Element").trim() + ") "
            + getStartOffset() + "," + getEndOffset();
    }

    /**
     * Layout is a no-op: sizes come from performPreLayout, and there are no child views to place.
     */
    @Override
    public Rectangle performLayout( boolean force ) {
        // do nothing
        return null;
    }

    @Override
    public void performLayoutWidth() {
        // do nothing
    }

    @Override
    public void performLayoutVAlign( int yOffset ) {
        // do nothing
    }

    @Override
    public void insertUpdate( DocumentEvent changes, Shape a, ViewFactory f ) {
        super.insertUpdate( changes, a, f );
        if( Logger.doesLog( 4 ) ) {
            Logger.debug( "ContentView:insertUpdate" );
        }
        // The change range is [start, end) in document offsets and is only used for the debug
        // message below.
        int start = ViewUtils.getOffset( changes );
        int end = start + ViewUtils.getLength( changes );

        int contentStart = getStartOffset();
        int contentEnd = getEndOffset();
        if( Logger.doesLog( 4 )
            && ((start >= contentStart && start < contentEnd) || (end > contentStart && end < contentEnd)) ) {
            Logger.debug( "Change in View " + this );
        }
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        // symbolContent is cleared so createFragment decides the translation again for the
        // fragment's own text. changeOnlyParent is used instead of setParent, so the ancestor walk
        // is not repeated for the copy.
        ContentView copy = (ContentView)super.clone();
        copy.symbolContent = null;
        copy.symbolContentString = null;
        copy.changeOnlyParent( getParent() );
        if( getPainter() != null ) {
            // The fragment gets its own ViewPainter and ContentPainter, so painting or measuring
            // one fragment does not change another's state.
            copy.setPainter( (ViewPainter)getPainter().clone() );
        }
        copy.painter = painter.copy( copy );
        return copy;
    }

    @Override
    public boolean isBreakable() {
        // A break element is always breakable; other runs only when flagged and not native
        // preformatted text.
        return isBreak() || (isBreakable && !isNativePre());
    }

    public void setBreakable( boolean isBreakable ) {
        this.isBreakable = isBreakable;
    }

    public Font getFont() {
        return font;
    }

    @Override
    public void setIsNativeLTR( boolean isLTR ) {
        super.setIsNativeLTR( isLTR );
        // Right-to-left content reverses the painter. It also replaces the text with mirrored
        // characters, but only when at least one mirrored character is present.
        if( !isLTR ) {
            getContentPainter().setReversed();
            try {
                Segment seg = getSegment();
                boolean hasMirrored = false;
                // The segment's array can be larger than the range, so the scan uses the begin and
                // end indexes rather than the array length.
                for( int i = seg.getBeginIndex(); i < seg.getEndIndex(); i++ ) {
                    if( Character.isMirrored( seg.array[i] ) ) {
                        hasMirrored = true;
                        break;
                    }
                }
                if( hasMirrored ) {
                    // Built from the current content, so any earlier symbol translation is
                    // mirrored rather than discarded.
                    symbolContent = new char[seg.getEndIndex() - seg.getBeginIndex()];
                    if( hasMirrored ) {
                        for( int i = seg.getBeginIndex(); i < seg.getEndIndex(); i++ ) {
                            symbolContent[i - seg.getBeginIndex()] = ViewUtils.getMirroredCharacter( seg.array[i] );
                        }
                    }
                    // The cached String must be invalidated because symbolContent was replaced.
                    symbolContentString = null;
                }
            } catch( BadLocationException e ) {
                Logger.error( e );
            }
        }
    }

    @Override
    public String toString() {
        try {
            return "Content(" + getStartOffset() + ":" + getEndOffset() + "): " + getText();
        } catch( BadLocationException ex ) {
            return "Content: " + getStartOffset() + ":" + getEndOffset();
        }
    }

    public ContentPainter getContentPainter() {
        return painter;
    }

    public int getCJKType() {
        return cjkType;
    }

    public void setCJKType( int cjkType ) {
        this.cjkType = cjkType;
    }

    @Override
    protected IBoxPainter createBoxPainter() {
        return BoxPainter.createBoxPainter( this, getElement() );
    }

    public short getLetterSpacing() {
        return letterSpacing;
    }

    /**
     * NORMAL, PREWRAP, PRELINE and AUTOWRAP are not treated as native preformatted text. Every
     * other value is.
     */
    protected boolean isNativePre() {
        // NORMAL, PREWRAP, PRELINE and AUTOWRAP are not treated as native preformatted text. Every
        // other value is.
        switch( getWhiteSpace() ) {
            case WhiteSpace.NORMAL:
            case WhiteSpace.PREWRAP:
            case WhiteSpace.PRELINE:
            case WhiteSpace.AUTOWRAP:
                return false;
        }
        return true;
    }

    @Override
    public boolean getVisibleDOM( Rectangle2D clip, DOMUtils.ResultMap result ) {
        // A view whose painter already painted returns false and records nothing.
        if( getPainter() != null && getPainter().wasPainted() ) {
            return false;
        }
        // ignore ascent and descent since the output has no real height but has a different offset in lines
        int h = getOuterHeight();
        boolean partial = false;
        // check for visibility of the content since only new lines should be included
        if( clip.getHeight() < 0 || clip.getMinY() > h || clip.getMaxY() < h ) {
            if( Boolean.TRUE.equals( result.getProperty( DOMUtils.ClippingProperty.FirstLineRendered ) ) ) {
                // After the first line has been rendered, a caller wanting whole content only gets
                // the clip's top as the first clipped location, and this run is left out.
                if( result.isSet( DOMUtils.ClippingProperty.WholeContentOnly ) ) {
                    result.setFirstClippedContentLocation( -clip.getY() );
                    return false;
                }
                partial = true;
                result.setLastVisibleContentLocation( -clip.getY() + clip.getHeight() );
                result.setFirstClippedContentLocation( -clip.getY() );
            } else {
                // Before the first line is rendered, the run is recorded as partial, and the first
                // clipped location is set to the clip's bottom instead of its top.
                partial = true;
                result.setLastVisibleContentLocation( -clip.getY() + clip.getHeight() );
                result.setFirstClippedContentLocation( -clip.getY() + clip.getHeight() );
            }
        } else {
            // Fully visible: the last visible location is h, shifted by the negated clip y.
            result.setLastVisibleContentLocation( -(clip.getY()) + h );
        }

        // Results are grouped per element, so several fragments of one element add their areas to
        // one shared entry.
        DOMUtils.DOMVisibilityResult res = result.get( getElement() );
        if( res == null ) {
            res = new DOMUtils.DOMVisibilityResult();
            result.put( getElement(), res );
        }
        res.addVisibleArea( this, partial );

        return true;
    }
}
