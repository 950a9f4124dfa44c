/*
 * Moves content between a Swing JEditorPane and the clipboard or drag and drop: on export it
 * captures the selection as HTML, plain text or a single image, and on import it picks the richest
 * usable flavor and inserts it into the document. createTransferable records the exported range
 * and exportDone removes it after a MOVE, using the insertion range that importData saved when the
 * drop landed in the same editor. insertDataIntoDocument tries HTML, then file or URI lists, then
 * images, then plain text, falling through to the next kind when one fails. A one-shot plain mode,
 * the Shift modifier and the export to the system selection force plain text, and an optional
 * PasteFileHandler taken from a client property may take over dropped files.
 */
package com.inet.html;

import com.inet.editor.HtmlConverter;
import com.inet.html.handler.PasteFileHandler;
import com.inet.html.image.ImageFetcher;
import com.inet.html.utils.ElementUtils;
import com.inet.html.utils.Logger;
import com.inet.html.views.ImageView;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Image;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.CharArrayWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.SuppressFBWarnings;
import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.TransferHandler;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.JTextComponent;
import javax.swing.text.View;

/**
 * Swing TransferHandler for copy/cut/paste
 */
public class InetHtmlTransferHandler extends TransferHandler implements CaretListener {

    // The JEditorPane this handler is attached to.
    private JEditorPane editor;

    /**
     * Optional handler read from the editor's client property; when set, dropped or pasted files
     * go to it first, and file or URI lists are accepted even by a read-only editor.
     */
    private PasteFileHandler customPasteHandler = null;

    // The component unique export
    private JTextComponent exportComp;

    // Internal Flags
    private boolean shouldRemove;

    /**
     * Set by createTransferable and cleared by exportDone, so it is true only while an export from
     * this handler is running; importData uses it to detect a drop into the same editor.
     */
    private boolean exportoccurred = false;

    /**
     * True when importData ran during this handler's own export, telling exportDone that the
     * source offsets must be adjusted for the copy that was just inserted.
     */
    private boolean dropPending = false;

    // Internal Flags/Values
    private int sourceStart, sourceEnd;

    // Internal Flags/Values
    private int insertStart, insertEnd;

    // Mark to know if paste action must paste as plain text
    private boolean pasteAlwaysPlain;

    /**
     * Time in milliseconds at which setModePlain was last called; isModePlain ignores the flag
     * once PASTE_PLAIN_TIMEOUT has passed since then.
     */
    private long pasteAlwaysPlainActivationTime;

    /**
     * Lifetime of the plain-paste flag in milliseconds: a paste more than 5000 ms after
     * setModePlain is not forced to plain text.
     */
    private final static long PASTE_PLAIN_TIMEOUT = 5000;

    /**
     * Raised only while caretUpdate exports to the system selection, so that createTransferable
     * hands out plain text there instead of HTML.
     */
    private boolean isExportToSystemClipboard = false;

    // The supported image types for paste action
    public final static Set<String> IMAGE_TYPES = new HashSet<String>();

    // The supported html types for paste action
    public final static Set<String> HTML_TYPES = new HashSet<String>();

    // The supported text types for paste action
    public final static Set<String> TEXT_TYPES = new HashSet<String>();

    /**
     * Marker type used only as the representation class of the fallback internal plain-text flavor
     * when the MIME form cannot be built.
     */
    private final static class PlainFlavor {
    }

    /**
     * Marker type used only as the representation class of the fallback internal HTML flavor.
     */
    private final static class HtmlFlavor {
    }

    /**
     * Private plain-text flavor; HtmlTransferable.getTransferData checks it by identity before any
     * other flavor, so this very instance is served the captured plain text.
     */
    private static DataFlavor FLAVOR_INTERNAL_STRING;

    /**
     * Private HTML flavor whose data is the fragment written with relative paths; canImport and
     * insertDataIntoDocument match it by identity, which marks content coming from this handler
     * class.
     */
    private static DataFlavor FLAVOR_INTERNAL_HTML;

    private static final boolean RTF_ACTIVE = false;

    /**
     * Markers wrapped around every HTML fragment written by HtmlTransferable, both the
     * relative-path and the absolute-path variant.
     */
    private static final String FRAGMENT_START = "<!--StartFragment-->";

    private static final String FRAGMENT_END = "<!--EndFragment-->";

    static {
        // Building a flavor from a MIME string loads its representation class; if that throws
        // ClassNotFoundException a flavor with a private marker class is used instead, so the
        // field gets a value either way.
        try {
            FLAVOR_INTERNAL_STRING = new DataFlavor("application/jplain;class=java.lang.String");
        } catch (ClassNotFoundException e1) {
            FLAVOR_INTERNAL_STRING = new DataFlavor(PlainFlavor.class, null);
        }
        try {
            FLAVOR_INTERNAL_HTML = new DataFlavor("application/jhtml;class=java.lang.String");
        } catch (ClassNotFoundException e) {
            FLAVOR_INTERNAL_HTML = new DataFlavor(HtmlFlavor.class, null);
        }
        // Lower-case file suffixes without the dot; importFile lower-cases the file name before
        // the lookup, so 'Photo.PNG' matches 'png'.
        IMAGE_TYPES.add( "png" );
        IMAGE_TYPES.add( "gif" );
        IMAGE_TYPES.add( "jpg" );
        IMAGE_TYPES.add( "jpeg" );
        IMAGE_TYPES.add( "bmp" );
        IMAGE_TYPES.add( "tif" );
        IMAGE_TYPES.add( "tiff" );
        // Suffixes that importFile pastes as HTML, handing the file's URI to the document together
        // with the content.
        HTML_TYPES.add( "htm" );
        HTML_TYPES.add( "html" );
        // Suffixes that importFile reads as UTF-8 text and converts to HTML unless plain paste is
        // forced.
        TEXT_TYPES.add( "txt" );
        TEXT_TYPES.add( "csv" );
        TEXT_TYPES.add( "log" );
    }

