package com.inet.html;

import com.inet.editor.HtmlConverter;
import com.inet.html.handler.PasteFileHandler;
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
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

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
 * TransferHandler for the HTML editor, handling copy, cut, paste and drag and drop.
 */
public class InetHtmlTransferHandler extends TransferHandler implements CaretListener {

  private JEditorPane editor;

  private PasteFileHandler customPasteHandler = null;

  private JTextComponent exportComp; // set during conversion of text to
  // Transferable, used to remove text
  // afterwards

  private boolean shouldRemove; // flag that exportDone should remove data

  private boolean exportOccured = false; // false, if exportDone already
                                         // occured

  private boolean dropPending = false; // true when a drop on an editor
                                       // component with a
                                       // InetHtmlTransferHandler
                                       // occured

  private int sourceStart, sourceEnd; // position of dragged text

  private int insertStart, insertEnd; // position of dropped text or
                                      // destination of paste

  private boolean pasteAlwaysPlain; // paste only plain text

  private long pasteAlwaysPlainActivationTime; // time of last plain mode
                                               // activation

  private boolean isExportToSystemClipboard = false; // true if created
                                                     // transferable has
  // to be the simple selection transferable for the X selection on
  // Unix

  /**
   * The plain mode is only allowed if the correcsponding event occured within this timeout.
   */
  private static final long PASTE_PLAIN_TIMEOUT = 5000L;

  /**
   * set of extensions supported for images.
   */
  public static final Set<String> IMAGE_TYPES = new HashSet<String>();

  /**
   * set of extensions supported for html content.
   */
  public static final Set<String> HTML_TYPES = new HashSet<String>();

  /**
   * set of extensions supported for plain text content.
   */
  public static final Set<String> TEXT_TYPES = new HashSet<String>();

  static {

    // importFile lowercases the extension before the lookup, so entries must be lowercase.
    IMAGE_TYPES.add("png");
    IMAGE_TYPES.add("gif");
    IMAGE_TYPES.add("jpg");
    IMAGE_TYPES.add("jpeg");
    IMAGE_TYPES.add("tif");

    HTML_TYPES.add("htm");
    HTML_TYPES.add("html");

    TEXT_TYPES.add("txt");
    TEXT_TYPES.add("csv");

  }

  /**
   * The plain flavour for usage inside this editor
   */
  private static final DataFlavor FLAVOUR_INTERNAL_STRING = new DataFlavor( String.class, null );

  private static final boolean RTF_ACTIVE = false;

  /**
   * Marker for the start of the copied html fragment.
   */
  private static final String FRAGMENT_START = "<!--StartFragment-->";

  /**
   * Marker for the end of the copied html fragment.
   */
  private static final String FRAGMENT_END = "<!--EndFragment-->";

  /**
   * Creates a TransferHandler
   *
   * @param editor the editor this handler belongs to
   */
  public InetHtmlTransferHandler( JEditorPane editor ) {
    this.editor = editor;
    // The property is read only here and in updatePasteFileHandler. A later change needs an
    // explicit refresh.
    Object pps = editor.getClientProperty( "PasteFileHandler" );
    if( pps != null && pps instanceof PasteFileHandler ) {
      customPasteHandler = (PasteFileHandler)pps;
    }

    // These lists are static and shared by every transferable. Each new handler replaces them, and
    // they stay null until the first handler is constructed.
    HtmlTransferable.AVAILABLE_FLAVORS_BASE = new ArrayList<DataFlavor>();
    HtmlTransferable.AVAILABLE_FLAVORS_HTML = new ArrayList<DataFlavor>();
    HtmlTransferable.AVAILABLE_FLAVORS_IMAGE = new ArrayList<DataFlavor>();
    try {
      HtmlTransferable.AVAILABLE_FLAVORS_BASE.add( new DataFlavor("text/plain;class=java.lang.String") );
      HtmlTransferable.AVAILABLE_FLAVORS_BASE.add( new DataFlavor("text/plain;class=java.io.Reader") );
      HtmlTransferable.AVAILABLE_FLAVORS_BASE.add( new DataFlavor("text/plain;charset=unicode;class=java.io.InputStream") );
      HtmlTransferable.AVAILABLE_FLAVORS_BASE.add( FLAVOUR_INTERNAL_STRING );

      HtmlTransferable.AVAILABLE_FLAVORS_HTML.add( new DataFlavor("text/html;class=java.lang.String") );
      HtmlTransferable.AVAILABLE_FLAVORS_HTML.add( new DataFlavor("text/html;class=java.io.Reader") );
      HtmlTransferable.AVAILABLE_FLAVORS_HTML.add( new DataFlavor("text/html;charset=unicode;class=java.io.InputStream") );
      HtmlTransferable.AVAILABLE_FLAVORS_IMAGE.add( DataFlavor.imageFlavor );
      HtmlTransferable.AVAILABLE_FLAVORS_IMAGE.add( new DataFlavor("image/png") );
      HtmlTransferable.AVAILABLE_FLAVORS_IMAGE.add( new DataFlavor("image/jpeg") );
      HtmlTransferable.AVAILABLE_FLAVORS_IMAGE.add( new DataFlavor("image/tiff") );
      HtmlTransferable.AVAILABLE_FLAVORS_IMAGE.add( new DataFlavor("image/gif") );
      HtmlTransferable.AVAILABLE_FLAVORS_IMAGE.add( new DataFlavor("image/x-ico") );
      HtmlTransferable.AVAILABLE_FLAVORS_IMAGE.add( new DataFlavor("image/x-icon") );
      HtmlTransferable.AVAILABLE_FLAVORS_IMAGE.add( new DataFlavor("image/x-win-bitmap") );
      HtmlTransferable.AVAILABLE_FLAVORS_IMAGE.add( new DataFlavor("image/x-ms-bmp") );
      HtmlTransferable.AVAILABLE_FLAVORS_IMAGE.add( new DataFlavor("image/bmp") );
      HtmlTransferable.AVAILABLE_FLAVORS_IMAGE.add( new DataFlavor("image/x-java-image") );
    } catch( ClassNotFoundException e ) {
      Logger.error( e );
    }
  }

