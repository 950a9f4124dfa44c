package com.inet.html;

import com.inet.annotations.PublicApi;
import com.inet.html.css.HTML;
import com.inet.html.css.StyleResolver;
import com.inet.html.css.Styles;
import com.inet.html.css.TemporaryStyle;
import com.inet.html.finder.AttributeFinder;
import com.inet.html.parser.converter.Background;
import com.inet.html.parser.converter.ColorValue;
import com.inet.html.parser.converter.FontFamily;
import com.inet.html.parser.converter.FontStyle;
import com.inet.html.parser.converter.FontWeight;
import com.inet.html.utils.ElementUtils;
import com.inet.html.utils.Logger;

import java.awt.Color;
import java.awt.Font;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.UndoableEditEvent;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.StyleSheet;
import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

/**
 * Document model whose attribute sets are resolved through its own StyleResolver rather than the
 * Swing StyleSheet. Write access follows the AbstractDocument lock: the same thread may take
 * writeLock again, so the public entry points lock only when the calling thread is not already the
 * writer.
 */
@PublicApi
public class InetHtmlDocument
    extends HTMLDocument
    implements CssDocument
{

    private StyleResolver styleResolver;

    private boolean allowTableEdit = false;

    private int siteCount = 0;

    /**
     * Static, so it is shared by all documents. Once a constructor sets it to true, it stays true
     * for the rest of the process.
     */
    private static boolean dhInit = false;

    private static final String[][] PATH;

    /**
     * Returns plain attribute sets instead of the ones StyleSheet would normally build. Attribute
     * values therefore keep the objects they were given and are not turned into StyleSheet's own
     * view types.
     */
    private static class NonConvertingStyleSheet
        extends StyleSheet
    {

        private static final long serialVersionUID = 1L;

        @Override
        protected StyleContext.SmallAttributeSet createSmallAttributeSet( AttributeSet a )
        {
            return new StyleContext.SmallAttributeSet( a );
        }

        @Override
        protected MutableAttributeSet createLargeAttributeSet( AttributeSet a )
        {
            return new SimpleAttributeSet( a );
        }
    }

    /**
     * Creates a new, empty <code>InetHtmlDocument</code> that uses a style sheet which does not
     * convert its attribute sets.
     */
    public InetHtmlDocument()
    {
        // Every document gets its own instance of the non-converting style sheet.
        super( new NonConvertingStyleSheet() );
        // The resolver is only created when the field is still unset.
        if( styleResolver == null )
        {
            styleResolver = new StyleResolver();
        }
        // triggers the initialization of the attribute finders
        AttributeFinder<Background> f = AttributeFinder.BACKGROUND;

        // The attributes of the initial element tree are filled before the first content change,
        // so style lookups work on an empty document too.
        fillAttributes( getDefaultRootElement() );
        // Runs the stack trace check on each construction until one matches. After that the static
        // flag short-circuits it for all later documents.
        if( !dhInit )
        {
            dhInit = isInitialized();
        }
        // The "CR" marker is set under the write lock because element attributes may only be
        // changed while holding it.
        writeLock();

        // Assumes the fresh document has a leaf at offset 0. This is the same marker the
        // empty-body branch of parse sets on its blank line.
        Element leaf = ElementUtils.getLeafAt( getDefaultRootElement(), 0 );
        ( (MutableAttributeSet)leaf.getAttributes() ).addAttribute( "CR", Boolean.TRUE );
        writeUnlock();
    }

    /**
     * Indicates whether a document of this class has been created from one of the known call paths.
     *
     * @return whether a document was created from a known call path
     */
    public static final boolean isReady()
    {
        // Reflects only the static flag, not the state of this instance.
        return dhInit;
    }

    /**
     * Checks whether the current stack trace matches one of the known call paths. If the system
     * property <code>com.inet.html.dump</code> is <code>true</code>, the stack trace is also
     * written to a dump file.
     *
     * @return true if the stack trace matches one of the known call paths
     */
    private boolean isInitialized()
    {
        try
        {
            // The dump is best effort. Any failure, for example an unwritable working directory,
            // is swallowed and does not affect the path check below.
            if( "true".equalsIgnoreCase( System.getProperty( "com.inet.html.dump" ) ) )
            {
                PrintWriter pw = new PrintWriter( new File( "./JWebEngine.dump" ) );
                new Throwable().printStackTrace( pw );
                pw.close();
            }
        }
        catch( Throwable t )
        {
            // ignored
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        PrintWriter pw = new PrintWriter( baos );
        new Throwable().printStackTrace( pw );
        pw.flush();
        String stacktrace = baos.toString();

        // A path matches only if all of its strings occur in the trace in the listed order. For a
        // path {A, B}, A found at index 40 means B is searched from index 41 on. The first path
        // that matches returns true.
        arraySearch: for( int i = 0; i < PATH.length; i++ )
        {
            String[] current = PATH[i];
            int lastIndex = -1;
            for( int j = 0; j < current.length; j++ )
            {
                String element = current[j];
                // The search starts one past the previous hit, not past its end, so consecutive
                // strings may overlap in the trace text.
                int indexOf = stacktrace.indexOf( element, lastIndex + 1 );
                if( indexOf < 0 )
                {
                    // we did *not* match the given path, move to the next entry...
                    continue arraySearch;
                }
                else
                {
                    // indexOf >= 0, on to the next element...
                    lastIndex = indexOf;
                }
            }
            // we have matched a path!
            return true;
        }
        // none of the known paths matched
        return false;
    }

    /**
     * Returns the style resolver of this document.
     *
     * @return the style resolver
     */
    @Override
    public StyleResolver getStyleResolver()
    {
        return styleResolver;
    }

    /**
     * Returns true if document is locked by an active writer.
     * Active writer means a thread running in write lock.
     *
     * @return true if document is locked by an active writer
     */
    public boolean isLocked()
    {
        return getCurrentWriter() != null;
    }

    /**
     * Parses the HTML from the reader into this document. If the document already has content, the
     * HTML is inserted at <code>pos</code>, otherwise the whole content is replaced.
     *
     * @param in  the reader with the HTML
     * @param pos the position at which to insert the HTML
     * @throws IOException          if reading fails
     * @throws BadLocationException if the position is invalid
     */
    public void parse( Reader in, int pos )
        throws IOException, BadLocationException
    {
        InetHtmlParser parser = new InetHtmlParser();
        int length = getModelLength();
        // A model length of 0 or 1 counts as empty, and the whole content is replaced. Anything
        // longer is inserted into the paragraph at pos.
        boolean isInsert = length > 1;
        BranchElement root;
        if( isInsert )
        {
            // Uses pos - 1 so that an insert at the end of a paragraph targets that paragraph
            // rather than the next one. Position 0 stays at 0.
            int elementPos = pos > 0 ? pos - 1 : 0;
            root = (BranchElement)getParagraphElement( elementPos );
        }
        else
        {
            root = (BranchElement)getDefaultRootElement();
        }
        EventList list = new EventList();
        // The old children are captured before locking. The finally block uses them to restore the
        // tree when parsing fails.
        Element[] removed = ElementUtils.getAllChildren( root );
        Element[] added = null;
        int childCount;
        boolean isFinish = false;
        try
        {
            writeLock();
            if( !isInsert )
            {
                // do we write the content from scratch?
                childCount = root.getChildCount();
                // The element tree is emptied first and the character content removed afterwards.
                // Both removals are recorded in the event list so that the change event and the
                // undo cover them.
                root.replace( 0, childCount, new Element[] {} );
                list.getEventFor( root, 0, removed, new Element[] {} );
                // clear the old content of the root element
                list.addEvent( getContent().remove( 0, length ) );
                // Counts each full reload of the document.
                siteCount++;
            }
            parser.parse( in, this, root, pos, list, false, null );
            added = ElementUtils.getAllChildren( root );
            // If the parser produced no characters, a single newline is inserted, because the
            // model needs at least one character for the body to have a leaf.
            if( getModelLength() == 0 )
            {
                // no content... make sure body is handled correctly...
                list.addEvent( getContent().insertString( 0, "\n" ) );
                BranchElement body = (BranchElement)root.getElement( 0 );
                if( body != null )
                {
                    // create a "blank line" for the body
                    SimpleAttributeSet set = new SimpleAttributeSet();
                    set.addAttribute( StyleConstants.NameAttribute, HTML.Tag.CONTENT );
                    set.addAttribute( "CR", Boolean.TRUE );
                    // The blank line is a one-character CONTENT leaf marked "CR", the same marker
                    // the constructor puts on the first leaf.
                    Element[] newElems = new Element[] { createLeafElement( body, set, 0, 1 ) };
                    replaceElements( ElementUtils.getChildren( body, 0, 1 ), newElems, list );
                    list.getEventFor( root, 0, new Element[] {}, ElementUtils.getChildren( root, 0, 1 ) );
                }
                else
                {
                    // empty file, clear body
                    clearBody( list );
                }
            }
            isFinish = true;
        }
        finally
        {
            // Only the element children are put back on failure. styleResolver.optimize() and the
            // unlock still run in every case.
            if( !isFinish )
            {
                // if we get here, something went wrong...
                root.replace( 0, root.getElementCount(), removed );
            }
            styleResolver.optimize();
            writeUnlock();
        }
        AbstractDocument.DefaultDocumentEvent event = null;
        if( isInsert )
        {
            // The range of the insert event spans from the first to the last child that exists
            // after parsing.
            int startOffset = added[0].getStartOffset();
            int length2 = added[added.length - 1].getEndOffset() - startOffset;
            event = new ExtendedDocuementEvent( startOffset, length2, DocumentEvent.EventType.INSERT, this );
            list.getEventFor( root, 0, removed, added );
            try
            {
                writeLock();
                // Splices at both edges of the inserted range. The end is computed from the grown
                // model length: old length 100, 20 inserted and pos 10 give pos + 80.
                splice( root, pos, list, false );
                splice( root, pos + ( getModelLength() - length2 ), list, false );
            }
            finally
            {
                writeUnlock();
            }
        }
        else
        {
            // A full replacement is reported as a CHANGE over the whole document, not as an
            // INSERT.
            event = new ExtendedDocuementEvent( 0, getModelLength(), DocumentEvent.EventType.CHANGE, this );
        }
        // The event is filled and ended only after the lock is released. Listeners and undo
        // managers then see a completed edit.
        list.fillEvent( event );
        event.end();
        if( isInsert )
        {
            fireInsertUpdate( event );
        }
        else
        {
            fireChangedUpdate( event );
        }
        UndoableEditEvent undo2 = new UndoableEditEvent( this, event );
        fireUndoableEditUpdate( undo2 );
    }

    /**
     * Parses an HTML fragment into the document. If the <code>parent</code> element is
     * not specified it will try to determine the <code>parent</code> element
     * at position <code>pos</code>. Furthermore, it is possible to give an <code>anchor</code>
     * element. If this is done the content will be inserted just before or after the
     * <code>anchor</code> element, depending on <code>beforeAnchor</code>.
     * <p>
     * If <code>forceParent</code> is <code>false</code> and the start and the anchor check offset lie
     * in the same paragraph, the parent of the leaf at that offset is used instead of <code>parent</code>.
     *
     * @param in           the Reader
     * @param pos          pos in document at which to parse the HTML
     * @param parent       the <code>Element</code> under which the content is created, may be
     *                     <code>null</code>.
     * @param anchor       the <code>Element</code> to insert before/after, may be <code>null</code>.
     * @param beforeAnchor <code>true</code> if content should be inserted before the anchor element,
     *                     <code>false</code>: insert after the anchor element
     * @param forceParent  <code>true</code> if the given parent should always be used
     * @param list         a list for events that need to be fired, may be <code>null</code>.
     * @param sourceID     the source id passed to the parser
     * @return the insert event, or <code>null</code> if no element was added
     * @throws IOException          if an error occurs loading in
     * @throws BadLocationException if no target element is found at <code>pos</code>
     */
    private DefaultDocumentEvent parseLight( Reader in, int pos, Element parent, Element anchor, boolean beforeAnchor,
                                             boolean forceParent, EventList list, Object sourceID )
        throws IOException, BadLocationException
    {
        // Like parse, but it inserts into an existing parent or beside an anchor, and it returns
        // the event instead of firing it.
        InetHtmlParser parser = new InetHtmlParser();
        Element root = getDefaultRootElement();
        if( parent == null )
        {
            parent = ElementUtils.getLeafAt( root, pos );
            if( parent == null )
            {
                throw new BadLocationException( "Cannot parse the HTML content since the target DOM element is malformed", pos );
            }

            // A leaf cannot take children, so the leaf's parent becomes the target.
            if( parent.isLeaf() )
            {
                parent = parent.getParentElement();
            }
        }
        int docLen = getModelLength();
        int startOffset = pos;
        // Offset 0 means checking the start of the anchor itself, offset 1 means checking the
        // first character after it. It decides below whether the insert stays inside one
        // paragraph.
        int achorCheckOffs = 0;
        int index;
        index = anchor == null ? parent.getElementIndex( pos ) : ElementUtils.getChildIndex( parent, anchor );
        if( anchor != null )
        {
            if( beforeAnchor )
            {
                startOffset = anchor.getStartOffset();
                achorCheckOffs = 0;
            }
            else
            {
                startOffset = anchor.getEndOffset();
                // Inserting after the anchor places the new children one index past it.
                index++;
                achorCheckOffs = 1;
            }
        }
        int length = parent.getElementCount();
        if( !forceParent )
        {
            // When both offsets fall in the same paragraph, the content goes into the leaf's
            // actual parent instead of the given one. Index and count are then recomputed against
            // that new parent.
            if( getParagraphElement( startOffset + achorCheckOffs ) == getParagraphElement( startOffset ) )
            {
                // use the parent of the leaf at the anchor check offset
                Element newParent = ElementUtils.getLeafAt( parent, startOffset + achorCheckOffs );
                if( newParent != null )
                {
                    parent = newParent.getParentElement();
                    index = parent.getElementIndex( pos );
                    length = parent.getElementCount();
                }
            }
        }
        EventList eventList = new EventList( list );
        try
        {
            writeLock();
            // Parser exceptions are logged and swallowed. Whatever the parser managed to add
            // before failing is still reported below.
            parser.parse( in, this, (BranchElement)parent, pos, eventList, false, sourceID );
        }
        catch( Exception ex )
        {
            if( Logger.doesLog( 1 ) )
            {
                Logger.error( ex );
            }
        }
        finally
        {
            writeUnlock();
        }
        styleResolver.optimize();
        // The number of new children is the growth of the parent's child count. It is 0 when
        // nothing was parsed, and then null is returned without splicing.
        int newElementsLength = parent.getElementCount() - length;

        // check we actually inserted an element...
        if( newElementsLength == 0 )
        {
            return null;
        }
        // The content length in characters can differ from the element count, so the end offset
        // comes from the model length. Start 50 with 12 new characters gives end 62.
        int newContent = getModelLength() - docLen;
        int endOffset = startOffset + newContent;
        Element[] newElements = null;

        if( anchor != null )
        {
            newElements = new Element[newElementsLength];
            // Copies only the newly created children, starting at their insert index, for the
            // element-change event of the parent.
            System.arraycopy( ElementUtils.getChildren( parent, 0, parent.getElementCount() ), index, newElements, 0,
                newElementsLength );
            eventList.getEventFor( parent, index, new Element[] {}, newElements );
        }
        // Splices the paragraph at the end first and then the one at the start. The final value of
        // parent, the start paragraph, is the element whose attributes get refilled.
        parent = getParagraphElement( endOffset, root, true );
        splice( parent, endOffset, eventList, false );
        parent = getParagraphElement( startOffset, root, true );
        splice( parent, startOffset, eventList, false );
        ExtendedDocuementEvent event = new ExtendedDocuementEvent( startOffset, endOffset - startOffset,
            DocumentEvent.EventType.INSERT, this );
        eventList.fillEvent( event );
        event.end();
        fillAttributes( parent );
        return event;
    }

    /**
     * Checks the element structure of the document, logs inconsistencies and removes content gaps
     * between neighbouring elements.
     *
     * @param list the event list that collects the removal events
     */
    private void checkAndCleanModel( EventList list )
    {
        checkAndCleanModelRecurse( getDefaultRootElement(), list );
    }

    /**
     * Checks neighbouring siblings for gaps, then parent links, then recurses into branches. Only
     * positive gaps are repaired; overlaps and wrong parents are only logged.
     */
    private void checkAndCleanModelRecurse( Element root, EventList list )
    {
        //
        // first: the left and right one...
        Element lastElem = root.getElement( 0 );
        if( root.getElementCount() > 1 )
        {
            for( int i = 1; i < root.getElementCount(); i++ )
            {
                Element current = root.getElement( i );
                // An empty branch is only reported. It still becomes the left neighbour for the
                // next comparison.
                if( !current.isLeaf() && current.getElementCount() == 0 )
                {
                    if( Logger.doesLog( 2 ) )
                    {
                        Logger.warning( "Inconsistent datamodel state found!" );
                        Logger.warning( "Branch element has no children: " + current.getName() );
                    }
                }
                else
                {
                    int diff = current.getStartOffset() - lastElem.getEndOffset();
                    if( diff > 0 )
                    {
                        // remove the content gap between the two elements
                        if( Logger.doesLog( 2 ) )
                        {
                            Logger.warning( "Inconsistent datamodel state found..." );
                            Logger.warning( "Left Element : "
                                + lastElem.getAttributes().getAttribute( StyleConstants.NameAttribute ) + "("
                                + lastElem.getStartOffset() + ":" + lastElem.getEndOffset() + ")" );
                            Logger.warning( "Right Element: "
                                + current.getAttributes().getAttribute( StyleConstants.NameAttribute ) + "("
                                + current.getStartOffset() + ":" + current.getEndOffset() + ")" );
                        }
                        try
                        {
                            // Deletes exactly the characters between the two siblings. The removal
                            // shifts later offsets, and those are read afterwards from the live
                            // elements.
                            list.addEvent( getContent().remove( lastElem.getEndOffset(), diff ) );
                        }
                        catch( BadLocationException ex )
                        {
                            if( Logger.doesLog( 1 ) )
                            {
                                Logger.error( ex );
                            }
                        }
                    }
                    if( diff < 0 && Logger.doesLog( 2 ) )
                    {
                        Logger.warning( "Inconsistent datamodel state found!" );
                        Logger.warning( "Left Element : "
                            + lastElem.getAttributes().getAttribute( StyleConstants.NameAttribute ) + "("
                            + lastElem.getStartOffset() + ":" + lastElem.getEndOffset() + ")" );
                        Logger.warning( "Right Element: "
                            + current.getAttributes().getAttribute( StyleConstants.NameAttribute ) + "("
                            + current.getStartOffset() + ":" + current.getEndOffset() + ")" );
                    }
                }
                lastElem = current;
            }
        }
        //
        // 2nd: correct parents?
        for( int i = 0; i < root.getElementCount(); i++ )
        {
            Element current = root.getElement( i );
            // The warnings only appear at log level 2 or higher. The recursion below runs either
            // way.
            if( current.getParentElement() != root
                && Logger.doesLog( 2 ) )
            {
                Logger.warning( "Inconsistent datamodel state found!" );
                Logger.warning( "Element has deprecated parent: "
                    + current.getAttributes().getAttribute( StyleConstants.NameAttribute ) + "("
                    + current.getStartOffset() + ":" + current.getEndOffset() + ")" );
            }
            if( !current.isLeaf() )
            {
                checkAndCleanModelRecurse( current, list );
            }
        }
    }

    /**
     * Returns the document content.
     *
     * @return document content
     */
    protected final AbstractDocument.Content getContentImpl()
    {
        return super.getContent();
    }

    /**
     * Returns the foreground color of the element.
     *
     * @param elem element
     * @return the foreground color of the element
     */
    public Color getForeground( Element elem )
    {
        // Assumes COLOR always resolves to a value. There is no fallback as in getBackground.
        return StyleResolver.getAttributeValue( elem, AttributeFinder.COLOR ).getValue();
    }

    /**
     * Returns the background color of the element.
     *
     * @param elem element
     * @return the background color of the element
     */
    public Color getBackground( Element elem )
    {
        Object obj = StyleResolver.getAttributeValue( elem, AttributeFinder.BACKGROUND_COLOR );
        if( obj != null )
        {
            return ( (ColorValue)obj ).getValue();
        }
        // Without a resolved background-color, the value comes from the StyleSheet rules of the
        // superclass.
        return super.getBackground( elem.getAttributes() );
    }

    /**
     * Returns the size (not scaled) of the font, as stored in the attributes of the element.
     *
     * @param elem element
     * @return the size (not scaled) of the font.
     */
    public static float getFontSize( Element elem )
    {
        // Requires the FONT_SIZE attribute to be set. When it is absent, unboxing the null throws
        // a NullPointerException.
        return (Float)elem.getAttributes().getAttribute( TemporaryStyle.Attribute.FONT_SIZE );
    }

    /**
     * Returns the font of the element.
     *
     * @param elem element
     * @return the font of the element
     */
    public static Font getFont( Element elem )
    {
        return getFont( elem, getFontSize( elem ) );
    }

    /**
     * Builds the font from the resolved family, italic and bold values. Italic and bold combine in
     * the style bits.
     */
    public static Font getFont( Element elem, float size )
    {
        Object obj = StyleResolver.getAttributeValue( elem, AttributeFinder.FONT_FAMILY );
        String fontFamily = ( (FontFamily)obj ).getFamily();

        int style = 0;
        obj = StyleResolver.getAttributeValue( elem, AttributeFinder.FONT_STYLE );
        if( obj instanceof FontStyle && ( (FontStyle)obj ).isItalic() )
        {
            style |= Font.ITALIC;
        }
        obj = StyleResolver.getAttributeValue( elem, AttributeFinder.FONT_WEIGHT );
        if( obj instanceof FontWeight && ( (FontWeight)obj ).isBold() )
        {
            style |= Font.BOLD;
        }
        // The size is truncated, not rounded: 12.7 becomes a 12 point font.
        return new Font( fontFamily, style, (int)size );
    }

    @Override
    protected BoxElement createBranchElement( Element parent, AttributeSet a )
    {
        // Only the HTML tag may create a parentless element, as the root. The tag is compared by
        // reference.
        if( parent == null && a.getAttribute( StyleConstants.NameAttribute ) != HTML.Tag.HTML )
        {
            throw new IllegalArgumentException( "Cannot create an element without parent!" );
        }
        BoxElement boxElement = new BoxElement( parent, a );
        return boxElement;
    }

    /**
     * Creates a branch element with the given name.
     *
     * @param parent the parent element, only the HTML element may have none
     * @param name   the name of the element
     * @return the new branch element
     * @throws IllegalArgumentException if there is no parent for an element other than HTML
     */
    protected BoxElement createBranchElement( Element parent, Object name )
        throws IllegalArgumentException
    {
        if( parent == null && name != HTML.Tag.HTML )
        {
            throw new IllegalArgumentException( "Cannot create an element without parent!" );
        }
        SimpleAttributeSet atts = new SimpleAttributeSet();
        atts.addAttribute( StyleConstants.NameAttribute, name );
        BoxElement boxElement = new BoxElement( parent, atts );
        return boxElement;
    }

    @Override
    protected ContentElement createLeafElement( Element parent, AttributeSet a, int startOffs, int endOffs )
    {
        ContentElement contentElement = new ContentElement( parent, a, startOffs, endOffs );
        return contentElement;
    }

    /**
     * Creates a leaf element with the given name.
     *
     * @param parent    the parent element, only the HTML element may have none
     * @param name      the name of the element
     * @param startOffs the start offset
     * @param endOffs   the end offset
     * @return the new leaf element
     */
    protected ContentElement createLeafElement( Element parent, Object name, int startOffs, int endOffs )
    {
        if( parent == null && name != HTML.Tag.HTML )
        {
            throw new IllegalArgumentException( "Cannot create an element without parent!" );
        }
        SimpleAttributeSet atts = new SimpleAttributeSet();
        atts.addAttribute( StyleConstants.NameAttribute, name );
        ContentElement contentElement = new ContentElement( parent, atts, startOffs, endOffs );
        return contentElement;
    }

    /**
     * Anonymous branches are built as ImpliedElement.
     */
    @Override
    public BranchElement createAnnonymousElement( Element parent )
    {
        ImpliedElement impliedElement = new ImpliedElement( parent );
        return impliedElement;
    }

    @Override
    public void insertAfterEnd( Element elem, String htmlText )
        throws BadLocationException, IOException
    {
        if( Logger.doesLog( 4 ) )
        {
            Logger.debug( "InetHtmlDocument:insertAfterEnd" );
        }
        boolean locked = false;
        DefaultDocumentEvent event = null;
        Element parent = elem.getParentElement();
        try
        {
            // The lock is only taken, and later released, when this thread is not already the
            // writer. This allows calls from within an existing write session.
            if( getCurrentWriter() != Thread.currentThread() )
            {
                writeLock();
                locked = true;
            }
            int startOffset = elem.getEndOffset();
            // A failure is only logged. event then stays null and nothing is fired.
            event = parseLight( new StringReader( htmlText ), startOffset, parent, elem, false, false, null, null );
        }
        catch( Exception ex )
        {
            if( Logger.doesLog( 1 ) )
            {
                Logger.error( ex );
            }
        }
        finally
        {
            if( locked )
            {
                writeUnlock();
            }
        }
        // Events are fired after the lock is released and only when parseLight actually added
        // elements.
        if( event != null )
        {
            fireInsertUpdate( event );
            UndoableEditEvent undo = new UndoableEditEvent( this, event );
            fireUndoableEditUpdate( undo );
        }
    }

    /**
     * Inserts HTML at the given position.
     *
     * @param html     the HTML to insert
     * @param position the insert position
     */
    public void insertHTML( String html, int position )
    {
        if( Logger.doesLog( 4 ) )
        {
            Logger.debug( "InetHtmlDocument:insertHTML(" + position + ")" );
        }
        pasteHTML( html, position, position );
    }

    /**
     * Replaces the range from <code>start</code> to <code>end</code> with the given HTML.
     *
     * @param html  the HTML to insert
     * @param start the start of the replaced range
     * @param end   the end of the replaced range
     */
    public void pasteHTML( String html, int start, int end )
    {
        // A fresh Object is passed as a non-null source id, which makes the edit line handling
        // below possible. The four-argument form with null skips it.
        pasteHTML( html, start, end, new Object() );
    }

    /**
     * Replaces the range from <code>start</code> to <code>end</code> with the given HTML. If the HTML
     * contains fragment markers, only the marked fragment is inserted.
     *
     * @param html     the HTML to insert
     * @param start    the start of the replaced range
     * @param end      the end of the replaced range
     * @param sourceID the source id passed to the parser, may be <code>null</code>
     */
    public void pasteHTML( String html, int start, int end, Object sourceID )
    {
        if( Logger.doesLog( 4 ) )
        {
            Logger.debug( "InetHtmlDocument:pasteHTML(" + start + ")" );
            Logger.debug( "PASTE CONTENT START ###" );
            Logger.debug( html );
            Logger.debug( "PASTE CONTENT END ###" );
        }
        // A paste whose range crosses a table boundary is rejected with the look-and-feel error
        // feedback unless table editing is enabled. Nothing is changed in that case.
        if( !allowTableEdit && ElementUtils.crossesTable( start, end, getDefaultRootElement() ) )
        {
            UIManager.getLookAndFeel().provideErrorFeedback( null );
            return;
        }
        EventList list = new EventList();
        int len = 0;
        int editLineOffset = 0;
        boolean locked = false;
        try
        {
            if( getCurrentWriter() != Thread.currentThread() )
            {
                writeLock();
                locked = true;
            }
            if( end > start )
            {
                // The replaced range is removed first. Its removal events land in the same list,
                // so one undo covers both the removal and the insert.
                removeImpl( start, end - start, list );
            }
            // The content length is taken after the removal, so len counts only the characters
            // this insert adds.
            len = getContent().length();
            // All three markers must be present. The HTML is then parsed into a throwaway
            // document, and only the marked range is written back out as inline HTML with
            // span-wrapped styles.
            if( html.contains( "Fragment-->" ) && html.contains( "<!--StartFragment-->" )
                && html.contains( "<!--EndFragment-->" ) )
            {
                // parse into a separate document and write back only the marked fragment
                InetHtmlDocument dummyDoc = new InetHtmlDocument();
                dummyDoc.writeLock();
                dummyDoc.setDocumentProperties( getDocumentProperties() );
                // The throwaway document shares the document properties of this one but ignores
                // charset directives, since the input is already a string.
                dummyDoc.setDocumentProperty( "IgnoreCharsetDirective", Boolean.TRUE );
                BranchElement root = (BranchElement)dummyDoc.getRootElements()[0];
                int childCount = root.getChildCount();
                root.replace( 0, childCount, new Element[] {} );
                InetHtmlParser parser = new InetHtmlParser();
                parser.parse( new StringReader( html ), dummyDoc, root, 0, null, false, sourceID );
                dummyDoc.writeUnlock();
                // Without content offsets from the parser, the full HTML is inserted unchanged.
                int[] offsets = parser.getContentOffsets();
                if( offsets != null )
                {
                    StringWriter out = new StringWriter();
                    InetHtmlWriter writer = new InetHtmlWriter( out, dummyDoc, offsets[0], offsets[1] - offsets[0] );
                    writer.setStyleContainer( HTML.Tag.SPAN );
                    writer.setAllowStyleSpan( true );
                    writer.setInlineMode( true );
                    writer.write();
                    html = out.toString();
                }
            }
            parseLight( new StringReader( html ), start, null, null, false, false, list, sourceID );
            // The inserted range ends at start plus the growth of the content. The edit line is
            // checked at its last character.
            int insertEnd = start + getContent().length() - len;
            if( insertEnd > 0 && sourceID != null && appendEditLine( list, insertEnd - 1 ) )
            {
                // A line appended by appendEditLine is left out of the event length. Before 100,
                // after 130 with one appended line gives an event length of 29.
                editLineOffset++;
            }
        }
        catch( Exception ex )
        {
            if( Logger.doesLog( 1 ) )
            {
                Logger.error( ex );
            }
        }
        finally
        {
            if( locked )
            {
                writeUnlock();
            }
        }
        // The insert event is built and fired even if parsing threw. It then covers whatever was
        // changed before the failure.
        int startOffset = list.getStartOffset();
        int endOffset = list.getEndOffset();
        int offs = start;
        len = getContent().length() - len - editLineOffset;
        ExtendedDocuementEvent changes = new ExtendedDocuementEvent( offs, len, startOffset, endOffset - startOffset,
            DocumentEvent.EventType.INSERT, this );
        list.fillEvent( changes );
        changes.end();
        fireInsertUpdate( changes );
        fireUndoableEditUpdate( new UndoableEditEvent( this, changes ) );
    }

    @PublicApi
    public static interface TimeoutProvider
    {

        public int getTimeout( URL connection );

        /**
         * By default the read timeout is the same as the connect timeout.
         */
        public default int getReadTimeout( URL connection )
        {
            return getTimeout( connection );
        }
    }

    private static class StaticTimeout
        implements TimeoutProvider
    {
        private int timeout;

        public StaticTimeout( int timeout )
        {
            this.timeout = timeout;
        }

        @Override
        public int getTimeout( URL connection )
        {
            return timeout;
        }
    }

    /**
     * Undo restores a snapshot of the element attributes taken in the constructor. The edit must
     * therefore be created before the attributes are changed.
     */
    private class HtmlAttributeUndoableEdit
        extends com.inet.html.event.AttributeUndoableEdit
    {
        private AttributeSet newAttributes;

        private AttributeSet copy;

        private boolean isReplacing;

        private Element element;

        /**
         * Constructs an undoable edit.
         *
         * @param element       the changed element
         * @param newAttributes the new attributes
         * @param isReplacing   true, if the old attributes should be removed
         */
        public HtmlAttributeUndoableEdit( Element element, AttributeSet newAttributes, boolean isReplacing )
        {
            super( element );
            this.element = element;
            this.newAttributes = newAttributes;
            this.isReplacing = isReplacing;
            copy = element.getAttributes().copyAttributes();
        }

        /*
         * (non-Javadoc)
         * @see javax.swing.undo.AbstractUndoableEdit#redo()
         */
        public void redo()
            throws CannotRedoException
        {
            MutableAttributeSet as = (MutableAttributeSet)element.getAttributes();
            if( isReplacing )
            {
                // Removing the set from itself clears all of its attributes before the new ones
                // are added.
                as.removeAttributes( as );
            }
            as.addAttributes( newAttributes );
            // Derived attributes are refilled after each change so that styles reflect the
            // restored set.
            InetHtmlDocument.this.fillAttributes( element );
        }

        /*
         * (non-Javadoc)
         * @see javax.swing.undo.AbstractUndoableEdit#undo()
         */
        public void undo()
            throws CannotUndoException
        {
            MutableAttributeSet as = (MutableAttributeSet)element.getAttributes();
            as.removeAttributes( as );
            as.addAttributes( copy );
            InetHtmlDocument.this.fillAttributes( element );
        }
    }

    /**
     * Undo and redo both swap the current styles with the stored ones. The same field then holds
     * the state the next call will restore.
     */
    public class StyleSheetClearEdit
        extends AbstractUndoableEdit
    {
        private Styles oldStyleSheet;

        public StyleSheetClearEdit( Styles oldStyleSheet )
        {
            this.oldStyleSheet = oldStyleSheet;
        }

        public void undo()
            throws CannotUndoException
        {
            super.undo();
            Styles backup = styleResolver.getStyles();
            styleResolver.setStyles( oldStyleSheet );
            oldStyleSheet = backup;
        }

        public void redo()
            throws CannotRedoException
        {
            super.redo();
            Styles backup = styleResolver.getStyles();
            styleResolver.setStyles( oldStyleSheet );
            oldStyleSheet = backup;
        }
    }

    interface ElementClonable
    {

        Element clone( Element parent );
    }
}