    /**
     * Creates the transfer handler for the given editor.
     * @param c - the component.
     */
    public InetHtmlTransferHandler( JEditorPane c ) {
        // The editor is kept for the handler's lifetime; canImport, importData,
        // insertDataIntoDocument and importFile read editability from it, not from the component
        // passed in.
        editor = c;

        // Reads the handler under the literal key "PasteFileHandler", the same string
        // updatePasteFileHandler builds from the class's simple name; a value of any other type is
        // ignored.
        Object handler = editor.getClientProperty( "PasteFileHandler" );
        if( handler instanceof PasteFileHandler ) {
            customPasteHandler = (PasteFileHandler)handler;
        }

        // The flavor lists are static fields of HtmlTransferable, so every new handler replaces
        // them for all transferables, including SelectionTransferable, which exposes
        // AVAILABLE_FLAVORS_BASE.
        HtmlTransferable.AVAILABLE_FLAVORS_BASE = new ArrayList<DataFlavor>();
        HtmlTransferable.AVAILABLE_FLAVORS_HTML = new ArrayList<DataFlavor>();
        HtmlTransferable.AVAILABLE_FLAVORS_IMAGE = new ArrayList<DataFlavor>();
        // getTransferDataFlavors concatenates these lists with HTML before base, so a consumer
        // walking the array in order meets the HTML flavors first.
        try {
            // 1. plain text
            HtmlTransferable.AVAILABLE_FLAVORS_BASE.add( new DataFlavor( "text/plain;class=java.lang.String" ) );
            // 2. plain text - reader
            HtmlTransferable.AVAILABLE_FLAVORS_BASE.add( new DataFlavor( "text/plain;class=java.io.Reader" ) );
            // 3. plain unicode text
            HtmlTransferable.AVAILABLE_FLAVORS_BASE.add( new DataFlavor( "text/plain;charset=unicode;class=java.io.InputStream" ) );

            // 4. internal plain text
            HtmlTransferable.AVAILABLE_FLAVORS_BASE.add( FLAVOR_INTERNAL_STRING );

            // 5. html - text
            HtmlTransferable.AVAILABLE_FLAVORS_HTML.add( new DataFlavor( "text/html;class=java.lang.String" ) );
            // 6. html - reader
            HtmlTransferable.AVAILABLE_FLAVORS_HTML.add( new DataFlavor( "text/html;class=java.io.Reader" ) );
            // 7. html - unicode text
            HtmlTransferable.AVAILABLE_FLAVORS_HTML.add( new DataFlavor( "text/html;charset=unicode;class=java.io.InputStream" ) );

            // 8. internal html text
            HtmlTransferable.AVAILABLE_FLAVORS_HTML.add( FLAVOR_INTERNAL_HTML );

            // 9. images
            HtmlTransferable.AVAILABLE_FLAVORS_IMAGE.add( DataFlavor.imageFlavor );
            // A DataFlavor built from a bare MIME type has InputStream as its representation
            // class, so getTransferData serves these as encoded image bytes in a stream; subtypes
            // without a matching encoding branch there yield null.
            HtmlTransferable.AVAILABLE_FLAVORS_IMAGE.add( new DataFlavor( "image/png" ) );
            HtmlTransferable.AVAILABLE_FLAVORS_IMAGE.add( new DataFlavor( "image/jpeg" ) );
            HtmlTransferable.AVAILABLE_FLAVORS_IMAGE.add( new DataFlavor( "image/tiff" ) );
            HtmlTransferable.AVAILABLE_FLAVORS_IMAGE.add( new DataFlavor( "image/gif" ) );
            HtmlTransferable.AVAILABLE_FLAVORS_IMAGE.add( new DataFlavor( "image/x-ico" ) );
            HtmlTransferable.AVAILABLE_FLAVORS_IMAGE.add( new DataFlavor( "image/x-icon" ) );
            HtmlTransferable.AVAILABLE_FLAVORS_IMAGE.add( new DataFlavor( "image/x-win-bitmap" ) );
            HtmlTransferable.AVAILABLE_FLAVORS_IMAGE.add( new DataFlavor( "image/x-ms-bmp" ) );
            HtmlTransferable.AVAILABLE_FLAVORS_IMAGE.add( new DataFlavor( "image/bmp" ) );
            HtmlTransferable.AVAILABLE_FLAVORS_IMAGE.add( new DataFlavor( "image/x-java-image" ) );
        } catch( ClassNotFoundException e ) {
            // A failure stops filling at the failing flavor, leaving the flavors added before it
            // in place.
            Logger.error( e );
        }
    }

    /**
     * Updates the paste-filehandler if the client property is changed
     */
    public void updatePasteFileHandler(){
        // Without an editor there is no client property to read, so the current handler is kept.
        if(editor== null){
            return;
        }
        // A missing or foreign value clears the handler, so removing the client property disables
        // custom file handling on the next call.
        Object handler = editor.getClientProperty(PasteFileHandler.class.getSimpleName());
        if(handler!=null && handler instanceof PasteFileHandler){
            customPasteHandler= (PasteFileHandler)editor.getClientProperty(PasteFileHandler.class.getSimpleName());
        } else {
            customPasteHandler = null;
        }
    }
    
    /**
     * {@inheritDoc} - allow import only of HTML,RichText, images, or String
     * flavor.
     */
    @Override
    public boolean canImport( JComponent comp, DataFlavor[] flavors ) {
        // Editability comes from the editor this handler was built for; a read-only editor still
        // accepts file and URI lists when a custom paste handler exists.
        boolean editable = editor.isEditable();
        boolean hasCustomHandler = customPasteHandler != null;
        if( flavors != null ) {
            // The first flavor of a known kind decides the answer, so the array order of the
            // offered flavors matters; unknown flavors are skipped and an empty or null array
            // yields false.
            for( DataFlavor flavor : flavors ) {
                // Identity check: only the very FLAVOR_INTERNAL_HTML instance qualifies, not an
                // equal flavor from elsewhere.
                if( flavor == FLAVOR_INTERNAL_HTML ) {
                    return editable;
                }
                if( flavor.equals( DataFlavor.stringFlavor ) ) {
                    return editable;
                }
                if( flavor.getMimeType().startsWith( "text/plain" ) ) {
                    return editable;
                }
                // Other serialized-object flavors qualify only when their representation class is
                // String.
                if( flavor.getMimeType().startsWith( "application/x-java-serialized-object" ) && flavor.getRepresentationClass() == String.class ) {
                    return editable;
                }
                if( flavor.getMimeType().startsWith( "text/html" ) ) {
                    return editable;
                }
                if( flavor.getMimeType().startsWith( "text/rtf" ) ) {
                    return editable;
                }
                if( flavor.getMimeType().startsWith( "image/x-java-image" ) ) {
                    return editable;
                }
                // File lists must be a java.util.List and URI lists a String or List; for these
                // two kinds a custom paste handler allows import even when the editor is
                // read-only.
                if( flavor.getMimeType().startsWith( "application/x-java-file-list" ) && flavor.getRepresentationClass() == List.class ) {
                    return editable || hasCustomHandler;
                }
                if( flavor.getMimeType().startsWith( "text/uri-list" ) && ( flavor.getRepresentationClass() == String.class || flavor.getRepresentationClass() == List.class ) ) {
                    return editable || hasCustomHandler;
                }
            }
        }
        return false;
    }

    /**
     * {@inheritDoc} - Import the Stream.
     */
    @Override
    public boolean importData( JComponent comp, Transferable trans ) {
        // canImport is checked again against the flavors the transferable actually offers before
        // anything is changed.
        if( trans != null && canImport( comp, trans.getTransferDataFlavors() ) ) {
            Document doc = editor.getDocument();
            // The selection at drop time is both the range the import replaces and the range
            // exportDone needs to adjust a move within the same editor.
            insertStart = editor.getSelectionStart();
            insertEnd = editor.getSelectionEnd();
            // An export from this handler is still running, so this import is a drop of its own
            // selection; exportDone will then remove the source relative to the newly inserted
            // copy.
            if( exportoccurred ) {
                dropPending = true;
            }
            if( !editor.isEditable() && customPasteHandler == null ) {
                return false;
            }
            // The insertion is delegated to the component's own handler, which must be of this
            // class; with any other handler the import is refused.
            if( !( comp.getTransferHandler() instanceof InetHtmlTransferHandler ) ) {
                return false;
            }
            // Plain paste when Shift is held, except for Shift+Insert without the shortcut key, or
            // when plain mode is active; with short-circuit evaluation the one-shot plain mode is
            // read and consumed only when the Shift test does not already decide it.
            boolean pastePlain = ( getCurrentEventModifiers() & InputEvent.SHIFT_MASK ) > 0 && !isNormalInsert() || isModePlain();
            InetHtmlTransferHandler componentTransferHandler = (InetHtmlTransferHandler)comp.getTransferHandler();
            // insertStart and insertEnd are passed by value, so the fields keep the original drop
            // range for exportDone even though insertDataIntoDocument advances its own offsets
            // while pasting several files.
            boolean success = componentTransferHandler.insertDataIntoDocument( trans, doc, insertStart, insertEnd, pastePlain );
            if( success ) {
                // A successful insert leaves the caret at the selection start with no range
                // selected.
                editor.setSelectionEnd( editor.getSelectionStart() );
                editor.requestFocus();
            }
            return success;
        }
        return false;
    }