  /**
   * Refreshes the paste component handler.
   */
  public void updatePasteFileHandler() {
    if( editor == null ) {
      return;
    }
    Object pasteFileHandler = editor.getClientProperty( "PasteFileHandler" );
    if( pasteFileHandler != null && pasteFileHandler instanceof PasteFileHandler ) {
      customPasteHandler = (PasteFileHandler)editor.getClientProperty( "PasteFileHandler" );
    } else {
      customPasteHandler = null;
    }
  }

  /**
   * Indicates whether a component will accept an import of the given types of data flavors prior to actually attempting
   * to import it. Supported DataFlavors:<br>
   * text/plain<br>
   * - isEditable<br>
   * text/html<br>
   * - isEditable<br>
   * text/rtf<br>
   * - isEditable<br>
   * image/x-java-image<br>
   * - isEditable<br>
   * application/x-java-file-list<br>
   * - isEditable<br>
   * - custom handler available<br>
   * text/uri-list<br>
   * - isEditable
   * - custom handler available
   *
   * @param c JComponent that the data is being imported into.
   * @param flavors Array of DataFlavors the Transferable contains.
   * @return true if the first supported flavor can be imported
   */
  @Override
  public boolean canImport( JComponent c, DataFlavor[] flavors ) {
    boolean editable = editor.isEditable();
    boolean hasPasteHandler = customPasteHandler != null;
    if( flavors != null ) {
      // The first recognized flavor decides the result, so the order of the array matters.
      for( int i = 0; i < flavors.length; i++ ) {
        // Handle supported flavor
        if( flavors[i].getMimeType().startsWith( "text/plain" ) ) {
          return editable;
        }
        if( flavors[i].getMimeType().startsWith( "text/html" ) ) {
          return editable;
        }
        if( flavors[i].getMimeType().startsWith( "text/rtf" ) ) {
          return editable;
        }
        if( flavors[i].getMimeType().startsWith( "image/x-java-image" ) ) {
          return editable;
        }
        if( flavors[i].getMimeType().startsWith( "application/x-java-file-list" ) && (flavors[i].getRepresentationClass() == List.class) ) {
          // File and URI lists are accepted by a read-only editor when a custom paste handler can
          // take them.
          return editable || hasPasteHandler;
        }
        if( flavors[i].getMimeType().startsWith( "text/uri-list" )
            && ((flavors[i].getRepresentationClass() == String.class) || (flavors[i].getRepresentationClass() == List.class)) ) {
          return editable || hasPasteHandler;
        }
      }
    }
    return false;
  }

  /**
   * This is called when text is dropped into this component from another component. If the source component's drag
   * action was MOVE then the exportDone method will be called and dropping will occur after it.
   */
  @Override
  public boolean importData( JComponent c, Transferable t ) {
    Document doc = editor.getDocument();
    insertStart = editor.getSelectionStart();
    insertEnd = editor.getSelectionEnd();

    // exportOccured is only true between createTransferable and exportDone. An import in that
    // window is therefore a drag from this editor landing on itself. Recording it lets exportDone
    // account for positions shifted by the insert.
    if( exportOccured ) {
      dropPending = true; // drop instead of paste between components
    }

    // Without editability, only a custom paste handler can make an import succeed.
    if( t != null && (editor.isEditable() || customPasteHandler != null) ) {
      // now can use the "correct" import handler for paste
      if( c.getTransferHandler() instanceof InetHtmlTransferHandler ) {
        // Shift+Insert is an ordinary paste key, so Shift only means plain when the key is not a
        // bare Insert. When the Shift test already holds, isModePlain is not evaluated and an
        // armed plain mode stays armed.
        boolean pasteAsPlain = ((getCurrentEventModifiers() & ActionEvent.SHIFT_MASK) > 0 && !isNormalInsert()) || isModePlain();
        boolean insertData = ((InetHtmlTransferHandler)c.getTransferHandler()).insertDataIntoDocument( t, doc, insertStart, insertEnd, pasteAsPlain );
        if( insertData ) {
          // after that make caret visible
          editor.setSelectionEnd( editor.getSelectionStart() );
          editor.requestFocus();
        }
        return insertData;
      }
    }
    return false; // plain import
  }

  /**
   * Fetches the modifiers of the current event, or 0 if there is no current event.
   *
   * @return the modifiers on the current event, or 0.
   */
  private int getCurrentEventModifiers() {
    // Both masks have the same Shift bit, so callers can test either event type with
    // ActionEvent.SHIFT_MASK.
    int modifiers = 0;
    AWTEvent currentEvent = EventQueue.getCurrentEvent();
    if( currentEvent instanceof InputEvent ) {
      modifiers = ((InputEvent)currentEvent).getModifiers();
    } else if( currentEvent instanceof ActionEvent ) {
      modifiers = ((ActionEvent)currentEvent).getModifiers();
    }
    return modifiers;
  }

  /**
   * Checks if the current event is the <i>insert</i> key pressed without the shortcut modifier.
   *
   * @return true when the typed key is <i>insert</i>, false otherwise.
   */
  private boolean isNormalInsert() {
    AWTEvent currentEvent = EventQueue.getCurrentEvent();
    if( currentEvent instanceof KeyEvent ) {
      KeyEvent e = (KeyEvent)currentEvent;
      // A bare Insert key is the only case that isNormalInsert reports.
      return (e.getKeyCode() == KeyEvent.VK_INSERT) && ((e.getModifiers() & InetHtmlEditorKit.SHORTCUT_KEY_MASK) == 0);
    }
    return false;
  }

  /**
   * Returns the type of transfer actions supported by the source; any bitwise-OR combination of DnDConstants COPY or
   * COPY_OR_MOVE.
   */
  @Override
  public int getSourceActions( JComponent c ) {
    // A read-only editor offers only COPY, so a drag can never remove its text.
    return ((JTextComponent)c).isEditable() ? COPY_OR_MOVE : COPY;
  }

  /**
   * Creates a Transferable to use as the source for a data transfer
   */
  @Override
  protected Transferable createTransferable( JComponent c ) {

    // These fields describe the last export and are read by exportDone afterwards.
    exportComp = (JTextComponent)c;
    shouldRemove = true;
    sourceStart = exportComp.getSelectionStart();
    sourceEnd = exportComp.getSelectionEnd();
    exportOccured = true; // started exporting
    dropPending = false; // is reset until mouse is released on other component

    // As in importData, isModePlain is only called, and only clears the flag, when Shift is not
    // held.
    boolean isPlain = ((getCurrentEventModifiers() & ActionEvent.SHIFT_MASK) > 0 || isModePlain());
    if( isExportToSystemClipboard || isPlain ) {
      // An empty selection yields null, so there is nothing to export.
      return sourceStart != sourceEnd ? new SelectionTransferable( exportComp, sourceStart, sourceEnd ) : null;
    }
    return sourceStart != sourceEnd ? new HtmlTransferable( exportComp, sourceStart, sourceEnd ) : null;
  }

  /**
   * This is called once the text transfer is compeltely finished. If the action was DnDConstants.ACTION_MOVE, (i.e.
   * it was a drag-and-drop move) the text needs to be removed.
   */
  @Override
  protected void exportDone( JComponent source, Transferable data, int action ) {
    // Only moves remove text. Copies leave the source untouched.
    if( shouldRemove && action == MOVE ) {
      if( dropPending && source instanceof JEditorPane ) {
        // want to remove selection in drop method
        try {
          // A move that drops into the same document must remove the original text, which the
          // insert may have shifted. The code assumes the inserted copy has the same length as the
          // source. Example: the source is 10..15, so len is 5.
          int len = sourceEnd - sourceStart; // length of selection
          // If the drop is at 20, behind the source, the original stays at 10..15 and remove(10,
          // 5) deletes it. If the drop ends at 3, in front of it, the copy pushes the original to
          // 15..20, so sourceStart + len is removed.
          if( insertStart >= sourceEnd ) { // drop after selection
            exportComp.getDocument().remove( sourceStart, len );
          } else if( insertEnd <= sourceStart ) {
            // drop in front of selection but not in selection
            exportComp.getDocument().remove( sourceStart + len, len );
          } else {
            // drop in selection
            int overlapOkay = sourceEnd - insertStart;
            if( overlapOkay > 0 ) {
              // drop at end of selection before end
              exportComp.getDocument().remove( (insertStart + len), overlapOkay );
            }
            int overlapBad = insertStart - sourceStart;
            if( overlapBad > 0 ) {
              // -> caret at beginning of selection before insert
              exportComp.getDocument().remove( sourceStart, overlapBad );
            }
          }
        } catch( BadLocationException badloc ) {
          // selection has changed, fall back to removing the original range
          removeExportedData( data );
        }
      } else { // normal MOVE operation
        removeExportedData( data );
      }
    }
    // Reset so that a later paste is not taken for a drop.
    exportOccured = false;
    dropPending = false;
  }

  /**
   * Removes the exported range from the source, for either kind of transferable.
   */
  private void removeExportedData( Transferable data ) {
    if( data instanceof HtmlTransferable ) {
      ((HtmlTransferable)data).removeData();
    } else if( exportComp != null ) {
      try {
        exportComp.getDocument().remove( sourceStart, sourceEnd - sourceStart );
      } catch( BadLocationException e ) {
        Logger.error( e );
      }
    }
  }

  /**
   * Transferable used for the moving or coping data inside the editor.
   */
  private static class HtmlTransferable implements Transferable {

    /**
     * Filled by the handler constructor. They are null before any handler exists.
     */
    private static List<DataFlavor> AVAILABLE_FLAVORS_BASE;

    private static List<DataFlavor> AVAILABLE_FLAVORS_HTML;

    private static List<DataFlavor> AVAILABLE_FLAVORS_IMAGE;

    /**
     * The html created this transferable
     */
    private String html = null;

    /**
     * The plain text content of the html
     */
    private String plain = null;

    /**
     * The start position in the document
     */
    private int start;

    /**
     * The end position in the document
     */
    private int end;

    /**
     * The source of this transferable
     */
    private JComponent source;

    private Image image;