    /**
     * returns the modifiers of the current event
     * @return the modifiers
     */
    private int getCurrentEventModifiers() {
        // Zero when there is no current event or it is neither an input nor an action event, so
        // calls outside event dispatch never count as Shift held.
        int modifiers = 0;
        AWTEvent currentEvent = EventQueue.getCurrentEvent();
        if( currentEvent instanceof InputEvent ) {
            modifiers = ( (InputEvent)currentEvent ).getModifiers();
        } else if( currentEvent instanceof ActionEvent ) {
            modifiers = ( (ActionEvent)currentEvent ).getModifiers();
        }
        return modifiers;
    }

    /**
     * Returns true if the current event is a key event that result in a normal
     * text insert.
     * @return true if the current event is a key event that result in a normal
     *         text insert
     */
    private boolean isNormalInsert() {
        // Only a key event counts; a paste triggered from a menu or otherwise is never a normal
        // insert.
        AWTEvent currentEvent = EventQueue.getCurrentEvent();
        if( currentEvent instanceof KeyEvent ) {
            KeyEvent event = (KeyEvent)currentEvent;
            // Example: Shift+Insert gives VK_INSERT with no shortcut mask, so this returns true
            // and importData does not treat the Shift as a request for plain text; a Shift+V with
            // the shortcut key returns false because its key code is not VK_INSERT.
            return event.getKeyCode() == KeyEvent.VK_INSERT && ( event.getModifiers() & InetHtmlEditorKit.SHORTCUT_KEY_MASK ) == 0;
        }
        return false;
    }

    /**
     * {@inheritDoc} - A selection is either markable or editable. A copy-paste
     * is always allowed.
     */
    @Override
    public int getSourceActions( JComponent component ) {
        // An editable component may give up its selection by a move; a read-only one offers copies
        // only, so MOVE, the only action after which exportDone removes text, is not offered.
        return ( (JTextComponent)component ).isEditable() ? ( COPY | MOVE ) : COPY;
    }