    /**
     * Create a new HtmlTransferable
     *
     * @param source The source where the data are taken from
     * @param start the start of the content in the document
     * @param end the end of the content in the document
     */
    public HtmlTransferable( JComponent source, int start, int end ) {
      this.start = start;
      this.end = end;
      this.source = source;
      if( source instanceof JEditorPane ) {
        JEditorPane editor = (JEditorPane)source;
        Document doc = editor.getDocument();
        try {
          int docLen = doc.getLength();
          if( start > docLen ) {
            start = docLen;
          }
          if( end > docLen ) {
            end = docLen;
          }
          // An empty range still offers html and plain flavors, both with empty strings.
          if( start == end ) {
            // nothing to do
            plain = "";
            html = "";
            return;
          }
          plain = doc.getText( start, end - start );
          // For other documents html stays null, so only plain flavors are offered.
          if( doc instanceof InetHtmlDocument ) {
            Element elem = ElementUtils.getLeafAt( doc.getRootElements()[0], start );
            // A range of exactly one character on an IMG element is copied as an image. html stays
            // null, and plain holds the image URL or "image".
            if( end - start == 1 && elem != null && "IMG".equalsIgnoreCase( elem.getName() ) ) {
              View view = editor.getUI().getRootView( editor );
              if( view != null ) {
                view = findViewForElement( view, elem );
                // If the view yields no image, image stays null and only plain flavors are
                // offered.
                if( view instanceof ImageView ) {
                  image = ((ImageView)view).getImage();
                  URL url = ((ImageView)view).getUrl();
                  plain = url != null ? url.toString() : "image";
                  return;
                }
              }
            }
            CharArrayWriter con = new CharArrayWriter();
            InetHtmlWriter inetHtmlWriter = new InetHtmlWriter( con, (InetHtmlDocument)doc, start, end - start );
            inetHtmlWriter.write();
            // The markers let pasteHTML cut out just the copied part when pasting into part of a
            // document.
            html = "<!--StartFragment-->" + con.toString() + "<!--EndFragment-->";
          }

        } catch( BadLocationException e ) {
          Logger.error( e );
        } catch( IOException e ) {
          Logger.error( e );
        }
      }
    }

    /**
     * Depth-first search that returns the first view of elem, or null if no view in the tree has
     * it.
     */
    private View findViewForElement( View view, Element elem ) {
      if( view.getElement() == elem ) {
        return view;
      }
      for( int i = 0; i < view.getViewCount(); i++ ) {
        View child = view.getView( i );
        if( child != null ) {
          View found = findViewForElement( child, elem );
          if( found != null ) {
            return found;
          }
        }
      }
      return null;
    }

    /**
     * @see java.awt.datatransfer.Transferable#getTransferData(java.awt.datatransfer.DataFlavor)
     */
    @Override
    public Object getTransferData( DataFlavor flavor ) throws UnsupportedFlavorException, IOException {
      if( flavor.getPrimaryType().endsWith( "text" ) ) {
        String text = null;
        if( flavor.getSubType().equals( "plain" ) ) {
          text = plain;
        }
        // html is null for image copies and non-HTML documents. Then no text is returned and the
        // method goes on.
        if( flavor.getSubType().equals( "html" ) ) {
          text = html;
        }
        if( text != null ) {
          Class<?> mimeType = flavor.getRepresentationClass();
          if( mimeType == String.class ) {
            return text;
          } else if( mimeType == InputStream.class ) {
            String charset = flavor.getParameter( "charset" );
            return new ByteArrayInputStream( charset != null ? text.getBytes( charset ) : text.getBytes() );
          } else if( mimeType == Reader.class ) {
            return new StringReader( text );
          }
        }
      }

      if( flavor.getPrimaryType().equals( "image" ) ) {
        if( flavor.equals( DataFlavor.imageFlavor ) ) {
          return image;
        }
        int type = BufferedImage.TYPE_INT_ARGB;
        // BMP gets an RGB image because the ImageIO BMP writer does not accept images with alpha.
        if( flavor.getSubType().startsWith( "bmp" ) ) {
          type = BufferedImage.TYPE_INT_RGB;
        }
        BufferedImage bufferedImage = new BufferedImage( image.getWidth( null ), image.getHeight( null ), type );
        // Transparent source pixels are drawn over this background colour.
        bufferedImage.getGraphics().drawImage( image, 0, 0, new Color( 1, 1, 1, 1 ), null );
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        boolean written = false;
        if( flavor.getSubType().startsWith( "jpeg" ) ) {
          written = ImageIO.write( bufferedImage, "jpeg", out );
        }
        if( flavor.getSubType().startsWith( "tiff" ) ) {
          written = ImageIO.write( bufferedImage, "tiff", out );
        }
        if( flavor.getSubType().startsWith( "png" ) ) {
          written = ImageIO.write( bufferedImage, "png", out );
        }
        if( flavor.getSubType().startsWith( "gif" ) ) {
          written = ImageIO.write( bufferedImage, "gif", out );
        }
        if( flavor.getSubType().startsWith( "bmp" ) ) {
          written = ImageIO.write( bufferedImage, "bmp", out );
        }
        // Subtypes such as x-icon, x-ico, x-win-bitmap, x-ms-bmp and x-java-image match none of
        // the writers and end here.
        if( !written ) {
          return null; // format not supported.
        }
        byte[] bytes = out.toByteArray();
        // Flavors built from a bare MIME type have InputStream as their representation class, so
        // they get a stream.
        if( flavor.getRepresentationClass() == InputStream.class ) {
          return new ByteArrayInputStream( bytes, 0, bytes.length );
        }
        return bytes;
      }

      // The mime type of this flavor is application/x-java-serialized-object, so the text branch
      // above never matches it.
      if( FLAVOUR_INTERNAL_STRING.equals( flavor ) ) {
        return plain;
      }

      return null;
    }

    /**
     * @see java.awt.datatransfer.Transferable#getTransferDataFlavors()
     */
    @Override
    public DataFlavor[] getTransferDataFlavors() {
      // An image hides the text flavors. Image flavors come first, then html, then plain.
      List<DataFlavor> flavorsList = new ArrayList<DataFlavor>();
      if( image != null ) {
        flavorsList.addAll( AVAILABLE_FLAVORS_IMAGE );
      }
      if( html != null && image == null ) {
        flavorsList.addAll( AVAILABLE_FLAVORS_HTML );
      }
      if( plain != null && image == null ) {
        flavorsList.addAll( AVAILABLE_FLAVORS_BASE );
      }
      return flavorsList.toArray( new DataFlavor[flavorsList.size()] );
    }

    /**
     * @see java.awt.datatransfer.Transferable#isDataFlavorSupported(java.awt.datatransfer.DataFlavor)
     */
    @Override
    public boolean isDataFlavorSupported( DataFlavor flavor ) {
      DataFlavor[] availableFlavors = getTransferDataFlavors();
      for( final DataFlavor availableFlavor : availableFlavors ) {
        if( availableFlavor.equals( flavor ) ) {
          return true;
        }
      }
      return false;
    }

    /**
     * Removes the data from the source
     */
    public void removeData() {
      if( source instanceof JEditorPane ) {
        try {
          ((JEditorPane)source).getDocument().remove( start, end - start );
        } catch( BadLocationException e ) {
          Logger.error( e );
        }
      }
    }
  }

  /**
   * Transferable used for the clipboard provide only one plain flavour.
   *
   */
  private static class SelectionTransferable implements Transferable {

    /**
     * The plain text content of the html
     */
    private String plain = null;

    /**
     * Create a new SelectionTransferable
     *
     * @param source The source where the data are taken from
     * @param start the start of the content in the document
     * @param end the end of the content in the document
     */
    public SelectionTransferable( JComponent source, int start, int end ) {
      if( source instanceof JEditorPane ) {
        Document doc = ((JEditorPane)source).getDocument();
        try {
          int docLen = doc.getLength();
          if( start > docLen ) {
            start = docLen;
          }
          if( end > docLen ) {
            end = docLen;
          }
          if( start != end ) {
            plain = doc.getText( start, end - start );
          } else {
            plain = "";
          }

        } catch( BadLocationException e ) {
          Logger.error( e );
        }
      }
    }

    /**
     * @see java.awt.datatransfer.Transferable#getTransferData(java.awt.datatransfer.DataFlavor)
     */
    @Override
    public Object getTransferData( DataFlavor flavor ) throws UnsupportedFlavorException, IOException {
      if( flavor.getPrimaryType().endsWith( "text" ) && flavor.getSubType().equals( "plain" ) ) {
        Class<?> mimeType = flavor.getRepresentationClass();
        if( plain != null && mimeType == Reader.class ) {
          return new StringReader( plain );
        }
        if( plain != null && mimeType == InputStream.class ) {
          String charset = flavor.getParameter( "charset" );
          return new ByteArrayInputStream( charset != null ? plain.getBytes( charset ) : plain.getBytes() );
        }
        return plain;
      }
      if( flavor.equals( FLAVOUR_INTERNAL_STRING ) ) {
        return plain;
      }
      return null;
    }

    /**
     * @see java.awt.datatransfer.Transferable#getTransferDataFlavors()
     */
    @Override
    public DataFlavor[] getTransferDataFlavors() {
      // Always the plain flavors, even when plain could not be read and is null.
      return HtmlTransferable.AVAILABLE_FLAVORS_BASE.toArray( new DataFlavor[HtmlTransferable.AVAILABLE_FLAVORS_BASE.size()] );
    }

    /**
     * @see java.awt.datatransfer.Transferable#isDataFlavorSupported(java.awt.datatransfer.DataFlavor)
     */
    @Override
    public boolean isDataFlavorSupported( DataFlavor flavor ) {
      DataFlavor[] availableFlavors = getTransferDataFlavors();
      for( final DataFlavor availableFlavor : availableFlavors ) {
        if( availableFlavor.equals( flavor ) ) {
          return true;
        }
      }
      return false;
    }

  }