    /**
     * {@inheritDoc} - Creates the Transferable.
     */
    @Override
    protected Transferable createTransferable( JComponent comp ) {
        // Export state is kept in fields shared with exportDone: the source component, its
        // selection range and the flag that tells importData an export is active.
        exportComp = (JTextComponent)comp;
        shouldRemove = true;
        sourceStart = exportComp.getSelectionStart();
        sourceEnd = exportComp.getSelectionEnd();
        exportoccurred = true;
        dropPending = false;
        // Same plain-text triggers as on import, except that Shift+Insert is not excluded; the
        // one-shot plain mode is consumed here unless Shift is held.
        boolean forcePlain = ( getCurrentEventModifiers() & InputEvent.SHIFT_MASK ) > 0 || isModePlain();
        // An empty selection yields null, which ends the export with nothing transferred;
        // plain-only transfers serve the system selection, Shift and plain mode, otherwise the
        // rich HtmlTransferable is used.
        if( isExportToSystemClipboard || forcePlain ) {
            return sourceStart != sourceEnd ? new SelectionTransferable( exportComp, sourceStart, sourceEnd ) : null;
        }
        return sourceStart != sourceEnd ? new HtmlTransferable( exportComp, sourceStart, sourceEnd ) : null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void exportDone( JComponent source, Transferable data, int action ) {
        // Only a completed MOVE removes the source; copies and other actions leave the document
        // untouched, yet all of them reset the export flags at the end.
        if( shouldRemove && action == MOVE ) {
            // A drop into the same editor shifted the source text, so the remaining original
            // characters are located relative to the insertion range saved by importData.
            if( dropPending && source instanceof JEditorPane ) {
                try {
                    // The offsets below assume the drop inserted exactly copyLen characters at
                    // insertStart.
                    int copyLen = sourceEnd - sourceStart;
                    // Drop after the source: the source did not move. Example: source 10..15, drop
                    // at 20, remove(10, 5).
                    if( insertStart >= sourceEnd ) {
                        exportComp.getDocument().remove( sourceStart, copyLen );
                    } else if( insertEnd <= sourceStart ) {
                        // Drop before the source: the copy pushed the source right by copyLen.
                        // Example: source 10..15, drop at 3, the original now sits at 15..20, so
                        // remove(15, 5).
                        exportComp.getDocument().remove( sourceStart + copyLen, copyLen );
                    } else {
                        // Drop inside the source: the original is split around the copy. Example:
                        // source 10..20, drop at 14; the copy fills 14..24, the original's tail is
                        // 24..30 and its head 10..14. The tail, remove(24, 6), goes first so the
                        // head's offsets stay valid.
                        int remAfter = sourceEnd - insertStart;
                        if( remAfter > 0 ) {
                            exportComp.getDocument().remove( insertStart + copyLen, remAfter );
                        }
                        // Head of the split original, still at sourceStart; remove(10, 4) in the
                        // example above.
                        int remBefore = insertStart - sourceStart;
                        if( remBefore > 0 ) {
                            exportComp.getDocument().remove( sourceStart, remBefore );
                        }
                    }
                } catch( BadLocationException e ) {
                    // the offsets no longer fit, fall back to removing the original range
                    removeExportedRange();
                }
            } else if( data instanceof HtmlTransferable ) {
                // A move to another target lets the transferable remove the range it captured.
                HtmlTransferable transfer = (HtmlTransferable)data;
                transfer.removeData();
            } else {
                // plain selection export: remove the exported range directly
                removeExportedRange();
            }
        }
        // Reset after every export so a later import from elsewhere is not taken for a drop into
        // the same editor.
        exportoccurred = false;
        dropPending = false;
    }

    /**
     * The text as a stream in the charset that the flavor names, else in the platform's default charset.
     */
    private static InputStream toStream( String text, DataFlavor flavor ) throws IOException {
        // Example: 'text/plain;charset=unicode' encodes with the 'unicode' charset; an unsupported
        // charset name throws UnsupportedEncodingException, an IOException, to the caller.
        String charset = flavor.getParameter( "charset" );
        return new ByteArrayInputStream( charset != null ? text.getBytes( charset ) : text.getBytes() );
    }

    /**
     * Removes the range that createTransferable exported from its source.
     */
    private void removeExportedRange() {
        try {
            // Uses the range saved by createTransferable; if the document no longer holds that
            // range the removal fails and is only logged.
            exportComp.getDocument().remove( sourceStart, sourceEnd - sourceStart );
        } catch( BadLocationException e ) {
            Logger.error( e );
        }
    }

    /**
     * The transferable implementation for the html, plain and image flavors of
     * the selected content.
     */
    private static class HtmlTransferable implements Transferable {

        /* The flavors we make available */
        private static List<DataFlavor> AVAILABLE_FLAVORS_BASE;

        /**
         * Filled by the handler constructor; HTML flavors are offered only when html was captured
         * and there is no image, image flavors only when an image was captured.
         */
        private static List<DataFlavor> AVAILABLE_FLAVORS_HTML;

        private static List<DataFlavor> AVAILABLE_FLAVORS_IMAGE;

        /**
         * Fragment written with relative paths and served for FLAVOR_INTERNAL_HTML; it stays null
         * for an image-only export or a document that is not an InetHtmlDocument.
         */
        private String html = null;

        /**
         * The same fragment written in absolute-path mode; served for external text/html flavors.
         */
        private String htmlAbsolutPathes = null;

        /**
         * Selected text, or for a single image its URL or the word 'image'; null when the source
         * is not a JEditorPane or reading failed.
         */
        private String plain = null;

        /**
         * Range kept as passed to the constructor; removeData removes exactly this range from the
         * source.
         */
        private int start;

        private int end;

        private JComponent source;

        /**
         * Set only when the selection is a single IMG element with an ImageView; it switches the
         * transferable to image flavors only.
         */
        private Image image;

        /**
         * Initializes the html parts.
         * @param comp - the editor component
         * @param start - the start location of the html content
         * @param end - the end location of the html content
         */
        public HtmlTransferable( JComponent comp, int start, int end ) {
            // The fields take the requested range before the local start and end below are clamped
            // to the document length.
            this.start = start;
            this.end = end;
            source = comp;

            if( comp instanceof JEditorPane ) {
                JEditorPane textPane = (JEditorPane)comp;
                Document doc = textPane.getDocument();

                try {
                    int docLen = doc.getLength();

                    // Clamping keeps getText within the document; a range that collapses, for
                    // example 12..15 in a 10-character document becoming 10..10, yields empty
                    // plain and html.
                    if( start > docLen ) {
                        start = docLen;
                    }
                    if( end > docLen ) {
                        end = docLen;
                    }

                    if( start == end ) {
                        plain = "";
                        html = "";
                        return;
                    }
                    // Plain text is captured for every document type, the HTML parts only for an
                    // InetHtmlDocument.
                    plain = doc.getText( start, end - start );

                    if( doc instanceof InetHtmlDocument ) {
                        // The leaf at the start offset is the element that a one-character
                        // selection covers.
                        Element leaf = ElementUtils.getLeafAt( doc.getRootElements()[0], start );
                        // if only one image is selected, directly set the image
                        // flavour
                        if( end - start == 1 && leaf != null && "IMG".equalsIgnoreCase( leaf.getName() ) ) {
                            // The image is taken from its view rather than from the element,
                            // searching the view tree depth-first from the root.
                            View rootView = textPane.getUI().getRootView( textPane );
                            if( rootView != null ) {
                                // Find ImageView either directly or in
                                // ImageParagraphView
                                View imageView = findViewForElement( rootView, leaf );
                                // If no ImageView is found the selection falls through to the
                                // normal HTML export.
                                if( imageView instanceof com.inet.html.views.ImageView ) {
                                    image = ( (com.inet.html.views.ImageView)imageView ).getImage();
                                    URL url = ( (com.inet.html.views.ImageView)imageView ).getUrl();
                                    // Returns before any HTML is written, so an image selection
                                    // carries image flavors only.
                                    plain = url != null ? url.toString() : "image";
                                    return;
                                }
                            }
                        }

                        //  read the html part and provide raw data flavour
                        CharArrayWriter out = new CharArrayWriter();
                        // The fragment is written twice from the same range: with relative paths
                        // for internal pastes, and in absolute-path mode for the external
                        // text/html flavors.
                        InetHtmlDocument htmlDoc = (InetHtmlDocument)doc;
                        InetHtmlWriter writer = new InetHtmlWriter( out, htmlDoc, start, end - start );
                        writer.write();
                        html = FRAGMENT_START + out.toString() + FRAGMENT_END;
                        out = new CharArrayWriter();
                        writer = new InetHtmlWriter( out, htmlDoc, start, end - start );
                        writer.setAbsolutePathMode( true );
                        writer.write();
                        htmlAbsolutPathes = FRAGMENT_START + out.toString() + FRAGMENT_END;
                    }
                } catch( BadLocationException e ) {
                    Logger.error( e );
                } catch( IOException e ) {
                    Logger.error( e );
                }
            }

        }

        /**
         * Depth-first search returning the first view whose element is el, or null; null child
         * views are skipped.
         */
        private View findViewForElement( View baseView, Element el ) {
            if( baseView.getElement() == el ) {
                return baseView;
            }

            for( int i = 0; i < baseView.getViewCount(); i++ ) {
                View view = baseView.getView( i );
                if( view != null ) {
                    View searchView = findViewForElement( view, el );
                    if( searchView != null ) {
                        return searchView;
                    }
                }

            }

            return null;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Object getTransferData( DataFlavor flavor ) throws UnsupportedFlavorException, IOException {

            // The internal plain flavor is matched by identity, the internal HTML flavor by
            // equals; text flavors follow and image flavors after that.
            if( FLAVOR_INTERNAL_STRING == flavor ) {
                return plain;
            } else if( FLAVOR_INTERNAL_HTML.equals( flavor ) ) {
                return html;
            } else if( flavor.getPrimaryType().endsWith( "text" ) ) {
                // plain or html text
                String data = null;
                // The subtype chooses the data, plain text or the absolute-path HTML; another text
                // subtype, or a part that is null, falls through and ends in the string fallback
                // or null.
                if( flavor.getSubType().equals( "plain" ) ) {
                    data = plain;
                }
                if( flavor.getSubType().equals( "html" ) ) {
                    data = htmlAbsolutPathes;
                }
                if( data != null ) {
                    // Only String, InputStream and Reader are served; other representation classes
                    // fall through.
                    Class<?> type = flavor.getRepresentationClass();
                    if( type == String.class ) {
                        return data;
                    }
                    if( type == InputStream.class ) {
                        // Streams are encoded with the flavor's charset parameter, for example the
                        // 'unicode' charset of the third base flavor.
                        return toStream( data, flavor );
                    }
                    if( type == Reader.class ) {
                        return new StringReader( data );
                    }
                }
            }
            // Image flavors are listed only when image is set, so image is non-null here for the
            // flavors this transferable offers.
            if( flavor.getPrimaryType().equals( "image" ) ) {
                // The plain AWT image flavor gets the Image object itself; every other image
                // flavor is re-encoded.
                if( flavor.equals( DataFlavor.imageFlavor ) ) {
                    return image;
                }
                // explizit other flavors
                int colorModel = BufferedImage.TYPE_INT_ARGB;
                if( flavor.getSubType().startsWith( "bmp" ) ) {
                    colorModel = BufferedImage.TYPE_INT_RGB;
                }
                BufferedImage copy = new BufferedImage( image.getWidth( null ), image.getHeight( null ), colorModel );
                // The image is drawn at full size onto the copy with the given colour as
                // background behind transparent pixels.
                copy.getGraphics().drawImage( image, 0, 0, new Color( 1, 1, 1, 1 ), null );
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // Only subtypes starting with jpeg, tiff, png, gif or bmp are encoded; x-ico,
                // x-icon, x-win-bitmap, x-ms-bmp and x-java-image keep written false and return
                // null, as does a format ImageIO has no writer for.
                boolean written = false;
                if( flavor.getSubType().startsWith( "jpeg" ) ) {
                    written = ImageIO.write( copy, "jpeg", stream );
                }
                if( flavor.getSubType().startsWith( "tiff" ) ) {
                    written = ImageIO.write( copy, "tiff", stream );
                }
                if( flavor.getSubType().startsWith( "png" ) ) {
                    written = ImageIO.write( copy, "png", stream );
                }
                if( flavor.getSubType().startsWith( "gif" ) ) {
                    written = ImageIO.write( copy, "gif", stream );
                }
                if( flavor.getSubType().startsWith( "bmp" ) ) {
                    written = ImageIO.write( copy, "bmp", stream );
                }
                if( !written ) {
                    return null;
                }
                byte[] result = stream.toByteArray();
                // Flavors from a bare MIME type have InputStream as representation class, so they
                // get a stream; any other class gets the raw byte array.
                if( flavor.getRepresentationClass() == InputStream.class ) {
                    return new ByteArrayInputStream( result, 0, result.length );
                }
                return result;
            }
            // Reached only for flavors that were not answered above, which leaves serialized
            // string flavors such as DataFlavor.stringFlavor.
            if( InetHtmlTransferHandler.FLAVOR_INTERNAL_STRING.equals( flavor ) || DataFlavor.stringFlavor.equals( flavor ) ) {
                return plain;
            }
            return null;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public DataFlavor[] getTransferDataFlavors() {
            // Built from the captured parts: an image hides both the HTML and the plain flavors,
            // otherwise HTML flavors come before base ones.
            List<DataFlavor> flavours = new ArrayList<DataFlavor>();
            if( image != null ) {
                flavours.addAll( AVAILABLE_FLAVORS_IMAGE );
            }
            if( html != null && image == null ) {
                flavours.addAll( AVAILABLE_FLAVORS_HTML );
            }
            if( plain != null && image == null ) {
                flavours.addAll( AVAILABLE_FLAVORS_BASE );
            }
            return flavours.toArray( new DataFlavor[flavours.size()] );
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean isDataFlavorSupported( DataFlavor flavor ) {
            // Compares with equals against the current list, so an equal flavor created elsewhere
            // also counts.
            for( DataFlavor f : getTransferDataFlavors() ) {
                if( f.equals( flavor ) ) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Should be called if "move" was the transfer mode and the transfer is
         * finished successfully. This allows the transferable to perform the
         * removal of the source data if appropriate.
         */
        public void removeData() {
            // Removes the range stored at construction; a range that no longer fits the document
            // is only logged.
            if( source instanceof JEditorPane ) {
                try {
                    JEditorPane textPane = (JEditorPane)source;
                    textPane.getDocument().remove( start, end - start );
                } catch( BadLocationException e ) {
                    Logger.error( e );
                }
            }
        }
    }

    /**
     * The transferable implementation that provides only the plain text of the
     * selection.
     */
    private static class SelectionTransferable implements Transferable {

        /**
         * The selected text; null if reading failed or the component is not a JEditorPane.
         */
        private String plain = null;

        /**
         * Initializes the plain part.
         * @param comp - the component
         * @param start - the start index of the selection
         * @param end - the end index of the selection
         */
        public SelectionTransferable( JComponent comp, int start, int end ) {
            // Same clamping as in HtmlTransferable, but no range is kept here, since exportDone
            // removes plain exports through removeExportedRange.
            if( comp instanceof JEditorPane ) {
                JEditorPane textPane = (JEditorPane)comp;
                Document doc = textPane.getDocument();
                try {
                    int docLen = doc.getLength();

                    if( start > docLen ) {
                        start = docLen;
                    }
                    if( end > docLen ) {
                        end = docLen;
                    }

                    if( start == end ) {
                        plain = "";
                        return;
                    }
                    plain = doc.getText( start, end - start );
                } catch( BadLocationException e ) {
                    Logger.error( e );
                }
            }

        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Object getTransferData( DataFlavor flavor ) throws UnsupportedFlavorException, IOException {
            // Any text/plain flavor: a Reader or a stream in the flavor's charset, otherwise the
            // String itself, which is also returned when plain is null.
            if( flavor.getPrimaryType().endsWith( "text" ) && flavor.getSubType().equals( "plain" ) ) {
                Class<?> type = flavor.getRepresentationClass();
                if( plain != null && type == Reader.class ) {
                    return new StringReader( plain );
                }
                if( plain != null && type == InputStream.class ) {
                    return toStream( plain, flavor );
                }
                return plain;
            }
            // Only the internal plain flavor remains; text/html and every other flavor yield null.
            if( flavor.equals( InetHtmlTransferHandler.FLAVOR_INTERNAL_STRING ) ) {
                return plain;
            }
            return null;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public DataFlavor[] getTransferDataFlavors() {
            // Always the base plain-text flavors, read from HtmlTransferable's static list at call
            // time.
            return HtmlTransferable.AVAILABLE_FLAVORS_BASE.toArray( new DataFlavor[HtmlTransferable.AVAILABLE_FLAVORS_BASE.size()] );
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean isDataFlavorSupported( DataFlavor flavor ) {
            for( DataFlavor f : getTransferDataFlavors() ) {
                if( f.equals( flavor ) ) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Imports the given Transferable into the Document and manipulates the View
     * if necessary.
     * @param data The transferable to import.
     * @param doc The Document to import into.
     * @param start The starting location of the view.
     * @param end The ending location of the view.
     * @param pasteAlwaysPlain if true, the paste will fetch the plain flavour
     *        and insert them
     * @return true if the data was inserted into the view, else false.
     */
    @SuppressFBWarnings("PATH_TRAVERSAL_IN")
    public boolean insertDataIntoDocument( Transferable data, Document doc, int start, int end, boolean pasteAlwaysPlain ) {
        // Determine if the data should be inserted into the element or used as
        // an import.
        DataFlavor[] flavors = data.getTransferDataFlavors();

        // ensure that only plain is inserted into non html documents
        pasteAlwaysPlain |= !( doc instanceof InetHtmlDocument );

        // The detected flavors
        DataFlavor flavorHtmlStream = null;
        // Each variable keeps one chosen flavor per kind; for text/html the first flavor of each
        // representation class wins, for the other kinds the last match in the offered array wins.
        DataFlavor flavorHtmlChar = null;
        DataFlavor flavorHtmlString = null;
        DataFlavor flavorRtf = null;
        DataFlavor flavorImage = null;
        DataFlavor flavorTextPlain = null;
        DataFlavor flavorFileList = null;
        DataFlavor flavorFileListString = null;
        // The JDK's private 'all' HTML flavor, read by reflection; it stays null if the field is
        // absent or not accessible.
        DataFlavor allDataFlavor = null;
        try {
            // use reflection to get the allHtmlFlavor because it is not public
            Field field = DataFlavor.class.getDeclaredField( "allHtmlFlavor" );
            if( field != null ) {
                allDataFlavor = (DataFlavor)field.get( null );
            }
        } catch( Throwable e ) {
            Logger.debug( "Error while fetching all-data flavour" + e.getMessage() );
        }

        // Each flavor lands in at most one kind, the first branch of this else-if chain that
        // matches.
        for( DataFlavor flavor : flavors ) {
            // An identity match with the private HTML flavor marks a transfer from this handler
            // class; it is stored as the HTML String flavor.
            if( flavor == FLAVOR_INTERNAL_HTML ) {
                flavorHtmlString = FLAVOR_INTERNAL_HTML;
            } else if( flavor.getMimeType().startsWith( "text/rtf" ) && flavor.getRepresentationClass() == InputStream.class ) {
                flavorRtf = flavor;
            } else if( flavor.getMimeType().startsWith( "text/richtext" ) && flavor.getRepresentationClass() == InputStream.class ) {
                flavorRtf = flavor;
            } else if( flavor.getMimeType().startsWith( "text/html" ) ) {
                Class<?> clazz = flavor.getRepresentationClass();
                if( flavorHtmlChar == null && clazz == char[].class ) {
                    flavorHtmlChar = flavor;
                }
                if( flavorHtmlString == null && clazz == String.class ) {
                    flavorHtmlString = flavor;
                }
                if( flavorHtmlStream == null && clazz == Reader.class ) {
                    flavorHtmlStream = flavor;
                }
            } else if( flavor.getMimeType().startsWith( "image/x-java-image" ) && flavor.getRepresentationClass() == Image.class ) {
                flavorImage = flavor;
            } else if( ( flavor.getMimeType().startsWith( "text/plain" ) || DataFlavor.stringFlavor.equals( flavor ) ) && flavor.getRepresentationClass() == String.class ) {
                flavorTextPlain = flavor;
            } else if( flavor.getMimeType().startsWith( "application/x-java-serialized-object" ) && flavor.getRepresentationClass() == String.class ) {
                flavorTextPlain = flavor;
            } else if( flavor.getMimeType().startsWith( "text/uri-list" ) && flavor.getRepresentationClass() == String.class ) {
                // support for linux drops
                flavorFileListString = flavor;
            } else if( (flavor.getMimeType().startsWith( "x-special/gnome-copied-files" ) && flavor.getRepresentationClass() == InputStream.class) ||
                flavor.getMimeType().startsWith( "application/x-java-file-list" ) && flavor.getRepresentationClass() == List.class ) {
                // HTML file must support paste::FileHandler support. On Linux
                // "text/uri-list" is given from gnome. This has to be
                // supported too.
                flavorFileList = flavor;
            }

        }

        // Editability comes from this handler's editor; with a read-only editor only the file
        // branch can still act, through the custom paste handler.
        boolean editable = editor.isEditable();
        if( !pasteAlwaysPlain ) {
            // useAllFlavor marks a String HTML source that should win over the Reader and
            // char-array flavors: the internal HTML flavor or the JDK's 'all' HTML flavor.
            boolean useAllFlavor = false;
            if( flavorHtmlString == FLAVOR_INTERNAL_HTML ) {
                useAllFlavor = true;
            }
            try {
                boolean hasHtmlFlavor = flavorHtmlChar != null || flavorHtmlStream != null || flavorHtmlString != null;
                // The 'all' flavor is taken only when some HTML flavor was offered and the
                // transferable returns non-null String data for it; any exception keeps the
                // earlier choice.
                if( allDataFlavor != null && hasHtmlFlavor && allDataFlavor.getRepresentationClass() == String.class && data.getTransferData( allDataFlavor ) != null ) {
                    flavorHtmlString = allDataFlavor;
                    useAllFlavor = true;
                }
            } catch( Exception e ) {
                // has no additional flavor then again if html has only string,
                // char-array flavor
            }

            // Paste HTML Stream
            if( !useAllFlavor && flavorHtmlStream != null && editable ) {
                try {
                    Reader in = (Reader)data.getTransferData( flavorHtmlStream );
                    CharArrayWriter w = new CharArrayWriter();
                    // Chunks of 65536 chars are copied until read returns -1.
                    char[] buffer = new char[65536];
                    int len;
                    while( ( len = in.read( buffer ) ) >= 0 ) {
                        w.write( buffer, 0, len );
                    }
                    in.close();
                    String html = w.toString();
                    if( html.length() > 0 ) {
                        // The cast holds because pasteAlwaysPlain was forced true above for every
                        // other document type, so this block only runs for an InetHtmlDocument.
                        pasteHTML( (InetHtmlDocument)doc, start, end, html );
                        return true;
                    }
                } catch( UnsupportedFlavorException e ) {
                    Logger.error( e );
                } catch( IOException e ) {
                    Logger.error( e );
                } catch( StackOverflowError e ) {
                    // A StackOverflowError is caught like the I/O errors, so the remaining flavors
                    // are still tried.
                    Logger.error( e );
                }
            }

            // Paste HTML char array
            if( !useAllFlavor && flavorHtmlChar != null && editable ) {
                try {
                    char[] transferData = (char[])data.getTransferData( flavorHtmlChar );
                    // Initial capacity of half the array length plus one; the buffer grows as
                    // needed.
                    StringBuffer stringData = new StringBuffer( transferData.length / 2 + 1 );
                    for( int i = 0; i < transferData.length; i++ ) {
                        char c = transferData[i];
                        // Drops every NUL char and, within the first four positions only, chars
                        // from 0xFFFA upward. Example: 0xFFFF at index 0 is dropped, the same char
                        // at index 5 is kept.
                        if( c != 0 && ( i > 3 || c < 0xFFFA ) ) {
                            stringData.append( c );
                        }
                    }
                    String html = stringData.toString();
                    // Unlike the Reader branch, an empty result is still pasted and reported as
                    // success.
                    pasteHTML( (InetHtmlDocument)doc, start, end, html );
                    return true;
                } catch( UnsupportedFlavorException e ) {
                    if( Logger.doesLog( 1 ) ) {
                        Logger.error( e );
                    }
                } catch( IOException e ) {
                    if( Logger.doesLog( 1 ) ) {
                        Logger.error( e );
                    }
                }
            }

            // Paste HTML String
            if( flavorHtmlString != null && editable ) {
                // Covers the internal HTML flavor, the 'all' flavor and plain text/html Strings;
                // the data goes straight to the document's pasteHTML, without the whole-document
                // handling of this class's pasteHTML.
                try {
                    ( (InetHtmlDocument)doc ).pasteHTML( (String)data.getTransferData( flavorHtmlString ), start, end );
                    return true;
                } catch( UnsupportedFlavorException e ) {
                    if( Logger.doesLog( 1 ) ) {
                        Logger.error( e );
                    }
                } catch( IOException e ) {
                    if( Logger.doesLog( 1 ) ) {
                        Logger.error( e );
                    }
                }
            }
        }

        // paste files
        if( flavorFileList != null || flavorFileListString != null ) {
            // File and URI lists are tried even in plain mode; any exception while reading them
            // sets the list to null, and control moves on to the image and plain-text branches.
            List<URI> uriList = new ArrayList<URI>();
            try {
                // Java file list: each File becomes a file URI.
                if( flavorFileList != null && flavorFileList.getRepresentationClass() == List.class ) {
                    @SuppressWarnings("unchecked")
                    List<File> fileList = (List<File>)data.getTransferData( flavorFileList );
                    for( File file : fileList ) {
                        uriList.add( file.toURI() );
                    }
                } else if( flavorFileList != null && flavorFileList.getRepresentationClass() == InputStream.class && flavorTextPlain != null ) {
                    // support for linux drops
                    String list = (String)data.getTransferData( flavorTextPlain );
                    // Splits on CRLF, CR or LF; String.split drops trailing empty strings, so a
                    // final line break adds no entry.
                    String[] parts = list.split( "(\r\n|\r|\n)" );
                    uriList = new ArrayList<URI>();
                    for( String part : parts ) {
                        uriList.add( new File( part ).toURI() );
                    }
                } else if( flavorFileListString != null ) {
                    // support for linux drops
                    String list = (String)data.getTransferData( flavorFileListString );
                    // URI list text: each line must parse as a URI, otherwise URISyntaxException
                    // discards the whole list.
                    String[] parts = list.split( "(\r\n|\r|\n)" );
                    uriList = new ArrayList<URI>();
                    for( String part : parts ) {
                        URI uri = new URI( part );
                        uriList.add( uri );

                    }
                }
            } catch( Exception e ) {
                // skip if trouble and try plain paste
                if( Logger.doesLog( 2 ) ) {
                    Logger.warning( "Failed to insert File/URI-List content: " + e.getMessage() + ", trying to insert text/plain content." );
                }
                uriList = null;
            }
            // An empty list falls through like a failed one.
            if( uriList != null && uriList.size() > 0 ) {
                // Set when an entry cannot be imported as a file but plain text is on offer; the
                // loop stops and the plain-text branch handles the whole paste.
                boolean skipToPastePlain = false;
                for( URI uri : uriList ) {
                    // Document length before this entry; the growth is used at the end of the loop
                    // to move the insertion point behind what was inserted.
                    int lenBefore = doc.getLength();
                    File file = null;
                    try {
                        // File(URI) throws IllegalArgumentException for a URI that is not an
                        // absolute, hierarchical file URI, for example an http URI; file then
                        // stays null.
                        file = new File( uri );
                    } catch( IllegalArgumentException e ) {
                       // it is not a file .. use the URI to paste the path as text
                    }
                    if( customPasteHandler != null ) {
                        try {
                            // A file the custom handler accepts is skipped here; continue also
                            // skips the offset advance at the end of the loop.
                            if(file!=null && customPasteHandler.handlePaste(file, doc)){
                                continue; // paste content already handled
                            }
                            // Not taken by the custom handler and the editor is read-only: the
                            // paste ends as failed, even if earlier entries were handled.
                            if( !editor.isEditable() ) {
                                return false; // content was paste into read-only component
                            }
                            // continue with regular import
                        } catch( Throwable t ) {
                            // A failing custom handler is logged and treated like one that
                            // declined the file.
                            if( Logger.doesLog( 1 ) ) {
                                Logger.error( t );
                            }
                            if( !editor.isEditable() ) {
                                return false; // content was paste into read-only component
                            }
                           // continue with regular import if editable
                        }
                    }
                    // A missing file or non-file URI with a plain flavor available: the plain text
                    // wins over inserting the name.
                    if( file==null || !file.exists() ) {
                        if( flavorTextPlain != null ) {
                            // if it is a file and cannot be pasted import the
                            // plain flavor
                            skipToPastePlain = true;
                            break; // plain content can be pasted
                        }
                    }
                    // importFile returns false for unreadable files, unknown suffixes and failed
                    // reads, which leads to inserting the last path segment as text instead.
                    if( file == null || !importFile( file, doc, start,end, pasteAlwaysPlain, false ) ) {
                        // as fallback add the file name as simple text
                        try {
                            // Example: the path '/home/docs/report.xyz' becomes 'report.xyz';
                            // without a slash after position 0 the whole path is kept.
                            String transferData = uri.getPath();
                            int index = transferData.lastIndexOf( '/' );
                            if( index > 0 ) {
                                transferData = transferData.substring( index + 1 );
                            }
                            // Identity check against the last list element: every entry except the
                            // last is followed by a line break, a newline in plain text or a br
                            // tag in HTML.
                            boolean insertBreak = uriList.get( uriList.size() - 1 ) != uri;
                            // Plain mode inserts the raw name in place of start..end; otherwise it
                            // is converted to HTML with the document's default style class and
                            // pasted together with the URI.
                            if( pasteAlwaysPlain || !( doc instanceof InetHtmlDocument ) ) {
                                doc.remove( start, end - start );
                                doc.insertString( start, transferData + ( insertBreak ? "\n" : "" ), null );
                            } else {
                                // convert the simple text to a valid html string
                                Object defaultClass = doc.getProperty( InetHtmlDocument.PROPERTY_DEFAULT_STYLE_CLASS );
                                transferData = HtmlConverter.text2html( transferData, null, false, defaultClass != null ? defaultClass.toString() : null );
                                if( insertBreak ) {
                                    transferData = transferData + "<br>";
                                }
                                ( (InetHtmlDocument)doc ).pasteHTML( transferData, start, end, uri );
                            }
                        } catch( BadLocationException e ) {
                            if( Logger.doesLog( 2 ) ) {
                                Logger.warning( "Failed to insert File/URI-List content: " + e.getMessage() );
                            }
                        }
                    }
                    // Example: replacing 5..8 with 10 chars grows the document by 7, so start = 8
                    // + 7 = 15, the end of the inserted text, and end = start makes the next entry
                    // insert without replacing.
                    int lenAfter = doc.getLength();
                    start = end + lenAfter - lenBefore;
                    end = start;
                }
                // After the loop the paste succeeded unless it broke out to the plain-text branch.
                if( !skipToPastePlain ) {
                    return true;
                }
            }
        }

        // Paste Image from flavor
        if( !pasteAlwaysPlain && editable && ( flavorRtf == null || flavorTextPlain == null ) ) {// skip
            // image-paste
            // if
            // we
            // got
            // richtext
            if( flavorImage != null ) {
                // Reached only outside plain mode, with an editable editor, and not when both a
                // rich-text stream and plain text are offered; the Image is inserted at start.
                try {
                    ( (InetHtmlDocument)doc ).insertImage( (Image)data.getTransferData( flavorImage ), start, null );
                    return true;
                } catch( UnsupportedFlavorException e ) {
                    if( Logger.doesLog( 1 ) ) {
                        Logger.error( e );
                    }
                } catch( IOException e ) {
                    if( Logger.doesLog( 1 ) ) {
                        Logger.error( e );
                    }
                }
            }
        }

        // Insert plain text text
        if( flavorTextPlain != null && editable ) {
            // Plain text is the last resort; a null result ends the paste as failed.
            try {
                String transferData = (String)data.getTransferData( flavorTextPlain );
                if( transferData == null ) {
                    return false;
                }
                if( doc instanceof InetHtmlDocument ) {
                    // An HTML document gets the text converted to HTML with its default style
                    // class and pasted through pasteHTML; other documents get the raw text in
                    // place of start..end.
                    transferData = HtmlConverter.text2html( transferData, null, false, (String)doc.getProperty( InetHtmlDocument.PROPERTY_DEFAULT_STYLE_CLASS ) );
                    pasteHTML( (InetHtmlDocument)doc, start, end, transferData );
                } else {
                    doc.remove( start, end - start );
                    doc.insertString( start, transferData, null );
                }
                return true;
            } catch( UnsupportedFlavorException e ) {
                if( Logger.doesLog( 1 ) ) {
                    Logger.error( e );
                }
            } catch( IOException e ) {
                if( Logger.doesLog( 1 ) ) {
                    Logger.error( e );
                }
            } catch( BadLocationException e ) {
                if( Logger.doesLog( 1 ) ) {
                    Logger.error( e );
                }
            }
        }

        // Reached when no branch succeeded; only the first offered flavor is named in the warning.
        if( flavors.length > 0 && Logger.doesLog( 2 ) ) {
            Logger.warning( "The editor cannot use this type of pasted data. " + flavors[0] );
        }
        return false;
    }

    /**
     * Inserts the given html content and replaces only the given content if it not covers the complete text.
     * <p>
     * If the complete text is replaced the current text attributes are preserved if the
     * html content does not contain the body.
     * </p>
     * @param doc the document
     * @param start the start offset
     * @param end the end offset
     * @param html the html content
     */
    private void pasteHTML( InetHtmlDocument doc, int start, int end, String html ) {
        // Whole-document case: start at or before 0 and end at the current length, for example an
        // empty document with start = end = 0 or a select-all; it uses the four-argument pasteHTML
        // with a null fourth argument, partial ranges the three-argument form.
        if( start <= 0 && end == doc.getLength() ) {
            if( start == end ) {
                try {
                    doc.remove( 0, 0 );
                } catch( BadLocationException e ) {
                    Logger.error( e );
                }
            }
            doc.pasteHTML( html, start, end, null );
        } else {
            doc.pasteHTML( html, start, end );
        }
    }

    /**
     * Try to import the given file to the document.
     * @param file the file to insert
     * @param doc the document
     * @param start the start offset
     * @param end the end offset
     * @param pasteAlwaysPlain true if the import should insert the file always
     *        as text
     * @param ignoreHandler not used
     * @return true if the paste was successful else false
     */
    public boolean importFile( File file, Document doc, int start, int end, boolean pasteAlwaysPlain, boolean ignoreHandler ) {
        // A read-only editor reports success without inserting, so the caller's loop moves on to
        // the next entry.
        if(!editor.isEditable()) {
           return true; // maybe the editor is read-only but content was already paste by custom PasteHandler
        }
        // Missing, unreadable or null input fails, letting the caller insert the file name
        // instead.
        if( file == null || !file.exists() || !file.canRead() || doc == null ) {
            return false;
        }
        String lowerName = file.getName().toLowerCase();
        // Example: 'Photo.PNG' gives the suffix 'png'; 'README' and 'name.' have no usable suffix
        // and fail.
        int lastIndex = lowerName.lastIndexOf( '.' );
        if( lastIndex < 0 || lastIndex >= lowerName.length() - 1 ) {
            return false;
        }
        String suffix = lowerName.substring( lastIndex + 1 );
        // Non-HTML documents force plain mode, and every branch below uses htmlDoc only outside
        // plain mode, so it is never used while null.
        pasteAlwaysPlain |= !( doc instanceof InetHtmlDocument );
        // The HTML document is null for documents other than InetHtmlDocument, which are always
        // pasted as plain text.
        InetHtmlDocument htmlDoc = doc instanceof InetHtmlDocument ? (InetHtmlDocument)doc : null;
        if( IMAGE_TYPES.contains( suffix ) ) {
            if( pasteAlwaysPlain ) {
                if( Logger.doesLog( 1 ) ) {
                    Logger.error( "Cannot insert an image into a text/plain document." );
                }
                return false;
            }
            BufferedImage image = null;
            try {
                // Read errors are logged and leave image null.
                image = (BufferedImage)ImageFetcher.fetchImage( file );
            } catch( IOException e ) {
                if( Logger.doesLog( 1 ) ) {
                    Logger.error( e );
                }
                Logger.error( e );
            }
            // The document configuration decides whether the pixel data is passed; otherwise, or
            // if reading failed, insertImage gets null and only the file. Either way the import
            // returns true.
            if( image != null && ( (InetHtmlConfiguration)htmlDoc.getProperty( InetHtmlDocument.PROPERTY_CONFIGURATION ) ).isAllowInternalImages() ) {
                htmlDoc.insertImage( image, start, file );
            } else {
                htmlDoc.insertImage( null, start, file );
            }
            return true;
        }
        if( HTML_TYPES.contains( suffix ) ) {
            // Read as UTF-8; null on any read error.
            String content = getContent( file );
            if( content != null ) {
                if( !pasteAlwaysPlain ) {
                    // The file's URI is passed along with the content.
                    htmlDoc.pasteHTML( content, start, end, file.toURI() );
                    return true;
                }
                // Plain mode strips the markup and inserts the text in place of start..end.
                content = HtmlConverter.html2text( content );
                try {
                    doc.remove( start, end - start );
                    doc.insertString( start, content, null );
                    return true;
                } catch( BadLocationException e ) {
                    // ignore
                }
            }
            if( Logger.doesLog( 2 ) ) {
                Logger.warning( "Unable to paste the html content referenced by the filename '" + file.getPath() + "'" );
            }
            return false;
        }
        if( TEXT_TYPES.contains( suffix ) ) {
            String content = getContent( file );
            if( content != null ) {
                if( !pasteAlwaysPlain ) {
                    Object defaultClass = doc.getProperty( InetHtmlDocument.PROPERTY_DEFAULT_STYLE_CLASS );
                    // Converted with the third argument true, whereas the clipboard plain-text
                    // path passes false.
                    content = HtmlConverter.text2html( content, null, true, defaultClass != null ? defaultClass.toString() : null );
                    pasteHTML( (InetHtmlDocument)doc, start, end, content );
                    return true;
                }
                try {
                    doc.remove( start, end - start );
                    doc.insertString( start, content, null );
                    return true;
                } catch( BadLocationException e ) {
                    // ignore
                }
            }
            if( Logger.doesLog( 2 ) ) {
                Logger.warning( "Unable to paste the html content referenced by the filename '" + file.getPath() + "'" );
            }
            return false;
        }
        // Other suffixes are not imported; the caller falls back to the file name.
        return false;
    }

    /**
     * Reads the file and returns its content as a string.
     * @param f The file to read.
     * @return <code>f</code>'s contents.
     */
    private String getContent( File f ) {
        // Decodes UTF-8 one char at a time into the builder; a missing file or read error returns
        // null, which the callers treat as a failed import.
        StringBuilder b = new StringBuilder();
        try {
            // The file is read as UTF-8.
            Reader in = new InputStreamReader( new FileInputStream( f ), StandardCharsets.UTF_8 );
            int inByte = 0;
            while( ( inByte = in.read() ) >= 0 ) {
                b.append( (char)inByte );
            }
            in.close();
        } catch( FileNotFoundException e ) {
            return null;
        } catch( IOException e ) {
            return null;
        }
        return b.toString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void caretUpdate( CaretEvent e ) {
        // Only this editor's own caret events with a non-empty selection are mirrored.
        if( e.getSource() == editor ) {
            if( e.getDot() != e.getMark() ) {
                try {
                    // getSystemSelection returns null on platforms without a selection clipboard,
                    // so nothing is exported there; any exception is ignored.
                    Clipboard systemSelection = editor.getToolkit().getSystemSelection();
                    if( systemSelection != null ) {
                        // The flag makes createTransferable build a plain SelectionTransferable;
                        // the finally block lowers it even when the export throws.
                        isExportToSystemClipboard = true;
                        // exportToClipboard runs createTransferable and exportDone, so the export
                        // flags are set and reset as for a normal copy, and a pending plain mode
                        // is consumed unless Shift is held.
                        exportToClipboard( editor, systemSelection, COPY );
                    }
                } catch( Exception e1 ) {
                    // system clipboard are not supported in this case
                } finally {
                    isExportToSystemClipboard = false;
                }
            }
        }
    }

    /**
     * If paste is set to the plain mode the next paste will fetch the plain
     * flavour and will insert them to the document. That is that the active
     * content, html content styles and formats will be ignored.
     * <p>
     * This is used to use the function "Paste without formatting".
     * </p>
     */
    public void setModePlain() {
        // The flag holds for one paste within PASTE_PLAIN_TIMEOUT; isModePlain clears it when
        // read.
        this.pasteAlwaysPlain = true;
        pasteAlwaysPlainActivationTime = System.currentTimeMillis();
    }

    /**
     * Returns the plain flag and clears it; a flag older than the timeout reads as false.
     */
    private boolean isModePlain() {
        // Example: set at time T, a read at T+3000 returns true and clears it; a read at T+6000
        // returns false.
        if( System.currentTimeMillis() - pasteAlwaysPlainActivationTime > PASTE_PLAIN_TIMEOUT ) {
            pasteAlwaysPlain = false;
        }
        boolean result = pasteAlwaysPlain;
        // Cleared on every read, so after one setModePlain only the first of createTransferable or
        // importData to ask sees it.
        pasteAlwaysPlain = false;
        return result;
    }
}