  /**
   * This inserts the content of a transferable into a document at a given location.
   * <p>
   * If the document is not an instance of {@link InetHtmlDocument} only the plain-text content will be inserted.
   *
   * @param t a transferable object with the required content.
   * @param doc document for data insertion.
   * @param insertStart start location of data insertion.
   * @param insertEnd end location of data insertion.
   * @param pasteAsPlain forces the method to use only the <code>text/plain</code> flavour.
   * @return true, if data was successfully inserted. Otherwise false.
   */
  public boolean insertDataIntoDocument( Transferable t, Document doc, int insertStart, int insertEnd, boolean pasteAsPlain ) {

    final DataFlavor[] flavors = t.getTransferDataFlavors();

    // Every later cast to InetHtmlDocument relies on this: other documents always go down the
    // plain branches.
    pasteAsPlain |= !(doc instanceof InetHtmlDocument); // plain paste only for
                                                        // non-html
                                                        // document

    DataFlavor htmlCharsFlavor = null;
    DataFlavor htmlStringFlavor = null;
    DataFlavor rtfflavour = null;
    DataFlavor imageflavour = null;
    DataFlavor plainflavour = null;
    DataFlavor fileListflavour = null;
    DataFlavor uriListflavour = null;

    // When several flavors of the same kind are offered, the last one in the array wins.
    for( DataFlavor flavour : flavors ) {
      if( flavour.getMimeType().startsWith( "text/rtf" ) && (flavour.getRepresentationClass() == InputStream.class) ) {
        rtfflavour = flavour;
      } else if( flavour.getMimeType().startsWith( "text/richtext" ) && (flavour.getRepresentationClass() == InputStream.class) ) {
        rtfflavour = flavour;
      } else if( flavour.getMimeType().startsWith( "text/html" ) && (flavour.getRepresentationClass() == char[].class) ) {
        htmlCharsFlavor = flavour;
      } else if( flavour.getMimeType().startsWith( "text/html" ) && (flavour.getRepresentationClass() == String.class) ) {
        htmlStringFlavor = flavour;
      } else if( flavour.getMimeType().startsWith( "image/x-java-image" ) && (flavour.getRepresentationClass() == Image.class) ) {
        imageflavour = flavour;
      } else if( flavour.getMimeType().startsWith( "text/plain" ) && (flavour.getRepresentationClass() == String.class) ) {
        plainflavour = flavour;
      } else if( flavour.getMimeType().startsWith( "application/x-java-serialized-object" ) && (flavour.getRepresentationClass() == String.class) ) {
        plainflavour = flavour;
      } else if( flavour.getMimeType().startsWith( "text/uri-list" ) && (flavour.getRepresentationClass() == String.class) ) {
        uriListflavour = flavour;
      } else if( (flavour.getMimeType().startsWith( "x-special/gnome-copied-files" ) && (flavour.getRepresentationClass() == InputStream.class))
          || (flavour.getMimeType().startsWith( "application/x-java-file-list" ) && (flavour.getRepresentationClass() == List.class)) ) {
        fileListflavour = flavour;
      }
    } // for

    // JAVA html or rich as priority before rtf
    String strContent;
    char[] buff;

    // Priority of formats: HTML as char[], then HTML as String, then file or URI lists, then an
    // image, then plain text. The first one that succeeds returns.
    if( !pasteAsPlain ) { // html or rich paste
      if( htmlCharsFlavor != null ) {
        try {
          buff = (char[])t.getTransferData( htmlCharsFlavor );
          StringBuffer sb = new StringBuffer( buff.length / 2 + 1 ); // clean
                                                                     // buffer
          for( int i = 0; i < buff.length; i++ ) {
            char c = buff[i];
            // check for 0 and for
            if( c != 0 && (i > 3 || c < (char)0xfffa) ) {
              // 0xfffa - 0xffff is a special unicode symbol which cannot be
              // handled or shown
              sb.append( c );
            }
          }
          String str = sb.toString();
          pasteHTML( (InetHtmlDocument)doc, insertStart, insertEnd, str );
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
      if( htmlStringFlavor != null ) {
        try {
          strContent = (String)t.getTransferData( htmlStringFlavor );
          ((InetHtmlDocument)doc).pasteHTML( strContent, insertStart, insertEnd );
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

    // File-List/URI-List and Java-File-List
    if( fileListflavour != null || uriListflavour != null ) {
      List<URI> uriList = new ArrayList<URI>();
      try {
        if( fileListflavour != null && (fileListflavour.getRepresentationClass() == List.class) ) {
          @SuppressWarnings("unchecked")
          List<File> fileList = (List<File>)t.getTransferData( fileListflavour );
          for( File file : fileList ) {
            uriList.add( file.toURI() );
          }
        } else if( fileListflavour != null && (fileListflavour.getRepresentationClass() == InputStream.class) && plainflavour != null ) {
          String content = (String)t.getTransferData( plainflavour );
          String[] lines = content.split( "(\r\n|\r|\n)" );
          uriList = new ArrayList<URI>();
          for( String str : lines ) {
            uriList.add( new File( str ).toURI() );
          }
        } else if( uriListflavour != null && ((uriListflavour.getMimeType().startsWith( "text/uri-list" ))
            && (uriListflavour.getRepresentationClass() == String.class)) ) {
          String content = (String)t.getTransferData( uriListflavour );
          String[] lines = content.split( "(\r\n|\r|\n)" );
          uriList = new ArrayList<URI>();
          for( String str : lines ) {
            uriList.add( new URI( str ) );
          }
        }
      } catch( Exception ex ) {
        if( Logger.doesLog( 2 ) ) {
          Logger.warning( "Failed to insert File/URI-List content: " + ex.getMessage() + ", trying to insert text/plain content." );
        }
        uriList = null;
        // fallback to text/plain content
      }
      if( uriList != null && uriList.size() > 0 ) {
        for( URI uri : uriList ) { // every file get inserted as single insert
          int len = doc.getLength();
          File file = null;
          try {
            // Non-file URIs, for example http ones, make the File constructor throw. The URI is
            // then inserted as a name or link below.
            file = new File( uri );
          } catch( IllegalArgumentException e ) {
            // no valid file url
          }

          if( file == null || !importFile( file, doc, insertStart, insertEnd, pasteAsPlain, false ) ) {
            // normal filelink or custom handler canceled import
            // insert the file name as text
            try {
              String path = uri.getPath();
              // index > 0 keeps the path unchanged when its only slash is the leading one.
              int index = path.lastIndexOf( '/' );
              if( index > 0 ) {
                path = path.substring( index + 1 );
              }
              // The comparison is by identity. Every entry except the last gets a line break after
              // it.
              boolean newLine = uriList.get( uriList.size() - 1 ) != uri;
              if( pasteAsPlain || !(doc instanceof InetHtmlDocument) ) {
                doc.remove( insertStart, insertEnd - insertStart );
                doc.insertString( insertStart, path + (newLine ? "\n" : ""), null );
              } else {
                // The style class applies the document's default paragraph style to the inserted
                // name.
                Object styleClass = doc.getProperty( InetHtmlDocument.PROPERTY_DEFAULT_STYLE_CLASS );
                String html = HtmlConverter.text2html( path, null, false, styleClass != null ? styleClass.toString() : null );
                if( newLine ) {
                  html += "<br>";
                }
                ((InetHtmlDocument)doc).pasteHTML( html, insertStart, insertEnd, uri );
              }
            } catch( BadLocationException badLocationEx ) {
              if( Logger.doesLog( 2 ) ) {
                Logger.warning( "Failed to insert File/URI-List content: " + badLocationEx.getMessage() );
              }
            }
          }
          // The next file goes behind what was just inserted. Example: inserting at 5 grows the
          // document by 12, so the next insert is at 17. insertEnd is collapsed, so only the first
          // insert replaces the selection.
          insertStart = insertEnd + doc.getLength() - len;
          insertEnd = insertStart;
        }
        return true; // data were successfully inserted
      }
    }

    if( !pasteAsPlain ) { // rich target
      // An image is only inserted when RTF and plain text are not both offered. If both are
      // offered, the plain text is pasted instead.
      if( rtfflavour == null || plainflavour == null ) {
        if( imageflavour != null ) {
          try {
            Image img = (Image)t.getTransferData( imageflavour );
            ((InetHtmlDocument)doc).insertImage( img, insertStart, null );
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
    }

    if( plainflavour != null ) {
      try {
        String data = (String)t.getTransferData( plainflavour );
        if( data == null ) {
          return false; // no plain text inserted
        }
        if( doc instanceof InetHtmlDocument ) {
          // The plain text is converted to html so that it takes the document's default style
          // class.
          String html = HtmlConverter.text2html( data, null, false, (String)doc.getProperty( InetHtmlDocument.PROPERTY_DEFAULT_STYLE_CLASS ) );
          pasteHTML( (InetHtmlDocument)doc, insertStart, insertEnd, html );
        } else {
          doc.remove( insertStart, insertEnd - insertStart );
          doc.insertString( insertStart, data, null );
        }
        return true; // plain text was inserted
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

    if( flavors.length > 0 ) {
      if( Logger.doesLog( 2 ) ) {
        Logger.warning( "The editor cannot use this type of pasted data. " + flavors[0] );
      }
    }

    return false;
  }

    /**
     * Pastes the html into the document. Replacing the whole content pastes the complete html, otherwise only the part
     * between the fragment markers is used if present.
     *
     * @param doc the target document
     * @param insertStart start of the range to replace
     * @param insertEnd end of the range to replace
     * @param str the html to paste
     */
    private void pasteHTML( InetHtmlDocument doc, int insertStart, int insertEnd, String str ) {
        // This branch runs when the whole document is replaced, starting at or before 0 and ending
        // at its length. It pastes the complete html, including everything outside the fragment
        // markers.
        if( insertStart <= 0 && insertEnd == doc.getLength() ) {
            // Here start, end and length are all equal and start is at or below 0, so the document
            // is empty.
            if( insertStart == insertEnd ) {
                try {
                    doc.remove( 0, 0 );
                } catch( BadLocationException e ) {
                    e.printStackTrace();
                }
            }
            doc.pasteHTML( str, insertStart, insertEnd, null );
            return;
        }
        // If the markers are missing or in the wrong order, the whole string is pasted.
        int start = str.indexOf( "<!--StartFragment-->" );
        int end = str.indexOf( "<!--EndFragment-->" );
        if( start >= 0 && end > start ) {
          str = str.substring( start + InetHtmlTransferHandler.FRAGMENT_START.length(), end );
        }
        doc.pasteHTML( str, insertStart, insertEnd );
    }

  /**
   * Paste the specified file into the document.
   *
   * @param file file to import
   * @param doc document
   * @param insertStart location inside document
   * @param insertEnd end position to replace
   * @param pasteAsPlain if true handle the file content as plain text.
   * @param skipCustomHandler true, if the custom handler should not be called
   * @return true the file was imported, false the file was not imported
   */
  public boolean importFile( File file, Document doc, int insertStart, int insertEnd, boolean pasteAsPlain, boolean skipCustomHandler ) {
    // The custom handler gets the file first. Any Throwable from it falls through to the built-in
    // import.
    if( customPasteHandler != null && !skipCustomHandler ) {
      try {
        if( customPasteHandler.handlePaste( file, doc ) ) {
          return true;
        }
      } catch( Throwable e ) {
        // The loading of the custom plugin may have failed for some reason
        if( Logger.doesLog( 1 ) ) {
          Logger.error( e );
        }
      }
    }
    // Returning true makes the caller treat the file as handled, so its name is not inserted as
    // text either.
    if( !editor.isEditable() ) { // custom handler was not successful and the editor is not editable
      return true; // drop the event
    }
    if( file == null || !file.exists() || !file.canRead() || doc == null ) {
      return false;
    }
    String name = file.getName().toLowerCase();
    int dotPos = name.lastIndexOf( '.' );
    // A name without an extension, such as "readme", or ending in a dot, such as "a.", is
    // rejected.
    if( dotPos < 0 || dotPos >= name.length() - 1 ) {
      return false;
    }
    String ext = name.substring( dotPos + 1 );
    // isReadOnly means the target takes only plain text. Images cannot go there, and html is
    // converted to text.
    boolean isReadOnly = pasteAsPlain || !(doc instanceof InetHtmlDocument);
    if( IMAGE_TYPES.contains( ext ) ) {
      // - image filename
      if( isReadOnly ) { // plain only
        if( Logger.doesLog( 1 ) ) {
          Logger.error( "Cannot insert an image into a text/plain document." );
        }
        return false;
      }
      // read image
      BufferedImage image = null;
      try {
        image = ImageIO.read( file );
      } catch( IOException e ) {
        if( Logger.doesLog( 1 ) ) {
          Logger.error( e );
        }
        e.printStackTrace();
      }
      // A null image is still inserted, with its file reference.
      if( image != null ) {
        ((InetHtmlDocument)doc).insertImage( image, insertStart, file );
      } else {
        ((InetHtmlDocument)doc).insertImage( null, insertStart, file );
      }
      return true;
    } else if( HTML_TYPES.contains( ext ) ) {
      // - html filename
      String text = getContent( file );
      if( text != null ) {
        if( !isReadOnly ) {
          ((InetHtmlDocument)doc).pasteHTML( text, insertStart, insertEnd, file.toURI() );
          return true;
        }
        text = HtmlConverter.html2text( text );
        try {
          doc.remove( insertStart, insertEnd - insertStart );
          doc.insertString( insertStart, text, null );
          return true;
        } catch( BadLocationException e ) {
          // reported below
        }
      }
      if( Logger.doesLog( 2 ) ) {
        Logger.warning( "Unable to paste the html content referenced by the filename '" + file.getPath() + "'" );
      }
      return false;
    } else if( TEXT_TYPES.contains( ext ) ) {
      // - text filename
      String text = getContent( file );
      if( text != null ) {
        if( !isReadOnly ) {
          Object styleClass = doc.getProperty( InetHtmlDocument.PROPERTY_DEFAULT_STYLE_CLASS );
          String html = HtmlConverter.text2html( text, null, true, styleClass != null ? styleClass.toString() : null );
          pasteHTML( (InetHtmlDocument)doc, insertStart, insertEnd, html );
          return true;
        }
        try {
          doc.remove( insertStart, insertEnd - insertStart ); // clears selection
          doc.insertString( insertStart, text, null );
          return true;
        } catch( BadLocationException e ) {
          // reported below
        }
      }
      if( Logger.doesLog( 2 ) ) {
        Logger.warning( "Unable to paste the html content referenced by the filename '" + file.getPath() + "'" );
      }
      return false;
    }
    // did not find content possibilities
    return false;
  }

  /**
   * Reads the content from file.
   *
   * @param file the file to read
   * @return the content of the file
   */
  private String getContent( File file ) {
    StringBuilder sb = new StringBuilder();
    try {
      Reader stream = new InputStreamReader( new FileInputStream( file ), StandardCharsets.UTF_8 );
      int c, count = 0;
      // The file is read as UTF-8.
      while( (c = stream.read()) >= 0 ) {
        sb.append( (char)c );
      }
      stream.close();
    } catch( FileNotFoundException e1 ) {
      return null;
    } catch( IOException e1 ) {
      return null;
    }
    return sb.toString();
  }

  // =============================================
  // unix selection feature
  // =============================================

  /**
   * Listener for selection changes in text component
   */
  @Override
  public void caretUpdate( CaretEvent e ) {
    if( e.getSource() == editor ) {
      // Only a non-empty selection is exported. getSystemSelection is null on platforms without a
      // system selection.
      if( e.getDot() != e.getMark() ) { // selection changes
        try {
          Clipboard clip = editor.getToolkit().getSystemSelection();
          if( clip != null ) {
            // The flag makes createTransferable build the plain SelectionTransferable. The finally
            // block resets it even when the export fails.
            isExportToSystemClipboard = true;
            exportToClipboard( editor, clip, COPY );
          }
        } catch( Exception ex ) {
        } finally {
          isExportToSystemClipboard = false;
        }
      }
    }
  }

  // =============================================
  // paste modes
  // =============================================

  /**
   * Allows the next import to disregard the rich format as much as possible (plain only).
   * <p>
   * The plain mode is used only once and only if the import happens within {@link #PASTE_PLAIN_TIMEOUT} milliseconds.
   */
  public void setModePlain() {
    pasteAlwaysPlain = true;
    // One-shot mode. Example: armed at 0 ms, a paste at 4000 ms is plain, while one at 6000 ms is
    // not. Exactly 5000 ms still counts.
    pasteAlwaysPlainActivationTime = System.currentTimeMillis();
  }

  /**
   * The import prefers the plain format if possible (plain only). Resets the plain mode.
   */
  private boolean isModePlain() {
    if( System.currentTimeMillis() - pasteAlwaysPlainActivationTime > PASTE_PLAIN_TIMEOUT ) {
      pasteAlwaysPlain = false;
    }
    boolean res = pasteAlwaysPlain;
    // Reading the mode always clears it, whether it had expired or not.
    pasteAlwaysPlain = false;
    return res;
  }
}
