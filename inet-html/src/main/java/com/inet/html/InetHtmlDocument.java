package com.inet.html;

import com.inet.annotations.PublicApi;
import com.inet.html.css.CSS;
import com.inet.html.css.HTML;
import com.inet.html.css.StyleResolver;
import com.inet.html.css.Styles;
import com.inet.html.css.TemporaryStyle;
import com.inet.html.finder.AttributeFinder;
import com.inet.html.finder.GenericFinder;
import com.inet.html.image.ImageCache;
import com.inet.html.parser.DocType;
import com.inet.html.parser.converter.AttributeValue;
import com.inet.html.parser.converter.Background;
import com.inet.html.parser.converter.BorderStyleValue;
import com.inet.html.parser.converter.ClassValue;
import com.inet.html.parser.converter.ColorValue;
import com.inet.html.parser.converter.DisplayValue;
import com.inet.html.parser.converter.FloatValue;
import com.inet.html.parser.converter.FontFamily;
import com.inet.html.parser.converter.FontSize;
import com.inet.html.parser.converter.FontStyle;
import com.inet.html.parser.converter.FontWeight;
import com.inet.html.parser.converter.LengthUnit;
import com.inet.html.parser.converter.Position;
import com.inet.html.parser.converter.TransformValue;
import com.inet.html.utils.DocumentImage;
import com.inet.html.utils.ElementUtils;
import com.inet.html.utils.EmbeddedImage;
import com.inet.html.utils.InetStreamHandler;
import com.inet.html.utils.Logger;
import com.inet.html.utils.URLUtils;
import java.awt.Color;
import java.awt.Font;
import java.awt.Image;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.UndoableEditEvent;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.ChangedCharSetException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.Segment;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.StyleSheet;
import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoableEdit;

/**
 * <p>
 * Html document with CSS support.
 * </p>
 * <p>
 * This html document is an enhancement of the CssDocument.
 * </p>
 * <p>
 * Document model whose attribute sets are resolved through its own StyleResolver rather than the
 * Swing StyleSheet. Write access follows the AbstractDocument lock: the same thread may take
 * writeLock again, so the public entry points lock only when the calling thread is not already the
 * writer.
 * </p>
 * <p>
 * You can use {@link #setDocumentProperty(Object, Object)} or
 * {@link #setDocumentProperties(Dictionary)} to set
 * {@link #PROPERTY_DEFAULT_STYLE_CLASS},
 * {@link #PROPERTY_CONNECTION_TIMEOUT} and
 * {@link #PROPERTY_CONFIGURATION}.
 * </p>
 */
@PublicApi
public class InetHtmlDocument extends HTMLDocument implements CssDocument {

  /**
   * Public API version number.
   */
  public static final int MAJOR_VERSION = 1;

  private StyleResolver styleResolver;

  /**
   * This attribute can be used to identify attribute set, that should be used for reading, but not for writing.
   * This means, they are allowed to be inherited, but will not be used to create new CharacterElements.
   * This Object can be used to check if some Attributes are already resolved.
   */
  public static final Object FLAG_INIT = StyleConstants.ModelAttribute;

  /**
   * The doctype of the document is unknown.
   *
   * @deprecated Please use getDocType() instead
   */
  @Deprecated
  public static final int DOCTYPE_UNKNOWN = 0;

  /**
   * The doctype of the document is HTML
   *
   * @deprecated Please use getDocType() instead
   */
  @Deprecated
  public static final int DOCTYPE_HTML = 1;

  /**
   * The doctype of the document is XHTML
   *
   * @deprecated Please use getDocType() instead
   */
  @Deprecated
  public static final int DOCTYPE_XHTML = 2;

  /**
   * The doctype of the document is HTML Strict
   *
   * @deprecated Please use getDocType() instead
   */
  @Deprecated
  public static final int DOCTYPE_STRICT = 3;

  /**
   * The doctype of the document is HTML Transitional
   *
   * @deprecated Please use getDocType() instead
   */
  @Deprecated
  public static final int DOCTYPE_TRANSIENT = 4;

  /**
   * The doctype of the document is HTML Frameset
   *
   * @deprecated Please use getDocType() instead
   */
  @Deprecated
  public static final int DOCTYPE_FRAMESET = 5;

  /**
   * Each additional level of the html tree will create a ident space printed to the output. VALUE: Integer
   */
  public static final Object PROPERTY_INDENT_SPACE = "IndentSpace";

  /**
   * If this property is true, the parser will build a hierarchical html/head/body tree structure. VALUE: Boolean
   */
  public static final Object PROPERTY_WRITE_HIERARCHY = "WriteHierarchy";

  /**
   * Define a configuration to be used, which will overwrite the default settings in the preferences. VALUE:
   * InetHtmlConfiguration
   */
  public static final Object PROPERTY_CONFIGURATION = "Configuration";

  /**
   * Property key for the default font of the document. The value is either a {@link Font} or a
   * {@link MutableAttributeSet} whose attributes are used for the "body" rule.
   */
  public static final Object PROPERTY_DEFAULT_FONT = "DefaultFont";

  /**
   * Flag, if unknown styles should be dropped. VALUE: Boolean
   */
  public static final Object PROPERTY_DROP_UNKNOWN_STYLES = "DropUnknownStyles";

  /**
   * Sets the media for which the document is rendered.
   */
  public static final Object PROPERTY_MEDIA = "RenderMedia";

  /**
   * we render for the standard screen media "screen"
   */
  public static final String MEDIA_SCREEN = "screen";

  /**
   * we render for the print media "print"
   */
  public static final String MEDIA_PRINT = "print";

  /**
   * Property key for a {@link Styles} instance that is used as base of the style sheet when the
   * body is cleared.
   */
  public static final Object PROPERTY_PERSISTENT_STYLES = "PersistentStyles";

  /**
   * The name of the default style class. VALUE: String
   */
  public static final Object PROPERTY_DEFAULT_STYLE_CLASS = "DefaultStyleClass";

  /**
   * Ignore namespaces and reduce tags, for example &lt;/st1:birthday&gt; to &lt;/birthday&gt;. Boolean
   */
  public static final Object PROPERTY_IGNORE_NAMESPACES = "IgnoreNameSpaces";

  /**
   * Time out for the parser in Milliseconds. If it can not load a document within this time, the parsing will be
   * canceled. -1 means no time out. VALUE: Integer
   */
  public static final Object PROPERTY_TIMEOUT = "ParserTimeout";

  /**
   * Hands the tab width to model and renderer. Integer
   */
  public static final Object PROPERTY_TAB_WIDTH = "TabWidth";

  /**
   * How should lines be broken in the layout.
   */
  public static final Object PROPERTY_BREAK_MODE = "BreakMode";

  /**
   * break mode overflow: don't break the element, but let it overflow over the right side.
   */
  public static final Object BREAK_MODE_OVERFLOW = "BreakModeOverflow";

  /**
   * break mode word break: if an word could not be broken between words, a open space will be used.
   */
  public static final Object BREAK_MODE_WORDBREAK = "BreakModeWordbreak";

  /**
   * break mode inline word break: if an word could not be broken between words, a inline object will not started on the
   * current line. If the element is longer as one line, an overflow will occur.
   */
  public static final Object BREAK_MODE_WORDBREAKINLINE = "BreakModeWordbreakInline";

  /**
   * use font fallback for Character elements and other in this Document. Boolean
   */
  public static final Object PROPERTY_USE_FONT_FALLBACK = "UseFontFallback";

  /**
   * The timeout for reading and establishing connection in milliseconds. If this is set to 0 no timeout will happen
   * while waiting for the reply. Set an {@link TimeoutProvider} or an integer with timeout in milliseconds.
   */
  public static final Object PROPERTY_CONNECTION_TIMEOUT = "ConnectionTimeout";

  /**
   * Marker value for the default connection timeout.
   */
  public static final int VALUE_CONNECTION_TIMEOUT_DEFAULT = -4242;

  private DocType docType = new DocType();

  private boolean eventsLocked = false;

  /**
   * True if a replace may cross table boundaries.
   */
  private boolean allowTableEdit = false;

  /** Default style name if a new element is created */
  private String defaultStyleName = null;

  /**
   * Until a configuration property is set, the mail editor configuration applies, so
   * getConfiguration never returns null unless null is put in by other means.
   */
  private InetHtmlConfiguration configuration = InetHtmlConfiguration.getMailEditorConfig();

  private Dictionary<Object, Object> documentProperties;

  private int siteCount = 0;

  private int revision = 0;

  /**
   * Static, so it is shared by all documents. Once a constructor sets it to true, it stays true
   * for the rest of the process.
   */
  private static boolean dhInit = false;

  // groups of call stack entries
  private static final String[][] PATH = new String[][] {
      { "com.inet.report.layout.richhtml.", "com.inet.report.layout.richhtml.", "com.inet.thread." },
      { "com.inet.report.layout.richhtml.", "com.inet.report.layout.richhtml.", "com.inet.report.renderer.thread." },
      { "com.inet.designer.", "com.inet.designer.", "com.inet.designer.", "com.inet.designer." },
      { "com.inet.helpdesk.components.editor", "com.inet.helpdesk.dialogs", "inet" },
      { "srv.ListeningServerSocket.init", "srv.ListeningServerSocket" },
      { "com.inet.ccquality.InetHtmlIndexerKit.parse", "com.sun.java.help.search.Indexer.compile",
          "com.inet.ccquality.InetIndexer.main" },
      { "com.inet.setup.panels.AbstractPanel", "com.inet.setup.panels.CCLicensePanel",
          "com.izforge.izpack.installer.InstallerFrame" },
      { "at javax.swing.JEditorPane.setContentType",
          "com.izforge.izpack.uninstaller.UninstallerFrame.buildUninstallerScreen",
          "com.izforge.izpack.uninstaller.UninstallerFrame.buildGUI" },
      { "com.inet.helpdesk.help.HelpBrowser.showHelpPage", "inet.HelpDeskClient.showHelp(HelpDeskClient.java",
          "com.inet.helpdesk.auth.LoginBox" },
      { "javax.help.JHelpContentViewer.setUI", "javax.help.WindowPresentation.createJHelp",
          "com.inet.report.configuration.util.HelpUtils.showHelp",
          "com.inet.report.configuration.view.MainViewImpl" },
      { "com.inet.report.encode.html.", "com.inet.report.renderer.doc.controller.",
          "com.inet.report.renderer.doc.controller.", ".run" },
      { "com.inet.pdfc.gui.GUIUtils.preInit", "com.inet.pdfc.ui.UIUtils.initUI(", "com.inet.pdfc.Startup$1" },
      { "com.inet.helpdesk.components.HelpDeskAboutBox.buildDialog",
          "com.inet.helpdesk.components.HelpDeskAboutBox", "inet.HelpDeskClient.detectAndOpenOptionsDialog" },
      { "com.inet.helpdesk.util.UtilFunctions.convertHtml2OptionPaneText", "inet.HelpDeskClient.loadStartInfo" },
      { "com.inet.help.swing.HelpPagePanel.", "com.inet.help.swing.HelpWindowCtrl.",
          "com.inet.help.swing.HelpManager." } };

  static protected class ElementEditBuffer {
    private ArrayList<Element> removed = new ArrayList<>();

    private ArrayList<Element> added;

    private Element parent;

    private int index;

    private static final Sorter SORTER = new Sorter();

    private static class Sorter implements Comparator<Element> {

      @Override
      public int compare(Element o1, Element o2) {
        // Offset difference is safe from overflow because document offsets are non-negative ints.
        int diff = o1.getStartOffset() - o2.getStartOffset();
        if (diff != 0) {
          return diff;
        }
        return o1.getEndOffset() - o2.getEndOffset();
      }

    }

    public ElementEditBuffer(Element parent, int index, Element[] removes, Element[] adds) {
      if (removes != null) {
        for (Element elem : removes) {
          removed.add(elem);
        }
      }
      added = new ArrayList<>();
      if (adds != null) {
        for (Element elem : adds) {
          added.add(elem);
        }
      }
      this.index = index;
      this.parent = parent;
    }

    /**
     * Merging only concatenates the lists: duplicates are kept and the index is not changed.
     * Buffers of different parents are rejected.
     */
    private void merge(ElementEditBuffer toMerge) {
      if (toMerge.getElement() != getElement()) {
        throw new IllegalArgumentException("Cannot merge events for different parents");
      }
      added.addAll(toMerge.added);
      removed.addAll(toMerge.removed);
    }

    public Element[] getChildrenAdded() {
      return added.toArray(new Element[added.size()]);
    }

    public Element[] getChildrenRemoved() {
      return removed.toArray(new Element[removed.size()]);
    }

    public Element getElement() {
      return parent;
    }

    public int getIndex() {
      return index;
    }

    public void setIndex(int index) {
      this.index = index;
    }

    /**
     * Returns true only when the element cancelled a pending add. Otherwise the remove is recorded
     * once and false is returned.
     */
    public boolean addRemove(Element e) {
      if (!added.remove(e)) {
        if (!removed.contains(e)) {
          removed.add(e);
        }
        return false;
      }
      return true;
    }

    /**
     * An add that cancels a pending remove leaves both lists without the element. Duplicate adds
     * are ignored.
     */
    public void addAdd(Element e) {
      if (!removed.remove(e)) {
        if (!added.contains(e)) {
          added.add(e);
        }
      }
    }

    /**
     * Both lists are sorted by start offset, then end offset, before the edit is built. This
     * sorting reorders the live lists.
     */
    public AbstractDocument.ElementEdit getElementEdit() {
      Collections.sort(added, SORTER);
      Collections.sort(removed, SORTER);
      return new AbstractDocument.ElementEdit(parent, index, getChildrenRemoved(), getChildrenAdded());
    }

    @Override
    public String toString() {
      return "Add: " + added + "\n Remove: " + removed + " \n@" + parent + ":" + parent.hashCode();
    }

    /**
     * Returns Integer.MAX_VALUE when the buffer holds no elements, so an empty buffer never
     * overlaps a new range in getEventFor.
     */
    public int getStartOffset() {
      int min = Integer.MAX_VALUE;

      if ((added != null) && (added.size() > 0)) {
        for (Element add : added) {
          if (add.getStartOffset() < min) {
            min = add.getStartOffset();
          }
        }
      }
      if ((removed != null) && (removed.size() > 0)) {
        for (Element rem : removed) {
          if (rem.getStartOffset() < min) {
            min = rem.getStartOffset();
          }
        }
      }
      return min;
    }

    /**
     * Returns -1 when the buffer holds no elements.
     */
    public int getEndOffset() {
      int max = -1;

      if ((added != null) && (added.size() > 0)) {
        for (Element add : added) {
          if (add.getEndOffset() > max) {
            max = add.getEndOffset();
          }
        }
      }
      if ((removed != null) && (removed.size() > 0)) {
        for (Element rem : removed) {
          if (rem.getEndOffset() > max) {
            max = rem.getEndOffset();
          }
        }
      }
      return max;
    }

  }

  /**
   * List of recorded events.
   */
  static class EventList extends ArrayList<Object> {
    private EventList child;

    private Map<Element, List<ElementEditBuffer>> buffers = new HashMap<>();

    public EventList(EventList child) {
      this.child = child;
    }

    public EventList() {
      this.child = null;
    }

    /**
     * Returns an ElementEditBuffer to be edited, or null if the buffer holds no changes.
     */
    public ElementEditBuffer getEventFor(Element parent, int index, Element[] removes, Element[] adds) {
      ElementEditBuffer event = null;
      // With a child list set, the child does the merging and this list only records the buffer it
      // returns, once. The contains check is a linear scan.
      if (child != null) {
        event = child.getEventFor(parent, index, removes, adds);
        if ((event != null) && !contains(event)) {
          add(event);
        }
      } else {
        List<Element> cleanUp = null;
        List<ElementEditBuffer> editBuffers = buffers.get(parent);
        if (editBuffers != null) {
          // Past 1000 buffers for one parent, they are folded into one so the scan below stays
          // short. Sorting by index first gives the merged buffer the lowest index. With 1001
          // buffers at indices 3..1003 the result is one buffer at index 3 holding every add and
          // remove.
          if (editBuffers.size() > 1000) {
            // huge amount of buffers, merge them to one ElementEditBuffer
            Collections.sort(editBuffers, (b1, b2) -> {
              return Integer.compare(b1.getIndex(), b2.getIndex());
            });
            ElementEditBuffer mergeEvent = new ElementEditBuffer(parent, editBuffers.get(0).getIndex(), new Element[0], new Element[0]);
            for (ElementEditBuffer edit : editBuffers) {
              mergeEvent.merge(edit);
            }
            editBuffers.clear();
            editBuffers.add(mergeEvent);
          }

          // Newest buffers are tried first, and at most one buffer takes in the new edit, which
          // the break at the end of the loop enforces. A buffer whose parent differs is skipped,
          // so mixed entries under one key do no harm.
          for (int i = editBuffers.size() - 1; i >= 0; i--) {
            Object eeb = editBuffers.get(i);
            // always continue if not an elementeditbuffer
            if (!(eeb instanceof ElementEditBuffer) || (((ElementEditBuffer) eeb).getElement() != parent)) {
              continue;
            }

            event = (ElementEditBuffer) eeb;
            // test if the offsets are in an area where they would overlap
            int level = Logger.getLogLevel();
            // Logging is silenced while offsets of possibly detached elements are read. The
            // finally block restores the previous level even when a NullPointerException breaks
            // out.
            Logger.setLogLevel(-1);
            try {
              int startOffs = -1;
              // The new edit's range comes from the first and last removed element if the first
              // removed one has children, else from the first and last added one. Elements without
              // children give no range, and the edit is then always merged.
              boolean hasRemovedContent = removes != null && removes.length > 0 && removes[0].getElementCount() > 0;
              if (hasRemovedContent) {
                startOffs = removes[0].getStartOffset();
              } else if (adds != null && adds.length > 0 && adds[0].getElementCount() > 0) {
                startOffs = adds[0].getStartOffset();
              }
              // without valid offsets the event is merged
              if (startOffs >= 0) {
                int endOffs = hasRemovedContent ? removes[removes.length - 1].getEndOffset() : adds[adds.length - 1].getEndOffset();
                if (endOffs >= 0) {
                  final int eventEndOffset = event.getEndOffset();
                  final int eventStartOffset = event.getStartOffset();
                  // Ranges that touch count as overlapping. With a buffer covering 10..20, an edit
                  // over 20..25 is merged and an edit over 21..25 is not.
                  if (startOffs > eventEndOffset || endOffs < eventStartOffset) {
                    // elementedit offsets do not overlap? don't merge and continue
                    event = null;
                    continue;
                  }
                }
              }
            } catch (NullPointerException e) {
              // ignore, default: merge the event
            } finally {
              Logger.setLogLevel(level);
            }

            // we found one, adjust the index to the lower possible and add only the new parts
            if (index < event.getIndex()) {
              event.setIndex(index);
            }
            if (removes != null) {
              for (Element rem : removes) {
                // True means the element had been added earlier in this same buffer, so add and
                // remove cancel out. Its own pending edits and those of its descendants are then
                // dropped.
                if (event.addRemove(rem)) {
                  // an element that was added before is removed again, its edits are cleaned up
                  if (cleanUp == null) {
                    cleanUp = new ArrayList<>();
                  }
                  cleanUp.add(rem);
                }
              }
            }
            if (adds != null) {
              for (Element add : adds) {
                event.addAdd(add);
              }
            }
            // only one buffer is merged
            break;
          }
          if (cleanUp != null) {
            cleanUp(cleanUp);
          }
        }
        if (event == null) {
          event = new ElementEditBuffer(parent, index, removes, adds);
          add(event);
        }
      }
      // An empty buffer, where every add was cancelled by a remove, is reported as null, even
      // though it may stay in the list.
      if ((event != null) && (((event.added != null) && (event.added.size() > 0)) || ((event.removed != null) && (event.removed.size() > 0)))) {
        return event;
      }

      return null;
    }

    /**
     * Cleaning up is called if elements should be removed. Possible ElementEdits for this elements should also be
     * removed.
     */
    private void cleanUp(List<Element> toRemove) {
      // Maps each parent to one buffer. If several buffers share a parent, only the last one in
      // list order is removed here.
      HashMap<Element, Object> eventHash = new HashMap<>();
      for (Object event : this) {
        if (event instanceof ElementEditBuffer) {
          eventHash.put(((ElementEditBuffer) event).getElement(), event);
        }
      }
      for (Element removed : toRemove) {
        // Removing the entry from the map keeps each element from being handled twice during the
        // recursion into children.
        Object removedEdit = eventHash.remove(removed);
        if (removedEdit != null) {
          remove(removedEdit);
          cleanUpRecurseion(ElementUtils.getAllChildren(removed), eventHash);
        }
      }
    }

    /**
     * Removes the edits of the given elements and of their children.
     */
    private void cleanUpRecurseion(Element[] toRemove, HashMap<Element, Object> eventHash) {
      for (Element removed : toRemove) {
        Object removedEdit = eventHash.remove(removed);
        if (removedEdit != null) {
          remove(removedEdit);
          cleanUpRecurseion(ElementUtils.getAllChildren(removed), eventHash);
        }
      }
    }

    public void setChild(EventList child) {
      this.child = child;
    }

    /**
     * Every buffer is also indexed by its parent, so getEventFor can find candidates without
     * scanning the whole list. Removing an entry from the list does not remove it from this index.
     */
    @Override
    public boolean add(Object o) {
      if (o instanceof ElementEditBuffer) {
        ElementEditBuffer buffer = (ElementEditBuffer) o;
        List<ElementEditBuffer> current = buffers.get(buffer.getElement());
        if (current == null) {
          current = new ArrayList<>();
          buffers.put(buffer.getElement(), current);
        }
        current.add(buffer);
      }
      return super.add(o);
    }

    /**
     * Events that are not buffers are recorded here and passed down the whole child chain.
     */
    public void addEvent(Object otherEvent) {
      add(otherEvent);
      if (child != null) {
        child.addEvent(otherEvent);
      }
    }

    /**
     * Entries keep their recording order. Buffers become ElementEdits, and every other entry must
     * be an UndoableEdit or the cast fails.
     */
    public void fillEvent(DefaultDocumentEvent docEvent) {
      for (Object event : this) {
        if (event instanceof ElementEditBuffer) {
          ElementEditBuffer edit = (ElementEditBuffer) event;
          if ((edit.added.size() > 0) || (edit.removed.size() > 0)) {
            docEvent.addEdit(edit.getElementEdit());
          }
        } else {
          docEvent.addEdit((UndoableEdit) event);
        }
      }
    }

    /**
     * Returns Integer.MAX_VALUE when no buffer holds elements. Elements whose offsets throw a
     * NullPointerException are skipped.
     */
    public int getStartOffset() {
      int start = Integer.MAX_VALUE;
      for (Object change : this) {
        if (change instanceof ElementEditBuffer) {
          Element[] adds = ((ElementEditBuffer) change).getChildrenAdded();
          Element[] removes = ((ElementEditBuffer) change).getChildrenRemoved();
          for (Element add : adds) {
            try {
              if (add.getStartOffset() < start) {
                start = add.getStartOffset();
              }
            } catch (NullPointerException e) {
              // ignored
            }
          }
          for (Element rem : removes) {
            try {
              if (rem.getStartOffset() < start) {
                start = rem.getStartOffset();
              }
            } catch (NullPointerException e) {
              // ignored
            }
          }
        }
      }
      return start;
    }

    /**
     * Returns 0 when no buffer holds elements.
     */
    public int getEndOffset() {
      int end = 0;
      for (Object change : this) {
        if (change instanceof ElementEditBuffer) {
          Element[] adds = ((ElementEditBuffer) change).getChildrenAdded();
          Element[] removes = ((ElementEditBuffer) change).getChildrenRemoved();
          for (Element add : adds) {
            try {
              if (add.getEndOffset() > end) {
                end = add.getEndOffset();
              }
            } catch (NullPointerException e) {
              // ignored
            }
          }
          for (Element rem : removes) {
            try {
              if (rem.getEndOffset() > end) {
                end = rem.getEndOffset();
              }
            } catch (NullPointerException e) {
              // ignored
            }
          }
        }
      }
      return end;
    }

    /**
     * Removes all events whose parent element has no children.
     */
    public void clean() {
      int index = 0;
      // The index only moves forward when nothing was removed, so the entry that slides into the
      // freed slot is still checked.
      while (index < size()) {
        Object edit = get(index);
        if (edit instanceof ElementEditBuffer) {
          if (((ElementEditBuffer) edit).parent.getElementCount() == 0) {
            remove(index);
            continue;
          }
        }
        index++;
      }
    }
  }

  public class ExtendedDocuementEvent extends DefaultDocumentEvent {
    private HashMap<Element, ArrayList<ElementChange>> editByParagraph;

    private ArrayList<UndoableEdit> changes;

    private EventType type;

    private int contentChangeLen;

    private int contentChangeStart;

    /**
     * -1 for the content change fields means the plain event offset and length are used.
     */
    public ExtendedDocuementEvent(int offs, int len, EventType type, InetHtmlDocument document) {
      document.super(offs, len, type);
      contentChangeLen = -1;
      contentChangeStart = -1;
      this.type = type;

    }

    public ExtendedDocuementEvent(int offs, int len, int contentChangeLen, EventType type, InetHtmlDocument document) {
      document.super(offs, len, type);
      contentChangeStart = -1;
      this.type = type;
      this.contentChangeLen = contentChangeLen;
    }

    public ExtendedDocuementEvent(int offs, int len, int contentChangeStart, int contentChangeLen, EventType type, InetHtmlDocument document) {
      document.super(offs, len, type);
      this.type = type;
      this.contentChangeStart = contentChangeStart;
      this.contentChangeLen = contentChangeLen;
    }

    /**
     * A non-negative value given to the constructor takes precedence over the event length, and -1
     * means it was not set.
     */
    public int getStructureChangeLen() {
      if (contentChangeLen >= 0) {
        return contentChangeLen;
      }
      return super.getLength();
    }

    public int getStructureChangeStart() {
      if (contentChangeStart >= 0) {
        return contentChangeStart;
      }
      return super.getOffset();
    }

    /**
     * Every edit is kept in arrival order. ElementChanges are also grouped by the paragraph of
     * their element, so listeners can ask per paragraph.
     */
    @Override
    public boolean addEdit(UndoableEdit anEdit) {
      if (changes == null) {
        changes = new ArrayList<>();
      }
      changes.add(anEdit);
      if (anEdit instanceof ElementChange) {
        if (editByParagraph == null) {
          editByParagraph = new HashMap<>();
        }
        ElementChange ec = (ElementChange) anEdit;
        Element paragraph = ElementUtils.getParagraphFor(ec.getElement());
        ArrayList<ElementChange> edits = editByParagraph.get(paragraph);
        if (edits == null) {
          edits = new ArrayList<>();
          editByParagraph.put(paragraph, edits);
        }
        edits.add((ElementChange) anEdit);
      }
      return super.addEdit(anEdit);
    }

    /**
     * Null until the first edit is added.
     */
    public ArrayList<UndoableEdit> getAllChanges() {
      return changes;
    }

    public boolean hasEditsFor(Element paragraph) {
      return editByParagraph != null && editByParagraph.containsKey(paragraph);
    }

    public ArrayList<ElementChange> getEditsFor(Element paragraph) {
      return editByParagraph != null ? editByParagraph.get(paragraph) : null;
    }

    /**
     * Returns this event's own type, which undo and redo flip each time.
     */
    @Override
    public EventType getType() {
      return type;
    }

    /**
     * Events stay locked during super.undo() so undoing does not record new events. The revision
     * is lowered by 2, and the site count drops when the root element changed.
     */
    @Override
    public void undo() throws CannotUndoException {
      lockEvents();
      try {
        super.undo();
        unlockEvents();
        revision -= 2;
        if (hasEditsFor(getDefaultRootElement())) {
          siteCount--;
        }
        // Undo reverses the operation, so listeners get the opposite notification: an undone
        // insert is reported as a remove.
        if (type == EventType.INSERT) {
          type = EventType.REMOVE;
          fireRemoveUpdate(this);
        } else if (type == EventType.REMOVE) {
          type = EventType.INSERT;
          fireInsertUpdate(this);
        } else {
          type = EventType.CHANGE;
          fireChangedUpdate(this);
        }
      } catch (Exception e) {
        if (Logger.doesLog(0)) {
          Logger.critical("Unable to perform Undo");
        }
        if (Logger.doesLog(1)) {
          Logger.error(e);
        }
      } finally {
        // unlocks the events also if super.undo() failed
        unlockEvents();
      }
    }

    /**
     * An exception from super.redo() leaves the events locked, because no finally block covers it.
     */
    @Override
    public void redo() throws CannotUndoException {
      lockEvents();
      super.redo();
      unlockEvents();

      if (hasEditsFor(getDefaultRootElement())) {
        siteCount++;
      }
      // The type already flipped on undo, so flipping it again makes the redo notification match
      // the original operation.
      if (type == EventType.INSERT) {
        type = EventType.REMOVE;
        fireRemoveUpdate(this);
      } else if (type == EventType.REMOVE) {
        type = EventType.INSERT;
        fireInsertUpdate(this);
      } else {
        type = EventType.CHANGE;
        fireChangedUpdate(this);
      }
    }
  }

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
        return new BoxElement( parent, a );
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
        return new BoxElement( parent, atts );
    }

    @Override
    protected ContentElement createLeafElement( Element parent, AttributeSet a, int startOffs, int endOffs )
    {
        return new ContentElement( parent, a, startOffs, endOffs );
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
        return new ContentElement( parent, atts, startOffs, endOffs );
    }

    /**
     * Anonymous branches are built as ImpliedElement.
     */
    @Override
    public BranchElement createAnnonymousElement( Element parent )
    {
        return new ImpliedElement( parent );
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
     * Appends an empty paragraph after the last block if the position is at the end of the document.
     * @param list the event list
     * @param position edit position
     * @return true if an edit line was added
     * @throws IOException if parsing the inserted HTML fails
     * @throws BadLocationException if the new position is invalid
     */
    private boolean appendEditLine( EventList list, int position ) throws IOException, BadLocationException {
        // Only the last leaf of the document qualifies: position + 1 must equal the document
        // length.
        Element leaf = ElementUtils.getLeafAt( getRootElements()[0], position );
        boolean isAtDocEnd = getLength() == position + 1;
        // if insert a paragraph at the end of text
        if( leaf != null && isAtDocEnd ) {
            Element block = ElementUtils.findNextHigherBlock( leaf );
            if (block == null) {
                return false;
            }
            Element parentBlock = ElementUtils.findNextHigherBlock( block );

            if( !shouldHaveEditLineAfter( block ) ) {
                return false;
            }
            Object tag = parentBlock != null ? parentBlock.getAttributes().getAttribute( StyleConstants.NameAttribute ) : null;
            // Climbs to the outermost block below body or html that still reaches the end, so the
            // new paragraph goes after it.
            while( tag != HTML.Tag.BODY && tag != HTML.Tag.HTML && block.getEndOffset() >= position + 1 ) {
                block = ElementUtils.findNextHigherBlock( block );
                parentBlock = ElementUtils.findNextHigherBlock( block );
                tag = parentBlock != null ? parentBlock.getAttributes().getAttribute( StyleConstants.NameAttribute ) : null;
            }
            Object blockTag = block != null ? block.getAttributes().getAttribute( StyleConstants.NameAttribute ) : null;
            // A trailing P already serves as the edit line, so nothing is added.
            if( blockTag != HTML.Tag.P ) {
                if( !shouldHaveEditLineAfter( block ) ) {
                    return false;
                }
                // insert paragraph after the block
                parseLight( new StringReader( "<p" + ((defaultStyleName != null) ? " class=\"" + defaultStyleName + "\"" : "") + "></p>" ), position + 1, parentBlock, block, false, true,
                            list, null );

                // remove old element
                // it is important to do this after add the new paragraph, because many elements are merged after this
                if( position + 2 == getLength() ) {
                    removeCompleteImpl( ElementUtils.getLeafAt( parentBlock, position + 2 ), list );
                    list.addEvent( getContent().remove( position + 2, 1 ) );
                }
                return true;
            }
        }
        return false;
    }

    private boolean shouldHaveEditLineAfter( Element e ) {
        if( e == null ) {
            return false;
        }
        Object tag = e.getAttributes().getAttribute( StyleConstants.NameAttribute );
        if( tag == HTML.Tag.BODY || tag == HTML.Tag.HTML ) {
            return false;
        }

        FloatValue floatValue = StyleResolver.getAttributeValue( e, AttributeFinder.FLOAT );
        // Floated blocks get no trailing edit line.
        if( floatValue != null && floatValue.getFloat() != FloatValue.NONE ) {
            return false;
        }
        DisplayValue display = StyleResolver.getAttributeValue( e, AttributeFinder.DISPLAY );
        if( display == null ) {
            return false;
        }
        // These display types never get an edit line after them; any other type does.
        switch( display.getDisplay() ) {
            case DisplayValue.INLINE:
            case DisplayValue.LIST_ITEM:
            case DisplayValue.RUN_IN:
            case DisplayValue.INLINE_TABLE:
                return false;
            default:
                return true;
        }
    }

    /**
     * Inserts an HTML fragment relative to the given existing element. HTML tags are parsed to generate the
     * proper leafs.
     *
     * @param elem the existing element
     * @param htmlText the HTML tags to be added
     * @throws BadLocationException the given position is not a valid position within the document
     * @throws IOException probably never thrown because no external data is imported
     * @see #insertAfterEnd(Element,String)
     */
    @Override
    public void insertAfterStart( Element elem, String htmlText ) throws BadLocationException, IOException {
        if( Logger.doesLog( 4 ) ) {
            Logger.debug( "InetHtmlDocument:insertAfterEnd" );
        }

        boolean locked = false;
        Element parent = elem;

        AbstractDocument.DefaultDocumentEvent event = null;
        try {
            // The lock is taken only if this thread does not already hold it, so the method works
            // from within another write.
            if( getCurrentWriter() != Thread.currentThread() ) {
                writeLock();
                locked = true;
            }

            // The fragment is placed at elem's start offset, and parseLight gets elem as parent and
            // its first child as reference.
            int startOffset = elem.getStartOffset();

            event = parseLight( new StringReader( htmlText ), startOffset, parent, elem.getElement( 0 ), true, true, null, null );
        } catch( Exception e ) {
            if( Logger.doesLog( 1 ) ) {
                Logger.error( e );
            }
        } finally {
            if( locked ) {
                writeUnlock();
            }
        }
        // Events fire after the lock is released so listeners can read the document.
        if( event != null ) {
            fireInsertUpdate( event );
            UndoableEditEvent undo = new UndoableEditEvent( this, event );
            fireUndoableEditUpdate( undo );
        }
    }

    /**
     * Inserts an HTML fragment at the end of the given existing element. HTML tags are parsed to generate the
     * proper leafs.
     *
     * @param elem the existing element that becomes the parent of the new content
     * @param htmlText the HTML tags to be added
     * @throws BadLocationException the given position is not a valid position within the document
     * @throws IOException probably never thrown because no external data is imported
     * @see #insertAfterStart(Element,String)
     */
    @Override
    public void insertBeforeEnd( Element elem, String htmlText ) throws BadLocationException, IOException {
        if( Logger.doesLog( 4 ) ) {
            Logger.debug( "InetHtmlDocument:insertAfterEnd" );
        }

        boolean locked = false;
        Element parent = elem;

        AbstractDocument.DefaultDocumentEvent event = null;
        try {
            if( getCurrentWriter() != Thread.currentThread() ) {
                writeLock();
                locked = true;
            }

            int startOffset = elem.getEndOffset();

            event = parseLight( new StringReader( htmlText ), startOffset, parent, elem, true, true, null, null );
        } catch( Exception e ) {
            if( Logger.doesLog( 1 ) ) {
                Logger.error( e );
            }
        } finally {
            if( locked ) {
                writeUnlock();
            }
        }
        if( event != null ) {
            fireInsertUpdate( event );
            UndoableEditEvent undo = new UndoableEditEvent( this, event );
            fireUndoableEditUpdate( undo );
        }
    }

    /**
     * Inserts an HTML fragment before the start tag of the given existing element. HTML tags are parsed to generate the
     * proper leafs.
     *
     * @param elem the existing element to prepend before (i.e. as a new sibling)
     * @param htmlText the HTML tags to be added
     * @throws BadLocationException the given position is not a valid position within the document
     * @throws IOException probably never thrown because no external data is imported
     */
    @Override
    public void insertBeforeStart( Element elem, String htmlText ) throws BadLocationException, IOException {
        if( Logger.doesLog( 4 ) ) {
            Logger.debug( "InetHtmlDocument:insertBeforeStart" );
        }

        boolean locked = false;
        Element parent = elem.getParentElement();

        AbstractDocument.DefaultDocumentEvent event = null;
        try {
            if( getCurrentWriter() != Thread.currentThread() ) {
                writeLock();
                locked = true;
            }

            int startOffset = elem.getStartOffset();

            event = parseLight( new StringReader( htmlText ), startOffset, parent, elem, true, true, null, null );
        } catch( Exception e ) {
            if( Logger.doesLog( 1 ) ) {
                Logger.error( e );
            }
        } finally {
            if( locked ) {
                writeUnlock();
            }
        }
        if( event != null ) {
            fireInsertUpdate( event );
            UndoableEditEvent undo = new UndoableEditEvent( this, event );
            fireUndoableEditUpdate( undo );
        }
    }

    /**
     * See {@link javax.swing.text.StyledDocument#insertString(int,String, javax.swing.text.AttributeSet)}.
     * @param offs the starting offset >= 0
     * @param str the string to insert; does nothing with null/empty string
     * @param a the attributes for the inserted content
     * @throws BadLocationException the given insert position is not a valid position within the document
     */
    @Override
    public void insertString( int offs, String str, AttributeSet a ) throws BadLocationException {

        if( Logger.doesLog( 4 ) ) {
            Logger.debug( "InetHtmlDocument:insertString(" + offs + ", \"" + str + "\")" );
        }

        if( str == null || str.length() == 0 ) {
            return;
        }


        Element paragraph = getParagraphElement( offs );
        Element elemAtOffs = ElementUtils.getLeafAt( paragraph, offs );
        Element elemPrevOffs = ElementUtils.getLeafAt( paragraph, offs - 1 );

        // It is important to look at ElementUtils.isContent( e ) and not only "CONTENT"
        // because if e is <img> then attribute NameAttribute is null
        if( elemAtOffs != null ) {
            // The anchor is looked up from the previous character, since typing directly after a
            // link's end decides whether the text joins it.
            Element aElement = ElementUtils.findParentByTag( elemPrevOffs, HTML.Tag.A );
            if( aElement != null && !ElementUtils.isRelated( paragraph, aElement ) ) {
                // If this is just after the end of the a element
                if( aElement.getEndOffset() == offs ) {
                    // Text typed right after the anchor must not extend the link, so it goes in
                    // front of the following leaf.
                    insertStringBeforeStart( elemAtOffs, str, elemAtOffs.getAttributes() );
                    return;
                } else if( aElement.getStartOffset() == offs ) {
                    // if at the beginning
                    insertStringBeforeStart( aElement, str, elemAtOffs.getAttributes() );
                    return;
                } else if( aElement.getEndOffset() == offs + 1 && ElementUtils.isEndMarker( elemAtOffs ) ) {
                    Content content = getContent();
                    EventList list = new EventList();
                    writeLock();
                    try {
                        Element parentElement = aElement.getParentElement();
                        splitElement( aElement, offs, null, list, false, true );
                        int len = str.length();
                        // Text plus a newline goes in after offs and the character at offs is
                        // removed, so the typed text and a fresh end marker sit after the split
                        // point instead of extending the anchor.
                        list.addEvent( content.insertString( offs + 1, str + "\n" ) );
                        list.addEvent( content.remove( offs, 1 ) );
                        Element oldcontent = ElementUtils.getLeafAt( parentElement, offs );
                        aElement = ElementUtils.findParentByTag( oldcontent, HTML.Tag.A );
                        MutableAttributeSet aAttributes = (MutableAttributeSet) aElement.getAttributes();
                        aAttributes.addAttribute( StyleConstants.NameAttribute, HTML.Tag.SPAN );
                        aAttributes.removeAttribute( HTML.Attribute.HREF );
                        aAttributes.removeAttribute( HTML.Attribute.NAME );
                        aAttributes.removeAttribute( HTML.Attribute.ALT );
                        aAttributes.removeAttribute( HTML.Attribute.CLASS );
                        aAttributes = ElementUtils.removeNonessentialAttributes( aAttributes, aElement.getParentElement() );
                        ElementUtils.clearTemp( aAttributes );
                        // A count of 1 means only the name attribute is left, so the converted
                        // span adds nothing and its children are lifted into the parent in its
                        // place.
                        if( aAttributes.getAttributeCount() == 1 ) {
                            Element parent = aElement.getParentElement();
                            int index = ElementUtils.getChildIndex( parent, aElement );
                            createCopy( aElement, parent, aElement.getStartOffset(), aElement.getEndOffset(), index );
                            int count = aElement.getElementCount();
                            Element[] adds = ElementUtils.getChildren( parent, index, count );
                            ((AbstractDocument.BranchElement) parent).replace( index + count, 1, new Element[0] );
                            list.getEventFor( parent, index, new Element[]{aElement}, adds );
                            oldcontent = ElementUtils.getLeafAt( parent, offs );
                        }
                        parentElement = oldcontent.getParentElement();
                        Element contentElem = createLeafElement( parentElement, HTML.Tag.CONTENT, offs, offs + len );
                        SimpleAttributeSet set = new SimpleAttributeSet();
                        set.addAttribute( StyleConstants.NameAttribute, HTML.Tag.CONTENT );
                        // The CR flag marks this leaf as the line's end marker holding the newline
                        // added above.
                        set.addAttribute( "CR", Boolean.TRUE );
                        Element crElem = createLeafElement( parentElement, set, offs + len, offs + len + 1 );
                        replaceElements( new Element[]{oldcontent}, new Element[]{contentElem, crElem}, list );
                        // Attributes are resolved only after the tree is final, because the tag
                        // change and the new leaves alter what the resolver sees.
                        styleResolver.fillAttributesNonLocked( aElement, null );
                        styleResolver.fillAttributesNonLocked( contentElem, null );
                        styleResolver.fillAttributesNonLocked( crElem, null );
                    } finally {
                        writeUnlock();
                    }
                    fireUpdateEvent( offs, str.length(), DocumentEvent.EventType.INSERT, list );
                    return;
                }
            } else if( !ElementUtils.isContent( elemAtOffs ) ) {
                insertStringBeforeStart( elemAtOffs, str, a );
                return;
            }
        }

        Content content = getContent();
        EventList list = new EventList();
        // Newlines would break the paragraph structure, so they are turned into spaces; paragraph
        // breaks go through performParagraphBreak.
        str = str.replaceAll( "\\n", " " );
        // Plain content insertion is only possible inside the paragraph after content; elsewhere
        // the neighbouring element would grow over the new text.
        if( offs != paragraph.getStartOffset() && (elemPrevOffs == null || ElementUtils.isContent( elemPrevOffs )) ) {
            list.add( content.insertString( offs, str ) );
        } else {
            //Content does not provide feed back information. We must treat this as a pessimistic document change and
            //split the element on its original boundaries.
            String firstChar = content.getString( offs, 1 );
            // The paragraph start or a non-content leaf before offs would otherwise absorb the
            // text; inserting after the first character and then removing it moves the text into
            // new content at the start, e.g. "ab" at 10 writes "ab"+c at 11 and removes 10.
            list.add( content.insertString( offs + 1, str + firstChar ) );
            list.add( content.remove( offs, 1 ) );
        }

        Element refElement = ElementUtils.getLeafAt( paragraph, offs );
        AttributeSet textAttributes = ElementUtils.removeNonessentialAttributes( a, refElement.getParentElement() );
        // Splicing is only needed when the requested attributes differ from the leaf, which keeps
        // plain typing cheap.
        if( !StyleResolver.matchesAttributes( refElement, textAttributes ) ) {
            writeLock();
            try {
                setCharacterAttributesSegment( offs, str.length(), paragraph, textAttributes, false, false, list );
                // Both ends of the inserted range are spliced so its leaf boundaries match the
                // offs to offs + length range.
                splice( paragraph, offs, list, false );
                splice( paragraph, offs + str.length(), list, false );
            } finally {
                writeUnlock();
            }
        }
        fireUpdateEvent( offs, str.length(), DocumentEvent.EventType.INSERT, list );
    }

    /**
     * Inserts the text before the start of the elemAtOffs element.
     *
     * @param elemAtOffs the element at the given offs
     * @param str the inserted text
     * @param a the attributes for the inserted content
     */
    private void insertStringBeforeStart( Element elemAtOffs, String str, AttributeSet a ) throws BadLocationException {
        Element parent = elemAtOffs.getParentElement();

        int index = ElementUtils.getChildIndex( parent, elemAtOffs );
        int offs = elemAtOffs.getStartOffset();
        int origLen = elemAtOffs.getEndOffset() - offs;
        boolean isHR = (elemAtOffs.getAttributes().getAttribute( StyleConstants.NameAttribute ) == HTML.Tag.HR);
        EventList list = new EventList();
        Content content = getContent();
        String prevChar = (offs > 0) ? content.getString( offs - 1, 1 ) : "";
        boolean locked = false;
        try {
            if( getCurrentWriter() != Thread.currentThread() ) {
                writeLock();
                locked = true;
            }

            // Direct insertion only extends the previous content leaf when it is content on the
            // same line; at index 0 or after a newline the pessimistic split below runs instead.
            if( index != 0 && ElementUtils.isContent( parent.getElement( parent.getElementIndex( (offs > 0) ? offs - 1 : 0 ) ) ) && !"\n".equals( prevChar ) ) {
                list.addEvent( content.insertString( offs, str ) );
            } else {
                //Content does not provide feed back information. We must treat this as a pessimistic document change and
                //split the element on its original boundaries.
                String firstChar = content.getString( offs, 1 );
                list.addEvent( content.insertString( offs + 1, str + firstChar ) );
                list.addEvent( content.remove( offs, 1 ) );
                SimpleAttributeSet atts = new SimpleAttributeSet();
                atts.addAttribute( StyleConstants.NameAttribute, HTML.Tag.CONTENT );

                Element left = createLeafElement( parent, atts, offs, offs + str.length() );
                fillAttributes( left );
                // The original element is copied to its shifted range, offs + length up to offs +
                // length + origLen, because the remove moved its content right.
                Element right = createCopy( elemAtOffs, offs + str.length(), offs + str.length() + origLen, parent );
                fillAttributes( right );
                Element[] remove = {elemAtOffs};
                Element[] add = {left, right};
                ((BranchElement) parent).replace( index, 1, add );
                list.getEventFor( parent, index, remove, add );
                if( isHR ) {
                    // An HR cannot hold text, so the new leaf is wrapped in an implied block and
                    // that block becomes the parent.
                    parent = wrapImpliedElement( offs, list );
                }

            }

            int len = str.length();

            // if the previous element was exactly over the end mark, this mark is now covered
            // that why we also need to modify its attributes
            int markerPos = parent.getElementIndex( (offs + len) );
            Element marker = (markerPos >= 0) ? parent.getElement( markerPos ) : null;
            if( marker != null && ElementUtils.isEndMarker( marker ) ) {
                len++;
            }
            Element refElement = ElementUtils.getLeafAt( parent, offs );
            // a content leaf is compared by its parent element
            if( refElement != null && refElement.getAttributes().getAttribute( StyleConstants.NameAttribute ) == HTML.Tag.CONTENT ) {
                // Content leaves carry no own style, so the comparison uses the parent element.
                refElement = refElement.getParentElement();
            }

            MutableAttributeSet textAttributes = ElementUtils.removeNonessentialAttributes( a, parent );
            if( textAttributes != null ) {
                if( textAttributes.containsAttribute( StyleConstants.NameAttribute, HTML.Tag.CONTENT ) ) {
                    textAttributes.removeAttribute( StyleConstants.NameAttribute );
                }
                // CR and FLAG_INIT describe a particular leaf and must not be copied onto the new
                // text.
                textAttributes.removeAttribute( "CR" );
                textAttributes.removeAttribute( FLAG_INIT );
            }

            if( refElement != null && !StyleResolver.matchesAttributes( refElement, textAttributes ) ) {
                // Character attributes are applied per paragraph, so a non-paragraph parent is
                // replaced by its parent.
                if( !isParagraph( parent ) ) {
                    parent = parent.getParentElement();
                }
                setCharacterAttributesSegment( offs, len, parent, textAttributes, false, false, list );
            }
        } finally {
            if( locked ) {
                writeUnlock();
            }
        }
        fireUpdateEvent( offs, str.length(), DocumentEvent.EventType.INSERT, list );
    }

    /**
     * Inserts a paragraph break at the given position.
     * @param pos position
     */
    public void performParagraphBreak( int pos ) {
        if( Logger.doesLog( 4 ) ) {
            Logger.debug( "InetHtmlDocument:performParagraphBreak( " + pos + " )" );
        }
        Element paragraph = getParagraphElement( pos );
        // Table structure may only change when allowTableEdit is set; otherwise the break is
        // refused with error feedback.
        if( !allowTableEdit && ElementUtils.isTablePart( paragraph ) ) {
            UIManager.getLookAndFeel().provideErrorFeedback( null );
            return;
        }
        Element elemAtOffs = ElementUtils.getLeafAt( paragraph, pos );
        // When the leaf at pos is itself a block, a new empty paragraph is inserted in front of it
        // instead of splitting.
        if( elemAtOffs != null && !ElementUtils.isContent( elemAtOffs ) && isParagraph( elemAtOffs ) ) {
            try {
                insertBeforeStart( elemAtOffs, "<p> </p>" );
            } catch( IOException e ) {
                if( Logger.doesLog( 1 ) ) {
                    Logger.error( e );
                }
            } catch( BadLocationException e ) {
                if( Logger.doesLog( 1 ) ) {
                    Logger.error( e );
                }
            }
            return;
        }
        Element listItem = ElementUtils.findListItemParent( paragraph );
        EventList list = new EventList();
        boolean locked = false;
        try {
            if( getCurrentWriter() != Thread.currentThread() ) {
                writeLock();
                locked = true;
            }
            if( listItem != null ) {
                int endOffset = paragraph.getEndOffset();
                int startOffset = paragraph.getStartOffset();

                // An empty list item (only its newline) ends the list: nested lists are outdented
                // one level, a top-level list is turned off.
                if( (endOffset - startOffset) <= 1 ) {
                    Element container = ElementUtils.findListContainer( listItem );
                    if( container != null ) {
                        Element parentContainer = ElementUtils.findListContainer( container );
                        if( parentContainer != null ) {
                            changeIndent( -1, startOffset, 1, false );
                            return;
                        }
                        Object name = container.getAttributes().getAttribute( StyleConstants.NameAttribute );
                        changeListStatus( startOffset, 1, name == HTML.Tag.OL );
                        return;
                    }
                    // Without a list container, the empty item is replaced by a default block
                    // holding one CR leaf over the same range.
                    Element newBlock = createBranchElement( listItem.getParentElement(), configuration.getDefaultBlock() );
                    checkDefaultStyle( newBlock );

                    SimpleAttributeSet set = new SimpleAttributeSet();
                    set.addAttribute( StyleConstants.NameAttribute, HTML.Tag.CONTENT );
                    set.addAttribute( "CR", Boolean.TRUE );

                    Element content = createLeafElement( newBlock, set, listItem.getStartOffset(), listItem.getEndOffset() );
                    ((BranchElement) newBlock).replace( 0, 0, new Element[]{content} );
                    replaceElements( new Element[]{listItem}, new Element[]{newBlock}, list );
                    return;
                }
                splitElement( listItem, pos, null, list, false, true );
            } else {
                splitElement( paragraph, pos, null, list, true, true );
            }
        } catch( BadLocationException e ) {
            if( Logger.doesLog( 1 ) ) {
                Logger.error( e );
            }
        } finally {
            if( locked ) {
                writeUnlock();
            }
        }
        // Length 1 covers the newline that the split inserts.
        fireUpdateEvent( pos, 1, DocumentEvent.EventType.INSERT, list );
    }

    /**
     * Insert a horizontal rule at position.
     *
     * @param pos the position where to add the horizontal rule
     */
    public void insertHRule( int pos ) {
        Element paragraph = getParagraphElement( pos );
        if( paragraph.isLeaf() ) {
            paragraph = ElementUtils.findNextHigherBlock( paragraph );
        }
        Object tag = paragraph.getAttributes().getAttribute( StyleConstants.NameAttribute );
        Element leaf = ElementUtils.getLeafAt( paragraph, pos );
        Object leafTag = leaf != null ? leaf.getAttributes().getAttribute( StyleConstants.NameAttribute ) : null;
        DisplayValue disp = StyleResolver.getAttributeValue( paragraph, AttributeFinder.DISPLAY );

        EventList list = new EventList();
        boolean locked = false;
        boolean splitted = false;
        int splittDiff = 0;
        try {
            if( getCurrentWriter() != Thread.currentThread() ) {
                writeLock();
                locked = true;
            }
            if( leafTag != HTML.Tag.HR ) {
                // Body or a list item cannot take the HR split directly, so an implied
                // block is wrapped around pos first.
                if( tag == HTML.Tag.BODY || (disp != null && disp.getDisplay() == DisplayValue.LIST_ITEM) ) {
                    paragraph = wrapImpliedElement( pos, list );
                }
                // only if at middle; do not split at start
                if( pos > paragraph.getStartOffset() ) {
                    splitElement( paragraph, pos, null, list, false, true );
                    splitted = true;
                    pos++;
                }
                // The HR becomes a sibling of the block, so the insertion level is the block's
                // parent.
                paragraph = paragraph.getParentElement();
            }
            splittDiff = splitted ? 1 : 0;
            SimpleAttributeSet atts = new SimpleAttributeSet();
            atts.addAttribute( StyleConstants.NameAttribute, HTML.Tag.HR );

            //Content does not provide feed back information. We must treat this as a pessimistic document change and
            //split the element on its original boundaries.
            int insertOffset = pos;
            Content docContent = getContent();
            String firstChar = docContent.getString( insertOffset, 1 );
            // A newline for the HR is inserted after the current character, which is then removed,
            // so the HR owns the character at pos.
            list.addEvent( docContent.insertString( insertOffset + 1, "\n" + firstChar ) );
            list.addEvent( docContent.remove( insertOffset, 1 ) );
            Element right = ElementUtils.getLeafAt( paragraph, insertOffset );
            // The leaf right of the insertion is cut back to start after the HR character.
            cropElement( right, insertOffset + 1, right.getEndOffset(), list );

            // pos already accounts for a preceding split
            Element hr = createLeafElement( paragraph, atts, pos, pos + 1 );
            int index = paragraph.getElementIndex( insertOffset );
            Element[] adds = {hr};
            ((BranchElement) paragraph).replace( index, 0, adds );
            list.getEventFor( paragraph, index, new Element[0], adds );
        } catch( BadLocationException e ) {
            if( Logger.doesLog( 1 ) ) {
                Logger.error( e );
            }
        } finally {
            if( locked ) {
                writeUnlock();
            }
        }
        // A split adds one more character before the HR, so the event starts one earlier and
        // covers 2 characters instead of 1.
        fireUpdateEvent( pos - splittDiff, (1 + splittDiff), DocumentEvent.EventType.INSERT, list );
    }

  AbstractDocument.DefaultDocumentEvent splitElement( Element elem, int pos, AttributeSet rightBlockAttributes, EventList list, boolean autoWrap, boolean autoFill )
                                                                                                                                                                    throws BadLocationException {
    EventList internalList = new EventList(list);
    int origPos = pos;
    boolean insertBreak = isParagraph(elem);
    boolean isParagraph = insertBreak;
    AbstractDocument.BranchElement parent = (AbstractDocument.BranchElement)elem.getParentElement();
    Element blockLeft, blockRight;
    if( elem instanceof AbstractDocument.BranchElement ) {

      if( autoWrap ) {
        Element wrap = wrapImpliedElement(pos, internalList);
        if( wrap != null ) {
          elem = wrap;
          parent = (AbstractDocument.BranchElement)elem.getParentElement();
        }
      }

      // Create copies to hold the left and right branches of the split.
      blockLeft = createBranchElement( elem.getParentElement(), elem.getAttributes().copyAttributes() );
      blockRight = createBranchElement( elem.getParentElement(), rightBlockAttributes != null ? rightBlockAttributes : elem.getAttributes().copyAttributes() );

      // get min and max offset of this element as well as the split position
      int limitLeft = elem.getStartOffset();
      int limitRight = elem.getEndOffset();
      // When the split position is the element's start, the first character is moved one place
      // right behind a new newline, so the left part keeps one character and the right part is
      // never empty; pos and limitRight shift by one to follow it.
      if( limitLeft == pos ) {
        // at the start of an element we insert an extra CR to avoid empty elements
        AbstractDocument.Content content = getContent();
        String text = content.getString( limitLeft, 1 );
        internalList.addEvent( content.insertString( limitLeft + 1, '\n' + text ) );
        internalList.addEvent( content.remove( limitLeft, 1 ) );
        pos++;
        limitRight++;
        insertBreak = false;
      }
      // A split at the very end would leave the right block empty, so a newline is appended to
      // give it one character.
      if( limitRight == pos ) {
        internalList.addEvent( getContent().insertString( limitRight, "\n" ) );
        Logger.debug( "Split inconsistent in element : " + elem );
        limitRight++;
      }
      // split the child elements of the old element into the two new elements, elementLeft and elementRight
      createCopy( elem, blockLeft, limitLeft, pos );
      createCopy( elem, blockRight, pos, limitRight );
      // A left block of exactly one character after the start-of-element shift holds only the
      // inserted newline; in a paragraph it is turned into a CR content leaf so it acts as the
      // paragraph end marker instead of an icon.
      if( pos - limitLeft == 1 ) {
        if( !insertBreak && isParagraph ) {
          Element leaf = ElementUtils.getLeafAt( blockLeft, limitLeft );
          if( leaf!=null ) {
            MutableAttributeSet atts = (MutableAttributeSet)leaf.getAttributes();
            atts.removeAttribute( StyleConstants.IconAttribute );
            atts.addAttribute( StyleConstants.NameAttribute, HTML.Tag.CONTENT );
            atts.addAttribute( "CR", Boolean.TRUE);
          }
        }
      }
    } else {
      blockLeft = createLeafElement( elem.getParentElement(), elem.getAttributes().copyAttributes(), elem.getStartOffset(), pos );
      blockRight = createLeafElement( elem.getParentElement(), elem.getAttributes().copyAttributes(), pos, elem.getEndOffset() );
      insertBreak = false;
    }

    // Replace the old element in the parent with the new left and right elements.
    int index = parent.getElementIndex( pos );
    Element [] newElems = new Element[]{blockLeft,blockRight};
    parent.replace( index, 1, newElems );
    // The leaf just before pos decides whether the left block already ends with a line break; if
    // it does, no extra newline is inserted.
    Element leaf = ElementUtils.getLeafAt( blockLeft, pos-1 );
    if( leaf != null ) {
      // At position 0 there is no preceding character, so the terminator stays empty and cannot
      // match a newline.
      String terminator = pos>0 ? getContent().getString(pos-1, 1) : "";
      boolean isMonolithic = !ElementUtils.isContent(leaf);
      boolean isCR = ElementUtils.isEndMarker(leaf);
      if( (isMonolithic && isCR) || (!isMonolithic && "\n".equals(terminator) ) ) {
        insertBreak = false;
      }
      if( insertBreak ) {
        internalList.addEvent(getContent().insertString( pos, "\n")); // at end of paragraph
        // A break inside a link must not extend the link: the right part is split off as a span
        // without href, name, title, alt or class.
        Element aElement = leaf.getParentElement(); // check, if content is inside a <a href> element
        if( aElement.getAttributes().getAttribute(StyleConstants.NameAttribute)==HTML.Tag.A ) {
          SimpleAttributeSet set = new SimpleAttributeSet(aElement.getAttributes());
          set.addAttribute( StyleConstants.NameAttribute, HTML.Tag.SPAN );
          set.removeAttribute( HTML.Attribute.HREF );
          set.removeAttribute( HTML.Attribute.NAME );
          set.removeAttribute( HTML.Attribute.TITLE );
          set.removeAttribute( HTML.Attribute.ALT );
          set.removeAttribute( HTML.Attribute.CLASS );
          ElementUtils.clearTemp(set);
          splitElement( aElement, pos, set, list, false, true );
          // With only the name attribute left, the span carries no style, so it is replaced by a
          // plain content leaf directly in the paragraph.
          if( set.getAttributeCount()<=1 ) { /// simple span element. no need for CSS styles or other attributes.
            Element content = ElementUtils.getLeafAt(parent, pos);
            Element span = content.getParentElement();
            Element paragraph = span.getParentElement();
            Element[] toRemove = new Element[] {span};
            Element[] toAdd = new Element[] {new ContentElement(paragraph, content.getAttributes(), content.getStartOffset(), content.getEndOffset())};
            replaceElements(toRemove, toAdd, list);
          }
        } else {
          splitContentElement( leaf, pos, list );
        }
        // After the newline insert, the leaf at pos is the new newline character and is marked as
        // the CR end marker of the left block.
        leaf = ElementUtils.getLeafAt( blockLeft, pos );
        MutableAttributeSet atts = (MutableAttributeSet)leaf.getAttributes();
        ElementUtils.clearTemp(atts );
        atts.removeAttribute( StyleConstants.IconAttribute );
        atts.addAttribute( StyleConstants.NameAttribute, HTML.Tag.CONTENT );
        atts.addAttribute( "CR", Boolean.TRUE);
      }
    }

    // Refresh styles in the existing and the new element
    if( autoFill ) {
      fillAttributes( blockLeft );
      fillAttributes( blockRight );
    }

    // create the element change event
    internalList.getEventFor( parent, index, new Element[]{elem}, newElems );
    // The event reports the original position with length 1, matching the one inserted character,
    // even if pos was shifted.
    ExtendedDocuementEvent e = new ExtendedDocuementEvent( origPos, 1, DocumentEvent.EventType.INSERT, this );
    internalList.fillEvent( e );
    e.end();
    return e;
  }

  static boolean isParagraph( Element elem ) {
    DisplayValue disp = StyleResolver.getAttributeValue( elem, AttributeFinder.DISPLAY );
    // Inline elements, elements with display none and implied elements do not count as paragraphs;
    // any other known display value does, and a missing display value never does.
    if( disp != null && disp.getDisplay() != DisplayValue.INLINE && disp.getDisplay() != DisplayValue.NONE && elem.getAttributes().getAttribute( StyleConstants.NameAttribute )!=HTML.Tag.IMPLIED ) {
      return true;
    }
    return false;
  }

  /**
   * Walks children from the one at pos backwards and returns the end offset of the nearest
   * paragraph before pos, descending into non-paragraph branches with pos clamped to their end; -1
   * if none is found.
   */
  private int getLowerContentBoundary( int pos, Element topLevelParagraph, Element currentElem ) {
    int endIndex = currentElem.getElementIndex( pos );
    int paragraphBreak = -1;

    for( int i = endIndex; i>=0; i-- ) {
      Element subElement = currentElem.getElement( i );
      // Check for paragraph end
      if( !subElement.isLeaf() ) {
        if( isParagraph( subElement ) ) {
          return subElement.getEndOffset();
        }
        int endOffset = subElement.getEndOffset();
        endOffset = pos < endOffset ? pos : endOffset;
        paragraphBreak = getLowerContentBoundary( endOffset, topLevelParagraph, subElement );
        if( paragraphBreak >= 0 ) {
          return paragraphBreak;
        }
      }else if( isParagraph( subElement ) ) {
        return subElement.getEndOffset();
      }
    }
    return paragraphBreak;
  }

  /**
   * Get the start offset for content.<br>
   * This is the end offset of the nearest paragraph before pos inside the given paragraph.
   * If no such paragraph is found, the start of the given paragraph is returned.
   */
  public int getLowerContentBoundary( int pos, Element topLevelParagraph ) {
    try {
      readLock();
      int paragraphBreak = getLowerContentBoundary( pos, topLevelParagraph, topLevelParagraph );
      if( paragraphBreak >= 0 ) {
        return paragraphBreak;
      }
      return topLevelParagraph.getStartOffset();
    } finally {
      readUnlock();
    }
  }

  /**
   * Mirror of the lower boundary: walks forward from pos and returns the start offset of the next
   * paragraph, or -1; a leaf passed as currentElem returns its own end offset.
   */
  private int getUpperContentBoundaryImpl( int pos, Element topLevelParagraph, Element currentElem ) {
    int startIndex = currentElem.getElementIndex( pos );
    int paragraphBreak = -1;

    if( currentElem.isLeaf() ) {
      return currentElem.getEndOffset();
    }

    for( int i = startIndex; i<currentElem.getElementCount(); i++ ) {
      Element subElement = currentElem.getElement( i );
      // Check for paragraph start
      if( !subElement.isLeaf() ) {
        if( isParagraph( subElement ) ) {
          return subElement.getStartOffset();
        }
        int startOffset = subElement.getStartOffset();
        // Clamping to pos keeps the search inside the child from starting before pos.
        startOffset = pos > startOffset ? pos : startOffset;
        paragraphBreak = getUpperContentBoundaryImpl( startOffset, topLevelParagraph, subElement );
        if( paragraphBreak >= 0 ) {
          return paragraphBreak;
        }
      }else if( isParagraph( subElement ) ) {
        return subElement.getStartOffset();
      }
    }
    return paragraphBreak;
  }

  /**
   * Get the end offset for content.<br>
   * This is the start offset of the nearest paragraph after pos inside the given paragraph.
   * If no such paragraph is found, the end of the given paragraph is returned, or -1 on error.
   */
  public int getUpperContentBoundary( int pos, Element topLevelParagraph ) {
    int endOffset;

    try {
      readLock();
      // At the paragraph end there is nothing after pos to search.
      if( pos == topLevelParagraph.getEndOffset() ) {
        return pos;
      }
      int paragraphBreak = getUpperContentBoundaryImpl( pos, topLevelParagraph, topLevelParagraph );
      if( paragraphBreak >= 0 ) {
        return paragraphBreak;
      }
      try {
        endOffset = topLevelParagraph.getEndOffset();
      } catch( Exception e ) {
        Logger.error( e.getMessage() );
        return -1;
      }
    } finally {
      readUnlock();
    }
    return endOffset;
  }

  /**
   * Wraps the content around pos into a new default block element, if it is not already inside its own paragraph.
   *
   * @param pos the position in the document
   * @param list the list that collects the edit events
   * @return the block element that holds the content at pos
   */
  private Element wrapImpliedElement( int pos, EventList list ) throws BadLocationException {
    boolean locked = false;
    try {
      // The write lock is not reentrant, so it is taken only if this thread does not already hold
      // it; calls from splitElement run under the caller's lock.
      if( getCurrentWriter() != Thread.currentThread() ) {
        writeLock();
        locked = true;
      }
      // compute start and end
      Element parentP = getParagraphElement( pos );
      int start = getLowerContentBoundary( pos, parentP );
      int end = getUpperContentBoundary( pos, parentP );
      Object name = parentP.getAttributes().getAttribute( StyleConstants.NameAttribute );
      DisplayValue disp = StyleResolver.getAttributeValue( parentP, AttributeFinder.DISPLAY );
      // If the content already fills the whole paragraph, that paragraph is reused, except for
      // body, list items and table parts, which always get a new inner block.
      if( start == parentP.getStartOffset() && end == parentP.getEndOffset() && name != HTML.Tag.BODY && ( disp == null || disp.getDisplay() != DisplayValue.LIST_ITEM ) && !ElementUtils.isTablePart( parentP ) ) {
        return parentP;
      }

      Element block = createBranchElement( parentP, configuration.getDefaultBlock() );

      // Apply default style to this element if it is unformatted.
      checkDefaultStyle( block );

      createCopy( parentP, block, start, end );
      int indexStart = parentP.getElementIndex( start );
      int indexEnd = parentP.getElementIndex( end - 1 );

      // compute start and end wrapper
      AbstractDocument.BranchElement startElement = null;
      AbstractDocument.BranchElement endElement = null;
      // When start falls inside a child, that child is cut at start: its left part is kept in a
      // copy before the new block.
      if( start > parentP.getStartOffset() && indexStart == parentP.getElementIndex( start - 1 ) ) {
        Element oldStartElement = parentP.getElement( parentP.getElementIndex( start - 1 ) );
        startElement = createBranchElement( parentP, oldStartElement.getAttributes().copyAttributes() );
        createCopy( oldStartElement, startElement, oldStartElement.getStartOffset(), start );
      }
      // Likewise a child cut by end keeps its right part in a copy after the new block.
      if( end < parentP.getEndOffset() && indexEnd == parentP.getElementIndex( end ) ) {
        Element oldEndElement = parentP.getElement( parentP.getElementIndex( end ) );
        endElement = createBranchElement( parentP, oldEndElement.getAttributes().copyAttributes() );
        createCopy( oldEndElement, endElement, end, oldEndElement.getEndOffset() );
      }

      // create the new Elements and replace the old.
      indexEnd++;
      ArrayList<Element> newElementsList = new ArrayList<Element>( 3 );
      if( startElement != null ) {
        newElementsList.add( startElement );
      }
      newElementsList.add( block );
      if( endElement != null ) {
        newElementsList.add( endElement );
      }
      int length = indexEnd - indexStart;
      Element[] newElements = newElementsList.toArray( new Element[newElementsList.size()] );
      Element[] removes = ElementUtils.getChildren( parentP, indexStart, length );
      list.getEventFor( parentP, indexStart, removes, newElements );
      ( (AbstractDocument.BranchElement) parentP ).replace( indexStart, length, newElements );

      // check that the last child element is an end marker
      int offset = block.getEndOffset();
      Element marker = ElementUtils.getLeafAt( block, offset - 1 );
      if( marker != null && !ElementUtils.isEndMarker( marker ) ) {
        list.addEvent( getContent().insertString( offset, "\n" ) );
        Element node = ElementUtils.getLeafAt( block, offset );
        Element parent = node.getParentElement();
        splitElement( node, offset, null, list, false, false );
        MutableAttributeSet atts = new SimpleAttributeSet();
        atts.addAttribute( StyleConstants.NameAttribute, HTML.Tag.CONTENT );
        atts.addAttribute( "CR", Boolean.TRUE );
        Element leaf = createLeafElement( parent, atts, offset, offset + 1 );
        newElements = new Element[] { leaf };
        removes = new Element[] { parent.getElement( parent.getElementCount() - 1 ) };
        replaceElements( removes, newElements, list );
      }

      styleResolver.fillAttributesNonLocked( block, null );
      return block;
    } finally {
      if( locked ) {
        writeUnlock();
      }
    }
  }

  /**
   * Add the default style name to the specific element e
   * @param e element
   */
  private void checkDefaultStyle( Element e ) {
    // The default class is applied only below body, or below a parent that has no class or whose
    // class already contains the default style.
    if( defaultStyleName != null ) {
      Element parent = e.getParentElement();
      if( HTML.Tag.BODY != parent.getAttributes().getAttribute( StyleConstants.NameAttribute ) ) {
        if( parent.getAttributes().isDefined( HTML.Attribute.CLASS ) ) {
          ClassValue classNames = (ClassValue)parent.getAttributes().getAttribute( HTML.Attribute.CLASS );
          if( classNames == null || !classNames.getClassNames().contains( defaultStyleName ) ) {
            return;
          }
        }
      }
      MutableAttributeSet atts = (MutableAttributeSet)e.getAttributes();
      if( !atts.isDefined( HTML.Attribute.CLASS ) ) {
        ClassValue classNames = new ClassValue();
        classNames.addClass( defaultStyleName );
        atts.addAttribute( HTML.Attribute.CLASS, classNames );
      } else {
        ClassValue classNames = (ClassValue)atts.getAttribute( HTML.Attribute.CLASS );
        if( !classNames.getClassNames().contains( defaultStyleName ) ) {
          classNames.addClass( defaultStyleName );
        }
      }
      styleResolver.fillAttributesNonLocked( e, null );
    }
  }

  /**
   * Creates a copy of the element for the given range below the new parent.
   * @param from the element to copy
   * @param limitLeft the start of the range
   * @param limitRight the end of the range
   * @param newParent the parent of the copy
   * @return the copy
   */
  protected Element createCopy( Element from, int limitLeft, int limitRight, Element newParent ) {
    MutableAttributeSet atts = new SimpleAttributeSet( from.getAttributes() );
    ElementUtils.clearTemp(atts);
    if( from.isLeaf() ) {
      return createLeafElement( newParent, atts, limitLeft, limitRight );
    }
    Element branch = createBranchElement( newParent, atts );
    createCopy( from, branch, limitLeft, limitRight );
    return branch;
  }

  /**
   * Appends the copies after the existing children of to.
   */
  protected Element createCopy( final Element from, final Element to, final int limitLeft, final int limitRight ) {
    return createCopy( from, to, limitLeft, limitRight, to.getElementCount() );
  }

  /**
   * Copies the children of from that lie in the given range into to, starting at insertIndex.
   * @param from the element whose children are copied
   * @param to the element that receives the copies
   * @param limitLeft the start of the range
   * @param limitRight the end of the range
   * @param insertIndex the index in to for the first copy
   * @return to, or null if the range is empty
   */
  protected Element createCopy( Element from, Element to, int limitLeft, int limitRight, int insertIndex ) {
    int n = from.getElementCount();
    int insertOffs = 0;
    if( limitLeft < limitRight ) {
      for( int i = 0; i < n; i++ ) {
        Element child = from.getElement( i );
        int startOffset = child.getStartOffset();
        int endOffset = child.getEndOffset();

        // A child is copied if it overlaps the range, or if it is an empty element sitting exactly
        // on either range boundary, so zero-length elements are not lost.
        if( ( startOffset < limitRight && endOffset > limitLeft ) || ( startOffset == limitRight && endOffset == limitRight ) || ( startOffset == limitLeft && endOffset == limitLeft ) ) {
          if( child instanceof AbstractDocument.BranchElement ) {
            Element newBlock = createBranchElement( to, child.getAttributes() );
            createCopy( child, newBlock, limitLeft, limitRight, 0 );
            // Branches left without children after clamping are dropped rather than inserted
            // empty.
            if( newBlock.getElementCount() > 0 ) {
              ( (AbstractDocument.BranchElement) to ).replace( insertIndex + insertOffs, 0, new Element[] { newBlock } );
            }
          } else {
            // Leaf offsets are clamped to the range, e.g. a leaf 5..12 copied for range 8..20
            // becomes 8..12.
            int start = startOffset >= limitLeft ? startOffset : limitLeft;
            int end = endOffset <= limitRight ? endOffset : limitRight;
            Element newBlock = createLeafElement( to, child.getAttributes().copyAttributes(), start, end );
            ( (AbstractDocument.BranchElement) to ).replace( insertIndex + insertOffs, 0, new Element[] { newBlock } );
          }
          insertOffs++;
        }
      }
      return to;
    }
    return null;
  }

  @Override
  public void remove( int offs, int len ) throws BadLocationException {
    EventList list = new EventList();
    boolean locked = false;
    try {
      // Takes the write lock only if not already held by this thread; the update event is fired
      // after unlocking.
      if( getCurrentWriter() != Thread.currentThread() ) {
        writeLock();
        locked = true;
      }
      removeImpl( offs, len, list );
    } finally {
      if( locked ) {
        writeUnlock();
      }
    }
    fireUpdateEvent( offs, len, DocumentEvent.EventType.REMOVE, list );
  }

  public void removeImpl( int offs, int len, EventList list ) throws BadLocationException {
    if(Logger.doesLog(4))
      Logger.debug( "InetHtmlDocument:remove("+offs+", "+len+")" );
    int length = getLength();
    // Removing everything from offset 0 clears the body instead of deleting element by element.
    if( len >= length && offs == 0 ) {
      clearBody( list );
      return;
    }
    //if we're pasting or deleting over a selection that crosses a table boundary
    //   then return w/o making change.
    if( !allowTableEdit && ElementUtils.crossesTable( offs, offs + len, getDefaultRootElement() ) ) {
      UIManager.getLookAndFeel().provideErrorFeedback( null );
      return;
    }

    // fit the range to the end of the document to remove beyond and avoid index out of bounds and other problems
    if( offs+len > length ) {
      // The range is cut so the final document newline is never removed; getLength() already
      // leaves it out.
      len = length-offs;
      if( len <=0 ) {
        return;
      }
    }

    if( !mergeBlocks( offs, len, true ) ) {
      Element root = ElementUtils.findSharedParent( offs, len, getDefaultRootElement() );
      removeRange( root, offs, offs+len, list );
      list.addEvent( getContent().remove( offs, len ) );
      // After removal inside the shared parent, a paragraph end marker left in a different parent
      // than the text before it is moved into the left parent, so the joined paragraph ends
      // properly.
      if( offs>root.getStartOffset() && offs<root.getEndOffset() ) {
        // content was removed but wasn't removed across tables or leafs (a:href, etc). Check if there are any inconsistent block-elements
        Element leafLeft = ElementUtils.getLeafAt( root, offs - 1 );
        Element leafRight = ElementUtils.getLeafAt( root, offs );

        // Both leaves must exist around offs; a missing one means the element tree does not cover
        // that position.
        if( leafLeft == null || leafRight == null ) {
          throw new BadLocationException( "Cannot remove content from " + offs + " to " + ( offs + len ) + " due to a malformed DOM element at position " + ( leafLeft == null ? offs - 1 : offs ), leafLeft == null ? offs - 1 : offs );
        }

        Element leftParent = leafLeft.getParentElement();
        Element rightParent = leafRight.getParentElement();
        // end marker of a paragraph. If its parent is different from the left parent, move it into the left parent
        if( ElementUtils.isEndMarker(leafRight) && leftParent!=rightParent )  {
          Element newRightLeaf = createLeafElement( leftParent, leafRight.getAttributes(), leafRight.getStartOffset(), leafRight.getEndOffset() );
          removeCompleteImpl(leafRight, list);
          int index = leftParent.getElementCount();
          Element[] adds = new Element[] {newRightLeaf};
          ( (AbstractDocument.BranchElement) leftParent ).replace( index, 0, adds );
          list.getEventFor( leftParent, index, new Element[0], adds );
        }

      }
    }
    // For a document emptied by removal the styles are reset as well.
    if( getLength()==0 ) { // for empty documents (like a new created document) clear also the styles
      styleResolver.clearStyles();
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Element getCharacterElement( int pos ) {
    try {
      readLock();
      return ElementUtils.getLeafAt( getDefaultRootElement(), pos );
    } finally {
      readUnlock();
    }
  }

  /**
   * Returns the Document length without the last CR in the document.
   * @return length of the document
   */
  @Override
  public int getLength() {
    // The model always ends with one newline that is hidden from callers; use getModelLength for
    // the full length.
    return super.getLength() - 1;
  }

  /**
   * Returns the real Document length, including the last CR in the document.
   * @return length of the document
   */
  public int getModelLength() {
    return super.getLength();
  }

  /**
   * Undoable edit that restores the style sheet which was active before the body was cleared.
   * Undo and redo both swap the current styles with the stored ones. The same field then holds
   * the state the next call will restore.
   */
  public class StyleSheetClearEdit extends AbstractUndoableEdit {

    private Styles oldStyleSheet;

    public StyleSheetClearEdit( Styles oldStyleSheet ) {
      this.oldStyleSheet = oldStyleSheet;
    }

    @Override
    public void undo() throws CannotUndoException {
      super.undo();
      Styles backup = styleResolver.getStyles();
      styleResolver.setStyles( oldStyleSheet );
      oldStyleSheet = backup;
    }

    @Override
    public void redo() throws CannotRedoException {
      super.redo();
      Styles backup = styleResolver.getStyles();
      styleResolver.setStyles( oldStyleSheet );
      oldStyleSheet = backup;
    }

  }

  /**
   * Replaces the whole content with an empty body and resets the style sheet. The changes are
   * added to the given event list.
   */
  private void clearBody( EventList event ) {
    int len = getModelLength();
    // siteCount is bumped on every clear, even when the clear later fails with a
    // BadLocationException.
    siteCount++;
    boolean locked = false;
    try {
      // allowTableEdit is raised for the whole clear so table parts may be removed, and it is
      // always reset in finally.
      allowTableEdit = true;

      // The write lock is taken only when this thread does not already hold it, and released in
      // finally only if taken here. That lets the method run inside an outer write-locked
      // operation without a second lock attempt.
      if( getCurrentWriter() != Thread.currentThread() ) {
        writeLock();
        locked = true;
      }
      AbstractDocument.BranchElement html = (AbstractDocument.BranchElement)getDefaultRootElement();
      // delete all content
      AbstractDocument.Content content = getContent();
      if( len > 0 ) {
        event.add( content.remove( 0, len ) );
        len = getModelLength();
      }

      // The content must never be left empty. The single "\n" gives the leaf created below its
      // range 0..1.
      if( len <= 0 ) {
        event.add( content.insertString( 0, "\n" ) );
      }
      // create body tag
      SimpleAttributeSet atts = new SimpleAttributeSet();
      atts.addAttribute( StyleConstants.NameAttribute, HTML.Tag.BODY );
      AbstractDocument.BranchElement body = createBranchElement( html, atts );
      // insert empty child
      atts = new SimpleAttributeSet();
      atts.addAttribute( StyleConstants.NameAttribute, HTML.Tag.CONTENT );
      atts.addAttribute( "CR", Boolean.TRUE );
      // The new leaf covers offsets 0 to 1, so it spans exactly the newline inserted or kept
      // above.
      Element[] insert = { createLeafElement( body, atts, 0, 1 ) };
      body.replace( 0, 0, insert );
      insert = new Element[]{body};
      Element[] removes = ElementUtils.getChildren( html, 0, html.getElementCount() );
      // Every existing child of the root is replaced by the new body, so any head element is
      // dropped too.
      html.replace( 0, removes != null ? removes.length : 0, insert );
      // The edit captures the style sheet before it is replaced, so undo can swap it back. It must
      // be added before setStyles runs.
      event.add( new StyleSheetClearEdit( styleResolver.getStyles() ) );
      // restore persistent styles
      Styles newStyles = new Styles( "INLINE", (Styles)getProperty( PROPERTY_PERSISTENT_STYLES ) );
      styleResolver.setStyles( newStyles );
      // restore default font
      Object fontObj = getProperty( PROPERTY_DEFAULT_FONT );
      if( fontObj != null ) {
        // A Font is turned into CSS attributes for the "body" rule. For example, a 12pt bold Font
        // gives FONT_SIZE 12 and bold weight.
        if( fontObj instanceof Font ) {
          MutableAttributeSet defaultFontAttrs = new SimpleAttributeSet();
          Font defaultFont = (Font)fontObj;
          defaultFontAttrs.addAttribute( CSS.Attribute.FONT_SIZE, new FontSize( defaultFont.getSize(), true ) );
          CSS.setFontFamily( defaultFontAttrs, defaultFont.getName() );
          CSS.setFontStyle( defaultFontAttrs, defaultFont.isItalic() );
          CSS.setFontWeight( defaultFontAttrs, defaultFont.isBold() );
          newStyles.addInitialRule( "body", defaultFontAttrs, null );
        }
        // A MutableAttributeSet property is used directly as the "body" rule. If it is neither
        // type, no rule is added.
        if( fontObj instanceof MutableAttributeSet ) {
          newStyles.addInitialRule( "body", (MutableAttributeSet)fontObj, null );
        }
      }
      // clear temporary attributes
      ElementUtils.clearTemp( html );
      ElementUtils.clearTemp( body );
      // fill initial attributes
      fillAttributes( html );
      // fire event
      event.getEventFor( html, 0, removes != null ? removes : new Element[0], insert );
    } catch( BadLocationException e ) {
      if( Logger.doesLog( 1 ) ) {
        Logger.error( e );
      }
      // On a bad location the method returns without firing a structure event, but the edits
      // already added to the list stay there.
      return;
    } finally {
      allowTableEdit = false;
      if( locked ) {
        writeUnlock();
      }
    }
  }

  /**
   * The structure change and the text removal happen under the write lock. The update event is
   * fired after the lock is released.
   */
  private void removeComplete( Element toRemove ) {
    boolean locked = false;
    int start = toRemove.getStartOffset(), end = toRemove.getEndOffset();
    EventList list = new EventList();
    try {
      if( getCurrentWriter() != Thread.currentThread() ) {
        writeLock();
        locked = true;
      }
      removeCompleteImpl( toRemove, list );
      // The text is removed after the element tree change, using offsets captured before the
      // change.
      list.addEvent( getContent().remove( start, end - start ) );
    } catch( BadLocationException e ) {
      if( Logger.doesLog( 1 ) ) {
        Logger.error( e );
      }
    } finally {
      if( locked ) {
        writeUnlock();
      }
    }
    fireUpdateEvent( start, end - start, DocumentEvent.EventType.REMOVE, list );
  }

  void removeCompleteImpl( Element toRemove, EventList list ) {
    int start = toRemove.getStartOffset(), end = toRemove.getEndOffset();
    Element parent = toRemove.getParentElement();
    Element body = getDefaultRootElement().getElement( getDefaultRootElement().getElementCount() - 1 );
    // The loop climbs while the parent covers exactly the same range as the element, so a whole
    // chain of wrappers around the range is removed at once. It stops at the body, at the root, or
    // before a table part unless allowTableEdit is set.
    for_: for( ; parent.getParentElement() != null && parent != body; ) { // is
                                                                         // there
                                                                         // a
                                                                         // higher
                                                                         // parent
      if( parent.getStartOffset() == start && parent.getEndOffset() == end ) {
        if( !allowTableEdit && ElementUtils.isTablePart( parent.getParentElement() ) ) {
          break for_;
        }
        toRemove = parent;
        parent = parent.getParentElement();
      } else
        break for_;
    }
    // Only a single child is removed from the highest matching parent. An index of -1 from
    // getChildIndex is not checked here.
    int index = ElementUtils.getChildIndex( parent, toRemove );
    Element empty[] = new Element[0];
    ((AbstractDocument.BranchElement)parent).replace( index, 1, empty );
    if( list != null ) {
      list.getEventFor( parent, index, new Element[]{toRemove}, empty );
    }
  }

  /**
   * Remove a range from the structure only. we ignore invalid states here
   *
   * @param parent
   * @param start
   * @param end
   */
  private void removeRange( Element parent, int start, int end, InetHtmlDocument.EventList list ) {
    if( parent.isLeaf() ) {
      return;
    }
    // The end offset is looked up with getElementIndex(end), which may pick the child that starts
    // at end.
    int startIndex = parent.getElementIndex( start ), endIndex = parent.getElementIndex( end );
    Element startChild = parent.getElement( startIndex ), endChild = parent.getElement( endIndex );
    int startEndOffset = startChild.getEndOffset(), startStartOffset = startChild.getStartOffset(), endEndOffset = endChild.getEndOffset(), endStartOffset = endChild.getStartOffset();
    if( startChild == endChild ) {
      // If the only child exactly covers the range, it is removed whole by making the range one
      // index long.
      if( startStartOffset == start && startEndOffset == end ) {
        endIndex = startIndex + 1;
      } else {
        removeRange( startChild, start, end, list );
      }
    } else {
      // A first child that starts before the range keeps its front part; only its tail is removed
      // by recursion, and it is excluded from the whole-child removal.
      if( startStartOffset < start ) {
        removeRange( startChild, start, startEndOffset, list );
        startIndex += 1;
      }
      // A last child reaching past end keeps its tail part. Its head is trimmed only if it
      // actually starts before end; otherwise it is excluded from removal.
      if( endEndOffset > end ) {
        if( endStartOffset < end ) {
          removeRange( endChild, endStartOffset, end, list );
        }
      } else {
        endIndex += 1;
      }
    }
    int lenIndex = endIndex - startIndex;
    if( lenIndex > 0 ) {
      Element adds[] = new Element[0];
      Element removes[] = ElementUtils.getChildren( parent, startIndex, lenIndex );
      boolean doBlock = false;
      for( Element elem : removes ) {
        // Table parts are never removed whole unless allowTableEdit is set; they are emptied
        // recursively instead. When any table part is found, none of the selected children are
        // removed at this level.
        if( !allowTableEdit && ElementUtils.isTablePart( elem, true ) ) {
          removeRange( elem, elem.getStartOffset(), elem.getEndOffset(), list );
          doBlock = true;
        }
      }
      if( !doBlock ) {
        if( list != null ) {
          list.getEventFor( parent, startIndex, removes, adds );
        }
        ((AbstractDocument.BranchElement)parent).replace( startIndex, lenIndex, adds );
      }
    }
  }

  /*
   * Elements remover
   */
  /**
   * Remove selected elements in range.
   *
   * @param selector
   * @param start
   * @param end
   * @param keepStyles
   */
  public void removeElement( AttributeSet selector, int start, int end, boolean keepStyles ) {
    Element node, parent, nodeParentP;
    int endOffset, nodeIndex, startOffset;
    boolean locked = false;
    InetHtmlDocument.EventList list = new InetHtmlDocument.EventList();
    try {
      if( getCurrentWriter() != Thread.currentThread() ) {
        writeLock();
        locked = true;
      }
      int position = start;
      // position advances either to the end of the handled element or by one, so the loop always
      // moves forward.
      while( position < end ) {
        node = ElementUtils.getLeafAt( getDefaultRootElement(), position );
        // The leaf's ancestors are climbed to the nearest element that matches the selector.
        while( node != null && !StyleResolver.matchesAttributes( node, selector ) ) {
          node = node.getParentElement();
        }
        if( node == null ) {
          position++;
          continue;
        }
        endOffset = node.getEndOffset();
        // Matching leaves are kept as they are and only skipped.
        if( node.isLeaf() ) {
          position = endOffset;
        } else {
          parent = node.getParentElement();
          nodeIndex = ElementUtils.getChildIndex( parent, node );
          startOffset = node.getStartOffset();
          ((AbstractDocument.BranchElement)parent).replace( nodeIndex, 1, new Element[0] );
          createCopy( node, parent, startOffset, endOffset, nodeIndex );
          Element added[] = ElementUtils.getChildren( parent, nodeIndex, node.getElementCount() );
          Element remove[] = new Element[]{node};
          list.getEventFor( parent, nodeIndex, remove, added );
          // With keepStyles, the removed tag's remaining attributes are applied as character
          // attributes over its old range. Identity, link and name attributes are dropped first so
          // only styling carries over.
          if( keepStyles ) {
            SimpleAttributeSet set = new SimpleAttributeSet( node.getAttributes() );
            set.removeAttribute( HTML.Attribute.ALINK );
            set.removeAttribute( HTML.Attribute.ALT );
            set.removeAttribute( HTML.Attribute.CLASS );
            set.removeAttribute( HTML.Attribute.CLEAR );
            set.removeAttribute( HTML.Attribute.HREF );
            set.removeAttribute( HTML.Attribute.NAME );
            set.removeAttribute( HTML.Attribute.ID );
            set.removeAttribute( HTML.Attribute.SRC );
            set.removeAttribute( StyleConstants.NameAttribute );
            set.removeAttribute( StyleConstants.IconAttribute );
            ElementUtils.clearTemp( set );
            nodeParentP = ElementUtils.findNextHigherBlock( node );
            setCharacterAttributesSegment( startOffset, endOffset - startOffset, nodeParentP, set, false, false, list );
            parent = nodeParentP;
          }
          // After unwrapping, the edges at both old offsets are spliced so neighbours with equal
          // attributes can merge back together.
          splice( parent, startOffset, list, false );
          splice( parent, endOffset, list, false );
          position = endOffset;
        }
      }
    } finally {
      if( locked ) {
        writeUnlock();
      }
    }
    fireUpdateEvent( start, end - start, DocumentEvent.EventType.CHANGE, list );
  }

  /**
   * Merge all content can be merged together.
   *
   * @param offs
   *          : the startoffset for the merge
   * @param len
   *          : the length
   * @param allowSplice
   * @return true, if something was merged
   * @throws BadLocationException
   */
  private boolean mergeBlocks( int offs, int len, boolean allowSplice ) throws BadLocationException {
    Element parentP = ElementUtils.findSharedParagraph( offs, len, getDefaultRootElement() );
    Element parent = ElementUtils.findSharedParent( offs, len, parentP );
    // check end
    int endOffs = offs + len;
    Element leftParagraph = getParagraphElement( offs, parent, true );
    Element rightParagraph = getParagraphElement( endOffs, parent, true );
    Element leftChild = ElementUtils.getLeafAt( leftParagraph, offs );
    if( leftChild == null ) {
      return false;
    }
    // If the range lies within one paragraph's content, nothing merges. Only a lone one-character
    // leaf is removed.
    boolean isLeftChildInParent = leftParagraph == parentP;
    boolean isRightChildInParent = rightParagraph == parentP;
    if( isLeftChildInParent && isRightChildInParent && getUpperContentBoundary( offs, parentP ) >= offs + len ) {
      if( leftChild.isLeaf() && len == 1 && leftChild.getEndOffset() - leftChild.getStartOffset() == 1 ) {
        this.removeComplete( leftChild );
        return true;
      }
      return false;
    }
    // A one-character paragraph, which holds only its newline, is removed whole.
    if( len == 1 && leftParagraph.getEndOffset() - leftParagraph.getStartOffset() == 1 ) {
      this.removeComplete( leftParagraph );
      return true;
    }
    InetHtmlDocument.EventList eventList = new InetHtmlDocument.EventList();
    boolean locked = false;
    try {
      if( getCurrentWriter() != Thread.currentThread() ) {
        writeLock();
        locked = true;
      }
      // The join path runs when the delete does not start at a paragraph start and the left leaf
      // is not an HR. The right paragraph's content up to its boundary is copied, to be appended
      // to the left paragraph.
      if( (offs != leftParagraph.getStartOffset()) && (leftChild.getAttributes().getAttribute( StyleConstants.NameAttribute ) != HTML.Tag.HR) ) {
        int copyEnd = getUpperContentBoundary( endOffs, rightParagraph );
        Element copy = createCopy( rightParagraph, endOffs, copyEnd, leftParagraph );
        // An empty copy means the right paragraph has no content, so its trailing newline is
        // removed as well.
        if( copy.getElementCount() == 0 ) {
          copyEnd++;
          len++;
        }
        Element splitElement = leftParagraph.getElement( leftParagraph.getElementIndex( offs ) );
        if( !splitElement.isLeaf() && (splitElement.getEndOffset() - splitElement.getStartOffset() > 1) ) {
          int contentLength = getContent().length();
          // Splitting may insert text, so the growth in content length shifts copyEnd and len. The
          // shared parents are then looked up again.
          splitElement( splitElement, offs, null, eventList, false, true );
          int diff = getContent().length() - contentLength;
          copyEnd += diff;
          len += diff;
          parentP = ElementUtils.findSharedParagraph( offs, len, getDefaultRootElement() );
          parent = ElementUtils.findSharedParent( offs, len, parentP );
          leftParagraph = getParagraphElement( offs, parent, true );
        }
        removeRange( parentP, offs, copyEnd, eventList );
        // remove content
        eventList.addEvent( getContent().remove( offs, len ) );
        if( copy.getElementCount() > 0 ) {
          int insertIndex = leftParagraph.getElementIndex( offs );
          // When the child at offs ends exactly there, the copy goes after it rather than inside
          // it.
          if( leftParagraph.getElement( insertIndex ).getEndOffset() == offs ) {
            insertIndex++;
          }
          createCopy( copy, leftParagraph, copy.getStartOffset(), copy.getEndOffset(), insertIndex );
          Element[] adds = ElementUtils.getChildren( leftParagraph, insertIndex, copy.getElementCount() );
          eventList.getEventFor( leftParagraph, insertIndex, new Element[0], adds );
          if( allowSplice ) {
            splice( parentP, offs, eventList, false );
          }
        } else {
          // this will replace a empty content element
          eventList.addEvent( getContent().insertString( offs, "\n" ) );
        }
      } else {
        this.removeRange( parentP, offs, offs + len, eventList );
        // remove content
        eventList.addEvent( getContent().remove( offs, len ) );
      }
    } finally {
      if( locked ) {
        writeUnlock();
      }
    }
    // The structure change may reach beyond len; the event covers up to the furthest offset
    // recorded in the list.
    int structureChangeLen = eventList.getEndOffset() - offs;
    InetHtmlDocument.ExtendedDocuementEvent e = new InetHtmlDocument.ExtendedDocuementEvent( offs, len, structureChangeLen, DocumentEvent.EventType.REMOVE, this );
    eventList.fillEvent( e );
    e.end();

    fireRemoveUpdate( e );

    UndoableEditEvent undo = new UndoableEditEvent( this, e );
    fireUndoableEditUpdate( undo );
    return true;
  }

  private void cropElement( Element elementToCrop, int limitLeft, int limitRight, InetHtmlDocument.EventList docEvent ) {
    // An element already inside the limits is left untouched.
    if( elementToCrop.getStartOffset() >= limitLeft && elementToCrop.getEndOffset() <= limitRight ) {
      return;
    }
    if( !elementToCrop.isLeaf() ) {
      int removeLStart = -1;
      int removeLEnd = -1;
      int gapLeft = -1;
      int removeRStart = -1;
      int removeREnd = -1;
      int gapRight = -1;
      int n = elementToCrop.getElementCount();
      for( int i = 0; i < n; i++ ) {
        Element e = elementToCrop.getElement( i );
        if( e.getEndOffset() < limitLeft ) {
          // removeLStart is always 0 once set, so the left removal is a prefix of children.
          if( removeLStart <= 0 ) {
            removeLStart = 0;
          }
          removeLEnd = i + 1;
        }
        if( e.getStartOffset() > limitRight ) {
          // The test is <= 0, so a right run that starts at index 0 can be moved by a later match.
          if( removeRStart <= 0 ) {
            removeRStart = i;
          }
          removeREnd = i + 1;
        }
        if( e.getStartOffset() < limitLeft && e.getEndOffset() > limitLeft ) {
          gapLeft = i;
        }
        if( e.getStartOffset() < limitRight && e.getEndOffset() > limitRight ) {
          gapRight = i;
        }

      }
      // Children that straddle a limit are cropped recursively before any whole children are
      // removed, while their indices are still valid.
      if( gapLeft >= 0 ) {
        cropElement( elementToCrop.getElement( gapLeft ), limitLeft, limitRight, docEvent );
      }
      if( gapRight >= 0 && gapRight != gapLeft ) {
        cropElement( elementToCrop.getElement( gapRight ), limitLeft, limitRight, docEvent );
      }
      // The prefix is removed first. Because the right-hand indices were taken before that, they
      // refer to positions before the shift.
      if( removeLStart >= 0 ) {
        int len = removeLEnd - removeLStart;
        Element[] removes = new Element[len];
        for( int i = 0; i < len; i++ ) {
          removes[i] = elementToCrop.getElement( removeLStart + i );
        }
        ((AbstractDocument.BranchElement)elementToCrop).replace( removeLStart, len, new Element[0] );
        if( docEvent != null ) {
          docEvent.getEventFor( elementToCrop, removeLStart, removes, new Element[0] );
        }
      }
      if( removeRStart >= 0 ) {
        int len = removeREnd - removeRStart;
        Element[] removes = new Element[len];
        for( int i = 0; i < len; i++ ) {
          removes[i] = elementToCrop.getElement( removeRStart + i );
        }
        ((AbstractDocument.BranchElement)elementToCrop).replace( removeRStart, len, new Element[0] );
        if( docEvent != null ) {
          docEvent.getEventFor( elementToCrop, removeRStart, removes, new Element[0] );
        }
      }
    } else {
      Element parent = elementToCrop.getParentElement();
      AttributeSet atts = elementToCrop.getAttributes().copyAttributes();
      // A leaf is replaced by a new leaf whose range is clamped to the limits. The text itself is
      // unchanged.
      int start = elementToCrop.getStartOffset() > limitLeft ? elementToCrop.getStartOffset() : limitLeft;
      int end = elementToCrop.getEndOffset() < limitRight ? elementToCrop.getEndOffset() : limitRight;
      ContentElement content = createLeafElement( parent, atts, start, end );
      int index = ElementUtils.getChildIndex( parent, elementToCrop );
      Element remove[] = new Element[]{elementToCrop};
      Element add[] = new Element[]{content};
      ((AbstractDocument.BranchElement)parent).replace( index, 1, add );
      if( docEvent != null ) {
        docEvent.getEventFor( parent, index, remove, add );
      }
    }
  }

  private void splice( Element elem, int position, InetHtmlDocument.EventList docEvent, boolean autoBlockSplice ) {
    // No splice happens at position 0 or at or past the element end, since there is no pair of
    // neighbours there.
    if( position < 1 || position >= elem.getEndOffset() ) {
      return;
    }
    Element leftElem;
    Element rightElem;
    if( autoBlockSplice ) {
      leftElem = getParagraphElement( position - 1 );
      rightElem = getParagraphElement( position );
    } else {
      leftElem = elem.getElement( elem.getElementIndex( position - 1 ) );
      rightElem = elem.getElement( elem.getElementIndex( position ) );
    }
    // If both sides fall in the same child, the splice is pushed down into that child.
    if( leftElem == rightElem ) {
      if( leftElem != null && !leftElem.isLeaf() ) {
        splice( leftElem, position, docEvent, false );
      }
      return;
    }
    // if both values matches the attribute we allow to splice
    boolean doSplice = StyleResolver.matchesAttributes( leftElem, rightElem.getAttributes() ) && StyleResolver.matchesAttributes( rightElem, leftElem.getAttributes() );
    doSplice = doSplice && (!leftElem.isLeaf() || ElementUtils.isContent( leftElem ));
    doSplice = doSplice && (!rightElem.isLeaf() || ElementUtils.isContent( rightElem ));
    if( autoBlockSplice ) {
      DisplayValue lDisplay = StyleResolver.getAttributeValue( leftElem, AttributeFinder.DISPLAY );
      DisplayValue rDisplay = StyleResolver.getAttributeValue( rightElem, AttributeFinder.DISPLAY );
      // With autoBlockSplice, two block-display paragraphs are always joined, whatever their
      // attributes.
      if( lDisplay != null && lDisplay.isBlockElement() && rDisplay != null && rDisplay.isBlockElement() ) {
        doSplice = true;
      }
    }
    if( doSplice ) {
      if( leftElem.isLeaf() && rightElem.isLeaf() ) {
        // we have two leafs here
        Element[] remove = new Element[]{leftElem, rightElem};
        Element[] add = new Element[]{createLeafElement( elem, leftElem.getAttributes().copyAttributes(), leftElem.getStartOffset(), rightElem.getEndOffset() )};
        int index = ElementUtils.getChildIndex( elem, leftElem );
        ((AbstractDocument.BranchElement)elem).replace( index, 2, add );
        if( docEvent != null ) {
          docEvent.getEventFor( elem, index, remove, add );
        }
      } else {
        Element viewSplice = null;
        Element lastLeft = leftElem.getElement( leftElem.getElementCount() - 1 );
        int lastLeftOffs = 0;
        // An empty trailing child that holds styles only is skipped for joining, and is replaced
        // or removed with it.
        if( lastLeft != null && lastLeft.getStartOffset() == lastLeft.getEndOffset() ) {
          // it's an empty element for style only
          lastLeftOffs = 1;
        }

        if( docEvent != null ) {
          // try to join different childrens when the have the same attributes
          int index = leftElem.getElementCount() - 1 - lastLeftOffs;
          index = index >= 0 ? index : 0;
          viewSplice = spliceElements( leftElem.getElement( index ), rightElem.getElement( 0 ) );
        }
        Element remove[] = null;
        if( viewSplice != null ) {
          // the joined element replaces the last left children
          if( lastLeftOffs > 0 ) {
            // replace two elements
            remove = new Element[]{leftElem.getElement( leftElem.getElementCount() - 2 ), lastLeft};
          } else {
            // replace one element
            remove = new Element[]{leftElem.getElement( leftElem.getElementCount() - 1 )};
          }
        } else {
          if( lastLeftOffs > 0 ) {
            // remove invisible element
            remove = new Element[]{lastLeft};
          } else {
            remove = new Element[0];
          }
        }
        // get children list
        Element add[] = new Element[rightElem.getElementCount()];
        for( int i = 0; i < rightElem.getElementCount(); i++ ) {
          if( viewSplice != null && i == 0 ) {
            add[i] = viewSplice;
          } else {
            Element element = rightElem.getElement( i );
            // Right children are cloned under the left parent. A child that is not ElementClonable
            // leaves a null slot in add.
            if( element instanceof ElementClonable ) {
              add[i] = ((ElementClonable)element).clone( leftElem );
            } else {
              Logger.error( "The current document object is not a valid InetHtml document." );
            }
          }
        }
        // replace contents
        int index = leftElem.getElementCount() - remove.length;
        ((AbstractDocument.BranchElement)leftElem).replace( index, remove.length, add );
        if( docEvent != null ) {
          docEvent.getEventFor( leftElem, index, remove, add );
        }
        // remove the old right element
        this.removeCompleteImpl( rightElem, docEvent );
        this.splice( leftElem, position, docEvent, false );
      }
      int leftEndIndex = position - 1;
      try {
        // The left side's trailing "\n" at the seam is removed from the text only if it sits in a
        // content leaf, so the joined paragraphs become one line.
        if( docEvent != null && "\n".equals( getText( leftEndIndex, 1 ) ) ) {
          if( ElementUtils.isContent( ElementUtils.getLeafAt( leftElem, leftEndIndex ) ) ) {
            UndoableEdit undoEvent = getContent().remove( leftEndIndex, 1 );
            docEvent.addEvent( undoEvent );
          }
        }
      } catch( BadLocationException e ) {
        if( Logger.doesLog( 1 ) ) {
          Logger.error( e );
        }
      }
    }
  }

  /**
   * A clone interface to produce a copy with default properties.
   */
  interface ElementClonable {

    /**
     * Create a clone of this element. Generally no further actions will be done.
     * The returned element must be of the same class as the original element.
     *
     * @param parent the parent element of the cloned element
     * @return the clone
     */
    Element clone( Element parent );

  }

  /**
   * Merges two neighbouring elements with equal attributes into one new element and returns it, or
   * returns null when they cannot be merged. Neither input is modified. Children of branch
   * elements are cloned, so every child must implement ElementClonable or a ClassCastException is
   * thrown.
   */
  private Element spliceElements( Element leftElem, Element rightElem ) {

    // - identical elements do not have to be spliced
    // - elements is null can not be spliced
    if( leftElem == rightElem || leftElem == null || rightElem == null ) {
      return null;
    }

    // - elements with different attributes can not be spliced
    // - leafs with no content can not be spliced
    if( !leftElem.getAttributes().isEqual( rightElem.getAttributes() ) || ( leftElem.isLeaf()
        && !ElementUtils.isContent( leftElem ) ) || ( rightElem.isLeaf()
            && !ElementUtils.isContent( rightElem ) ) ) {
      return null;
    }

    // - leafs can be spliced
    if( leftElem.isLeaf() && rightElem.isLeaf() ) {
      // The merged leaf covers the range from the left start to the right end. This assumes the
      // two leaves are adjacent in the content.
      return createLeafElement( leftElem.getParentElement(), leftElem.getAttributes().copyAttributes(),
          leftElem.getStartOffset(), rightElem.getEndOffset() );
    } else {
      // - nodes can be spliced

      Element[] add = new Element[leftElem.getElementCount() + rightElem.getElementCount()];
      BoxElement newElement = createBranchElement( leftElem.getParentElement(),
          leftElem.getAttributes().copyAttributes() );
      for( int i = 0; i < leftElem.getElementCount(); i++ ) {
        add[i] = ( (ElementClonable)leftElem.getElement( i ) ).clone( newElement );
      }
      int offset = leftElem.getElementCount();
      for( int i = 0; i < rightElem.getElementCount(); i++ ) {
        add[i + offset] = ( (ElementClonable)rightElem.getElement( i ) ).clone( newElement );
      }
      newElement.replace( 0, 0, add );
      return newElement;
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void replace( int offset, int length, String text, AttributeSet attrs ) throws BadLocationException {

    if( Logger.doesLog( 4 ) ) {
      Logger.debug( "InetHtmlDocument:replace(" + offset + ", " + length + ", '" + text + "', "
          + ( attrs != null ? attrs.getAttribute( StyleConstants.NameAttribute ) : "no attributes" ) + ")" );
    }

    // Unless allowTableEdit is set, an edit whose range crosses a table boundary is rejected with
    // error feedback and leaves the document unchanged.
    if( !allowTableEdit && ElementUtils.crossesTable( offset, offset + length, getDefaultRootElement() ) ) {
      UIManager.getLookAndFeel().provideErrorFeedback( null );
      return;
    }

    super.replace( offset, length, text, attrs );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected AbstractElement createDefaultRoot() {

    // the element hierarchy is html -- body -- content
    try {
      writeLock();

      MutableAttributeSet a = new SimpleAttributeSet();

      // make sure the content holds only a single newline
      try {
        // The content is reset to a single newline so that it matches the one content leaf at
        // offset 0 to 1 created below.
        AbstractDocument.Content content = getContent();
        int len = getModelLength();
        if( len > 0 ) {
          content.remove( 0, len );
          len = getModelLength();
        }
        if( len <= 0 ) {
          content.insertString( 0, "\n" );
        }
      } catch( BadLocationException e ) {
        if( Logger.doesLog( 1 ) ) {
          Logger.error( e );
        }
      }

      // -- html --
      a.addAttribute( StyleConstants.NameAttribute, HTML.Tag.HTML );
      BoxElement html = createBranchElement( null, a.copyAttributes() );

      // -- body --
      a.removeAttributes( a );
      a.addAttribute( StyleConstants.NameAttribute, HTML.Tag.BODY );
      BoxElement body = createBranchElement( html, a.copyAttributes() );

      // -- content --
      a.removeAttributes( a );
      a.addAttribute( StyleConstants.NameAttribute, HTML.Tag.CONTENT );
      // This leaf covers exactly the single newline left in the content by the step above.
      ContentElement brk = createLeafElement( body, a, 0, 1 );

      Element[] buff = new Element[1];
      buff[0] = brk;
      body.replace( 0, 0, buff );

      buff[0] = body;
      html.replace( 0, 0, buff );

      // Attributes can only be resolved once a style resolver exists. During construction it is
      // still null, so resolution is skipped.
      if( styleResolver != null ) {
        fillAttributes( html );
      }
      return html;
    } finally {
      writeUnlock();
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setBase( URL base ) {
    base = URLUtils.safeEncode( base );
    putProperty( Document.StreamDescriptionProperty, base );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public URL getBase() {
    Object desc = getProperty( Document.StreamDescriptionProperty );
    if( desc instanceof URL ) {
      return (URL)desc;
    }
    return null;
  }

  /**
   * Takes the write lock only when the current thread does not already hold it, so this works both
   * inside and outside a locked section without locking twice.
   */
  protected void fillAttributes( Element root ) {

    boolean locked = false;
    try {
      if( getCurrentWriter() != Thread.currentThread() ) {
        writeLock();
        locked = true;
      }
      styleResolver.fillAttributesNonLocked( root, null );
    } finally {
      if( locked ) {
        writeUnlock();
      }
    }
  }

  /**
   * Resolves attributes lazily, and only when the current thread holds the write lock and the
   * element is not yet marked with FLAG_INIT. In every other case the call does nothing.
   */
  public void checkInit( Element elem ) {

    if( getCurrentWriter() == null || getCurrentWriter() != Thread.currentThread()
        || elem.getAttributes().isDefined( FLAG_INIT ) ) {
      return;
    }
    fillAttributes( elem );
  }

  /**
   * Adds the attribute to the given set under the write lock if the set is mutable and no argument is null.
   *
   * @param attrs the attribute set
   * @param name the attribute name
   * @param value the attribute value
   */
  public void addAttribute( AttributeSet attrs, Object name, Object value ) {
    try {
      writeLock();
      // A null argument or an immutable set is silently ignored, but the write lock is still taken
      // and released.
      if( value != null && attrs != null && name != null && attrs instanceof MutableAttributeSet ) {
        ( (MutableAttributeSet)attrs ).addAttribute( name, value );
      }
    } finally {
      writeUnlock();
    }
  }

  /**
   * Specifies the document type
   *
   * @param docType document type, passed to {@link #setDocVariant(int)}
   */
  @Deprecated
  public void setDocType( int docType ) {
    setDocVariant( docType );
  }

  /**
   * @param docVersion a float specifying the version of this document. For example , 5.2.
   */
  @Deprecated
  public void setDocVersion( float docVersion ) {
    getDocType().setVersion( docVersion );
  }

  /**
   * @param docVariant int
   */
  @Deprecated
  public void setDocVariant( int docVariant ) {
    DocType dt = getDocType();
    // Values 0 to 2 set the type, and values 3 to 5 set the variant. Any other value is ignored.
    switch( docVariant ) {
      case 0:
        dt.setType( DocType.Type.quirks );
        break;
      case 1:
        dt.setType( DocType.Type.HTML );
        break;
      case 2:
        dt.setType( DocType.Type.XHTML );
        break;
      case 3:
        dt.setVariant( DocType.Variant.Strict );
        break;
      case 4:
        dt.setVariant( DocType.Variant.Transitional );
        break;
      case 5:
        dt.setVariant( DocType.Variant.Frameset );
        break;
      default:
        break;
    }
  }

  /**
   * Return the HTML version corresponding to given DocType.
   *
   * @return HTML version
   */
  @Deprecated
  public float getHtmlVersion() {
    switch( docType.getType() ) {
      case HTML:
        return docType.getVersion();
      case XHTML:
        // XHTML versions below 2 are shifted by 3 to give the matching HTML version, for example
        // 1.0 becomes 4.0.
        if( docType.getVersion() < 2 ) {
          return docType.getVersion() + 3;
        }
        return docType.getVersion();
      default:
        return 3.2f;
    }
  }

  /**
   * Gets document type for document
   *
   * @return the document type
   */
  public DocType getDocType() {
    return docType;
  }

  class BoxElement extends BranchElement implements ElementClonable {

    /**
     * Creates a new AbstractElement.
     *
     * @param parent the parent element
     * @param a the attributes for the element
     */
    public BoxElement( Element parent, AttributeSet a ) {
      super( parent, a );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
      Object obj = getAttribute( NameAttribute );
      if( obj != null ) {
        return obj.toString();
      }
      return super.getName();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Element clone( Element parent ) {

      // take the whole part of the tree structure
      BoxElement elem = createBranchElement( parent, getAttributes().copyAttributes() );

      // replace the children
      Element[] children = ElementUtils.getChildren( this, 0, getElementCount() );
      for( int i = 0; i < children.length; i++ ) {
        children[i] = ( (ElementClonable)children[i] ).clone( elem );
      }
      elem.replace( 0, 0, children );

      return elem;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getStartOffset() {
      // The start offset is taken from the first child that is a leaf or has children. Empty
      // branch children are skipped because they carry no valid offset.
      int count = getElementCount();
      for( int i = 0; i < count; i++ ) {
        try {
          Element child = getElement( i );
          if( child.getElementCount() > 0 || child.isLeaf() ) {
            return getElement( i ).getStartOffset();
          }
        } catch( Exception ex ) {
          Logger.error( ex );
        }
      }
      return super.getStartOffset();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getEndOffset() {
      int count = getElementCount();
      // Searching from the last child, a child whose end offset throws NullPointerException is
      // skipped and the previous child is tried.
      for( int i = count - 1; i >= 0; i-- ) {
        try {
          return getElement( i ).getEndOffset();
        } catch( NullPointerException ex ) {
          Logger.debug( "Element " + getElement( i ).getName() + " has no leafs" );
        }
      }
      return super.getEndOffset();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
      String idString = "";
      Object id = getAttributes().isDefined( HTML.Attribute.ID ) ? getAttribute( HTML.Attribute.ID ) : null;
      if( id != null ) {
        idString = " '" + id.toString() + "'";
      }
      if( getElementCount() == 0 ) {
        return "BoxElement(" + getName() + idString + ", empty)\n";
      }
      try {
        int startOffset = getStartOffset();
        int endOffset = getEndOffset();
        try {
          String text = getText( startOffset, endOffset - startOffset );
          return "BoxElement(" + getName() + idString + " " + startOffset + ":" + endOffset + "):"
              + ( text.length() > 100 ? text.substring( 0, 100 ) + "..." : text ) + "\n";
        } catch( BadLocationException e ) {
          return "BoxElement(" + getName() + idString + " " + startOffset + ":" + endOffset + ")\n";
        }
      } catch( NullPointerException e ) {
        // Empty branch children can make the offset lookup throw NullPointerException, so a
        // fallback description is returned instead.
        return "BoxElement(" + getName() + idString + ", " + getElementCount() + " children, unfinished )\n";
      }
    }

  }

  class ContentElement extends LeafElement implements ElementClonable {

    /**
     * Creates a new AbstractElement.
     *
     * @param parent the parent element
     * @param a the attributes for the element
     * @param offs0 the start offset >= 0
     * @param offs1 the end offset >= offs0
     */
    public ContentElement( Element parent, AttributeSet a, int offs0, int offs1 ) {
      super( parent, a, offs0, offs1 );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
      Object obj = getAttribute( NameAttribute );
      if( obj != null ) {
        return obj.toString();
      }
      return super.getName();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Element clone( Element parent ) {
      return createLeafElement( parent, getAttributes().copyAttributes(), getStartOffset(), getEndOffset() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
      int startOffset = getStartOffset();
      int endOffset = getEndOffset();
      String type = "ContentElement";
      if( getAttribute( NameAttribute ) != HTML.Tag.CONTENT ) {
        type = getName();
      } else {
        if( getAttribute( "CR" ) != null ) {
          type = "CR Marker";
        }
      }
      try {
        String text = getText( startOffset, endOffset - startOffset );
        return type + "(" + startOffset + ":" + endOffset + "):"
            + ( text.length() > 100 ? text.substring( 0, 100 ) + "..." : text ) + "\n";
      } catch( BadLocationException e ) {
        return type + "(" + startOffset + ":" + endOffset + ")\n";
      }
    }
  }

  /**
   * A branch element that acts as its own attribute set. Its attributes are fixed neutral box
   * styles: zero padding and margins, auto sizes, no border and no background image. FLAG_INIT is
   * already set, so the style resolver never fills it.
   */
  public class ImpliedElement extends BranchElement implements ElementClonable, AttributeSet {

    private ArrayList<Element> children;

    private MutableAttributeSet attributes;

    private Element parent;

    public ImpliedElement( Element parent ) {
      // The superclass gets null attributes. All attribute access goes through the local
      // attributes set, and all child access through the local children list.
      super( parent, null );

      children = new ArrayList<Element>();
      attributes = new SimpleAttributeSet();

      LengthUnit length0 = new LengthUnit( "0px" );
      attributes.addAttribute( TemporaryStyle.Attribute.PADDING_BOTTOM, length0 );
      attributes.addAttribute( TemporaryStyle.Attribute.PADDING_TOP, length0 );
      attributes.addAttribute( TemporaryStyle.Attribute.PADDING_LEFT, length0 );
      attributes.addAttribute( TemporaryStyle.Attribute.PADDING_RIGHT, length0 );
      attributes.addAttribute( TemporaryStyle.Attribute.MARGIN_BOTTOM, length0 );
      attributes.addAttribute( TemporaryStyle.Attribute.MARGIN_TOP, length0 );
      attributes.addAttribute( TemporaryStyle.Attribute.MARGIN_LEFT, length0 );
      attributes.addAttribute( TemporaryStyle.Attribute.MARGIN_RIGHT, length0 );
      LengthUnit lengthAuto = new LengthUnit( "auto" );
      attributes.addAttribute( TemporaryStyle.Attribute.WIDTH, lengthAuto );
      attributes.addAttribute( TemporaryStyle.Attribute.HEIGHT, lengthAuto );
      attributes.addAttribute( TemporaryStyle.Attribute.MIN_WIDTH, lengthAuto );
      attributes.addAttribute( TemporaryStyle.Attribute.MIN_HEIGHT, lengthAuto );
      attributes.addAttribute( TemporaryStyle.Attribute.MAX_WIDTH, lengthAuto );
      attributes.addAttribute( TemporaryStyle.Attribute.MAX_HEIGHT, lengthAuto );
      BorderStyleValue none = new BorderStyleValue( "none", 0 );
      attributes.addAttribute( TemporaryStyle.Attribute.BORDER_LEFT_STYLE, none );
      attributes.addAttribute( TemporaryStyle.Attribute.BORDER_RIGHT_STYLE, none );
      attributes.addAttribute( TemporaryStyle.Attribute.BORDER_BOTTOM_STYLE, none );
      attributes.addAttribute( TemporaryStyle.Attribute.BORDER_TOP_STYLE, none );
      attributes.addAttribute( TemporaryStyle.Attribute.POSITION, new Position() );
      attributes.addAttribute( TemporaryStyle.Attribute.FLOAT, new FloatValue() );
      attributes.addAttribute( TemporaryStyle.Attribute.DISPLAY, new DisplayValue( DisplayValue.BLOCK ) );
      attributes.addAttribute( StyleConstants.NameAttribute, HTML.Tag.IMPLIED );
      AttributeValue.addCssAtrributes( attributes, CSS.Attribute.BACKGROUND_IMAGE, "none", false );
      attributes.addAttribute( TemporaryStyle.Attribute.BACKGROUND_IMAGE,
          attributes.getAttribute( CSS.Attribute.BACKGROUND_IMAGE ) );
      attributes.addAttribute( TemporaryStyle.Attribute.TRANSFORM, new TransformValue() );
      attributes.addAttribute( FLAG_INIT, true );

      this.parent = parent;
    }

    public AttributeSet getAttributes() {
      return this;
    }

    public boolean isDefined( Object attrName ) {
      return attributes.isDefined( attrName );
    }

    public Object getAttribute( Object attrName ) {
      return attributes.getAttribute( attrName );
    }

    public int getAttributeCount() {
      return attributes.getAttributeCount();
    }

    public Enumeration<?> getAttributeNames() {
      return attributes.getAttributeNames();
    }

    public boolean isEqual( AttributeSet attr ) {
      return attributes.isEqual( attr );
    }

    public boolean containsAttribute( Object name, Object value ) {
      return attributes.containsAttribute( name, value );
    }

    public AttributeSet copyAttributes() {
      return attributes.copyAttributes();
    }

    public Document getDocument() {
      return InetHtmlDocument.this;
    }

    /**
     * An index out of range returns null instead of throwing. getParagraphElement relies on this
     * when getElementIndex returns -1.
     */
    public Element getElement( int index ) {
      if( index >= 0 && index < children.size() ) {
        return children.get( index );
      } else {
        return null;
      }
    }

    public int getElementCount() {
      return children.size();
    }

    public int getElementIndex( int offset ) {
      for( int i = 0; i < children.size(); i++ ) {
        if( children.get( i ).getStartOffset() <= offset && children.get( i ).getEndOffset() > offset ) {
          return i;
        }
      }
      return -1;
    }

    /**
     * Returns -1 when there are no children, and getStartOffset does the same.
     */
    public int getEndOffset() {
      if( children.size() > 0 ) {
        return children.get( children.size() - 1 ).getEndOffset();
      } else {
        return -1;
      }
    }

    public String getName() {
      Object name = attributes.getAttribute( NameAttribute );
      if( name != null ) {
        return name.toString();
      } else {
        return "IMPLIED";
      }
    }

    public Element getParentElement() {
      return parent;
    }

    public int getStartOffset() {
      if( children.size() > 0 ) {
        return children.get( 0 ).getStartOffset();
      } else {
        return -1;
      }
    }

    public boolean isLeaf() {
      return false;
    }

    /**
     * Turns this implied element into a real block of the configured default tag. The existing
     * children are passed over as they are, not cloned.
     */
    public Element clone( Element parent ) {
      try {
        writeLock();

        SimpleAttributeSet atts = new SimpleAttributeSet();
        atts.addAttribute( StyleConstants.NameAttribute, configuration.getDefaultBlock() );
        BoxElement clone = createBranchElement( parent, atts );
        clone.replace( 0, 0, children.toArray( new Element[children.size()] ) );
        fillAttributes( clone );
        return clone;
      } finally {
        writeUnlock();
      }
    }

    /**
     * A start beyond the end of the list appends. A length reaching past the end is clipped to the
     * remaining children.
     */
    public void replace( int start, int len, Element[] newElements ) {
      if( start < children.size() ) {
        if( len > 0 ) {
          if( start + len > children.size() ) {
            len = children.size() - start;
          }
          for( int i = 0; i < len; i++ ) {
            children.remove( start );
          }
        }
        if( newElements != null ) {
          for( int i = 0; i < newElements.length; i++ ) {
            children.add( start + i, newElements[i] );
          }
        }
      } else if( newElements != null ) {
        for( Element e : newElements ) {
          children.add( e );
        }
      }
    }

  }

  public Element getParagraphElement( int pos, Element root, boolean deepSearch ) {

    Element e = root;

    // an element without children is returned as is
    if( e.getElementCount() == 0 ) {
      return e;
    }
    Element last = null;
    e = root;
    // Descends by position. getElementIndex may return -1, which leaves e null. In that case the
    // last branch visited is used instead.
    while( e != null && !e.isLeaf() ) {
      int index = e.getElementIndex( pos );
      last = e;
      e = e.getElement( index );
      // without deep search the first block element is returned
      if( !deepSearch && e != null ) {
        DisplayValue disp = StyleResolver.getAttributeValue( e, AttributeFinder.DISPLAY );
        if( disp != null && disp.isBlockElement() ) {
          return e;
        }
      }
    }
    if( e == null ) {
      if( last == null ) {
        // a body without element must have the body as p
        return root;
      }
      e = last;
    }
    // walk up to the nearest block or implied element
    DisplayValue disp = StyleResolver.getAttributeValue( e, AttributeFinder.DISPLAY );
    // Walks upward until it reaches a block element, the root, or an implied element.
    while( disp != null && !disp.isBlockElement() && e.getParentElement() != null
        && e.getAttributes().getAttribute( StyleConstants.NameAttribute ) != HTML.Tag.IMPLIED ) {
      e = e.getParentElement();
      disp = StyleResolver.getAttributeValue( e, AttributeFinder.DISPLAY );
    }
    return e;
  }

  public Element getNextParagraphElement( int pos, Element root ) {

    Element e = root;

    // an element without children is returned as is
    if( e.getElementCount() == 0 ) {
      return e;
    }
    e = root;
    DisplayValue disp = StyleResolver.getAttributeValue( e, AttributeFinder.DISPLAY );
    // Descends only while the element is inline. It stops at the root level or at an implied
    // element. If e becomes null inside the loop, the next display lookup is made with null.
    while( e != null && disp.getDisplay() == DisplayValue.INLINE && e.getParentElement() != null
        && e.getAttributes().getAttribute( StyleConstants.NameAttribute ) != HTML.Tag.IMPLIED ) {
      int index = e.getElementIndex( pos );
      e = e.getElement( index );
      disp = StyleResolver.getAttributeValue( e, AttributeFinder.DISPLAY );
    }
    return e;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Element getParagraphElement( int pos ) {

    // Without a style resolver no display values exist, so no paragraph can be found and null is
    // returned.
    if( styleResolver == null ) {
      return null;
    }

    try {
      readLock();

      return getParagraphElement( pos, getDefaultRootElement(), true );

    } finally {
      readUnlock();
    }

  }

  /**
   * Gets the start offset of the block (surrounding paragraph) in content for the given position.
   *
   * @param pos the position to convert >= 0
   * @return the start offset of the block
   */
  public int getBlockStart( int pos ) {

    return getLowerContentBoundary( pos, getParagraphElement( pos, getDefaultRootElement(), true ) );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setCharacterAttributes( int offset, int length, AttributeSet s, boolean replace ) {
    setCharacterAttributes( offset, length, s, replace, false );
  }

  /**
   * Sets the character attributes for the given range paragraph by paragraph and fires one change event.
   *
   * @param offset the start offset
   * @param length the length of the range
   * @param s the attributes
   * @param replace true to replace the existing attributes
   * @param forceStacking passed on to each segment
   */
  public void setCharacterAttributes( int offset, int length, AttributeSet s, boolean replace, boolean forceStacking ) {

    EventList list = new EventList();

    Element paragraph = getParagraphElement( offset );
    int position = offset;
    int endOffset = offset + length;
    Element pEnd = getParagraphElement( endOffset );
    // When the range ends on the last character of a paragraph, that character is its trailing
    // newline. The range is widened by one so the newline takes the new attributes as well.
    if( endOffset == pEnd.getEndOffset() - 1 ) {
      length++;
      endOffset++;
    }
    int upperBound = 0;

    try {
      writeLock();

      while( position < endOffset ) {

        Element currentP = getParagraphElement( position );
        upperBound = getUpperContentBoundary( position, currentP );

        // An upper boundary at or before the position means the element here holds no content.
        // Stepping one character forward keeps the loop from spinning on the same position.
        if( upperBound <= position ) {
          // empty ContentElement
          position++;
          continue;
        }

        if( currentP.isLeaf() ) {
          // nothing to do here, the structure seams to be fine
          position = upperBound;
          continue;
        }

        // Each segment is clipped to the end of the current paragraph and to the end of the
        // requested range, so no call reaches past either boundary.
        setCharacterAttributesSegment( position, ( upperBound < endOffset ? upperBound : endOffset ) - position, currentP, s,
            replace, forceStacking, list );

        position = upperBound;
      }
      // update the elements at the selection boundary
      splice( paragraph, offset, list, false );
      splice( getParagraphElement( endOffset ), endOffset, list, false );

    } finally {
      writeUnlock();
    }

    // The event is fired after the write lock is released.
    fireUpdateEvent( offset, length, DocumentEvent.EventType.CHANGE, list );
  }

  public int findNextBlank( int startOffset, boolean directionForward ) {

    // Only a window of at most 3000 characters on the searched side of startOffset is read,
    // clamped to the document bounds. If no blank lies inside the window, the window edge is
    // returned instead of the true next blank.
    int lowerbound = Math.max( 0, startOffset - ( directionForward ? 0 : 3000 ) );
    int upperbound = Math.min( getLength(), startOffset + ( directionForward ? 3000 : 0 ) );
    Segment s = new Segment();

    try {
      getContent().getChars( lowerbound, upperbound - lowerbound, s );
    } catch( BadLocationException e ) {
      return startOffset;
    }

    // Maps a segment index back to a document offset. Segment indices start at getBeginIndex(),
    // not at zero, so that index is subtracted and lowerbound is added.
    int offset = lowerbound - s.getBeginIndex();

    char c;

    if( directionForward ) {
      c = s.first();

      while( s.getIndex() < s.getEndIndex() ) {
        if( c == ' ' || c == '\u00A0' || c == '\n' ) {
          return s.getIndex() + offset;
        }
        c = s.next();
      }
      return s.getEndIndex() + offset;
    } else {
      c = s.last();

      // The loop stops before testing the character at getBeginIndex(), so a blank in the first
      // character of the window is never matched backwards.
      while( s.getIndex() > s.getBeginIndex() ) {
        if( c == ' ' || c == '\u00A0' || c == '\n' ) {
          // The + 1 makes the backward search return the position just after the blank, which is
          // the start of the word. The forward search returns the blank itself.
          return s.getIndex() + offset + 1;
        }
        c = s.previous();
      }
      return s.getBeginIndex() + offset;
    }
  }

    private void setCharacterAttributesSegment( int offset, int length, Element p, AttributeSet s, boolean replace,
                                                boolean forceStacking, EventList list )
    {

        int startPos = offset;
        Element currentInline = null;
        int offsetEnd = offset + length;
        boolean isLink = s.containsAttribute( StyleConstants.NameAttribute, HTML.Tag.A );
        while( startPos < offsetEnd )
        {
            currentInline = ElementUtils.getLeafAt( p, startPos );

            // A null leaf can occur at positions the paragraph does not cover; skipping one
            // position at a time keeps the loop moving toward offsetEnd.
            if( currentInline == null )
            {
                startPos++;
                continue;
            }

            int endOffset = currentInline.getEndOffset();

            if( StyleResolver.matchesAttributes( currentInline, s ) )
            {
                // An element with zero length (start equals end) would leave startPos unchanged,
                // so it steps one past to guarantee progress.
                startPos = endOffset == startPos ? endOffset + 1 : endOffset;
                continue;
            }

            // When the leaf sits inside a nested inline box and inline box stacking is not
            // allowed, the enclosing box itself is split at the range borders so the whole box can
            // later be replaced instead of nesting a new span inside it.
            if( currentInline.getParentElement() != p && !configuration.isInlineBoxCompatible() && !forceStacking )
            {

                Element parent = currentInline.getParentElement();
                try
                {
                    if( startPos > parent.getStartOffset() )
                    {
                        // Splitting invalidates currentInline and parent, so both are looked up
                        // again from the paragraph at startPos.
                        splitElement( parent, startPos, null, list, false, true );
                        Element leafAt = ElementUtils.getLeafAt( p, startPos );
                        parent = leafAt.getParentElement();
                    }

                    if( parent.getEndOffset() > offsetEnd )
                    {
                        splitElement( parent, offsetEnd, null, list, false, true );
                    }
                }
                catch( BadLocationException e )
                {
                    if( Logger.doesLog( 4 ) )
                    {
                        Logger.debug( e.getMessage() );
                    }
                }
                // Re-fetch the leaf because the splits above replaced the elements that held
                // startPos.
                currentInline = ElementUtils.getLeafAt( p, startPos );

            }
            else
            {
                // Otherwise only the leaf is split, first at the start of the range and then at
                // its end, so the new span covers exactly offset..offsetEnd within this leaf.
                if( startPos > currentInline.getStartOffset() )
                {
                    splitContentElement( currentInline, startPos, list );
                    currentInline = ElementUtils.getLeafAt( p, startPos );
                }
                if( endOffset > offsetEnd )
                {
                    splitContentElement( currentInline, offsetEnd, list );
                    // After the second split the left part still starts at startPos; its end
                    // offset now equals offsetEnd and bounds the copy below.
                    currentInline = ElementUtils.getLeafAt( p, startPos );
                    endOffset = currentInline.getEndOffset();
                }
            }
            Element parent = currentInline.getParentElement();

            if( parent != p )
            {

                // The enclosing box lies fully inside the range, so it is rebuilt with the merged
                // attributes rather than wrapped in another span.
                if( parent.getStartOffset() >= offset && parent.getEndOffset() <= offsetEnd )
                {
                    // create a clone of the element that has to be removed
                    MutableAttributeSet attr = new SimpleAttributeSet( parent.getAttributes() );
                    ElementUtils.clearTemp( attr );
                    if( replace )
                    {
                        // Removing a set from itself empties it, so with replace only the new
                        // attributes remain.
                        attr.removeAttributes( attr );
                    }
                    attr.addAttributes( s );
                    Element newParent = createCopy( parent,
                                                    createBranchElement( parent.getParentElement(), attr ),
                                                    0, getModelLength() );
                    fillAttributes( newParent ); // first invokation, so we can immediately access the attributes
                    // The rebuilt box is only kept if it still carries styles that matter;
                    // otherwise its children are lifted into the grandparent and the box
                    // disappears.
                    if( StyleResolver.hasRelevantInlineStyles( newParent ) )
                    {
                        replaceElements( new Element[]{ parent }, new Element[]{ newParent }, list );
                    }
                    else
                    {
                        Element[] newChildren = new Element[parent.getElementCount()];
                        for( int i = 0; i < parent.getElementCount(); i++ )
                        {
                            Element child = parent.getElement( i );
                            if( child.isLeaf() )
                            {
                                newChildren[i] = createLeafElement( parent.getParentElement(),
                                                                    child.getAttributes().copyAttributes(),
                                                                    child.getStartOffset(), child.getEndOffset() );
                            }
                            else
                            {
                                newChildren[i] = createCopy( child,
                                                             createBranchElement( parent.getParentElement(),
                                                                                  child.getAttributes().copyAttributes() ),
                                                             0, getModelLength() );
                            }
                        }
                        replaceElements( new Element[]{ parent }, newChildren, list );
                    }

                    // Splice joins neighbouring elements around startPos that may now carry equal
                    // attributes.
                    splice( p, startPos, list, false );
                    // The rescan finds the first child that still differs from the requested
                    // attributes, so the loop resumes there; at least one position of progress is
                    // forced to avoid looping on the same offset.
                    int checkPos = scanForAttributes( parent, s, true );
                    startPos = checkPos >= 0 ? Math.max( checkPos, startPos + 1 ) : newParent.getEndOffset();

                    continue;
                }

                // The enclosing box only partly overlaps the range, so a new span is created
                // inside it that wraps just the current leaf.
                MutableAttributeSet attr = new SimpleAttributeSet();
                attr.addAttribute( StyleConstants.NameAttribute, HTML.Tag.SPAN );
                if( replace )
                {
                    attr.removeAttributes( attr );
                }
                attr.addAttributes( s );
                BoxElement newParent = createBranchElement( parent, attr );

                Element[] contentElem = { currentInline };
                // createCopy fills the new span with copies of the parent's content between the
                // leaf start and endOffset.
                createCopy( parent, newParent, currentInline.getStartOffset(), endOffset );
                fillAttributes( newParent );
                // If the span adds no relevant style, the tree is left unchanged and the span is
                // discarded.
                if( StyleResolver.hasRelevantInlineStyles( newParent ) )
                {
                    replaceElements( contentElem, new Element[]{ newParent }, list );
                }
                splice( p, startPos, list, false );
                startPos = newParent.getEndOffset();

            }
            else
            {
                // The leaf is a direct child of the paragraph, so a span is put around a copy of
                // it.
                MutableAttributeSet attr = new SimpleAttributeSet();
                if( replace )
                {
                    attr.removeAttributes( attr );
                }
                attr.addAttribute( StyleConstants.NameAttribute, HTML.Tag.SPAN );
                attr.addAttributes( s );

                // A link must not cover the end marker of a paragraph; that wrapper stays a plain
                // span with all link-specific attributes removed.
                if( isLink && ElementUtils.isEndMarker( currentInline ) )
                {
                    attr.addAttribute( StyleConstants.NameAttribute, HTML.Tag.SPAN );
                    attr.removeAttribute( HTML.Attribute.HREF );
                    attr.removeAttribute( HTML.Attribute.NAME );
                    attr.removeAttribute( HTML.Attribute.TITLE );
                    attr.removeAttribute( HTML.Attribute.ALT );
                    attr.removeAttribute( HTML.Attribute.CLASS );
                }

                BoxElement newParent = createBranchElement( p, attr );
                Element newContent = createLeafElement( newParent,
                                                        currentInline.getAttributes().copyAttributes(),
                                                        currentInline.getStartOffset(), endOffset );
                Element[] contentElem = { currentInline };
                newParent.replace( 0, 0, new Element[]{ newContent } );
                // Temporary resolved values are cleared before filling so fillAttributes computes
                // them fresh for the new span.
                ElementUtils.clearTemp( newParent );
                fillAttributes( newParent ); // first invokation, so we can immediately access the attributes
                if( StyleResolver.hasRelevantInlineStyles( newParent ) )
                {
                    replaceElements( contentElem, new Element[]{ newParent }, list );
                }
                splice( p, startPos, list, false );
                startPos = newParent.getEndOffset();
            }
        }
    }

    /**
     * Recursively scans the child elements for different attributes. When one of the attributes is
     * different, the start offset (in this branch) is returned.
     *
     * @param parent the parent element
     * @param set the attributes to check
     * @param isRoot is the paret the root element
     * @return the offset where the attributes are different startin from parent, or -1
     */
    private int scanForAttributes( Element parent, AttributeSet set, boolean isRoot )
    {
        for( int i = 0; i < parent.getElementCount(); i++ )
        {
            Element child = parent.getElement( i );

            // Leaves carry no box attributes of their own and are only searched through their
            // children, which they have none of, so they just recurse.
            if( !( child instanceof AbstractDocument.LeafElement ) )
            {
                Enumeration<?> attNames = set.getAttributeNames();
                while( attNames.hasMoreElements() )
                {
                    Object name = attNames.nextElement();
                    Object value = set.getAttribute( name ), current = null;
                    if( name instanceof HTML.Attribute )
                    {
                        AttributeFinder<? extends AttributeValue> finder = GenericFinder.getFinder( (HTML.Attribute)name );
                        if( !finder.isInherited() && !isRoot )
                        {
                            continue;
                        }
                        current = StyleResolver.getAttributeValue( child, finder );
                    }
                    else if( name instanceof CSS.Attribute )
                    {
                        AttributeFinder<? extends AttributeValue> finder = GenericFinder.getFinder( (CSS.Attribute)name );
                        if( !finder.isInherited() && !isRoot )
                        {
                            continue;
                        }
                        current = StyleResolver.getAttributeValue( child, finder );
                    }
                    else if( isRoot )
                    {
                        continue;
                    }
                    else
                    {
                        value = set.getAttribute( name );
                    }

                    // Null-safe comparison: a difference on either side, including one value
                    // missing, ends the scan at this child's start.
                    if( value != null ? !value.equals( current ) : current != null )
                    {
                        return child.getStartOffset();
                    }

                }
            }

            // Depth-first, so the earliest differing offset in document order is returned.
            int limit = scanForAttributes( child, set, false );
            if( limit >= 0 )
            {
                return limit;
            }
        }
        return -1;
    }

    /**
     * Replaces a run of consecutive siblings that starts with old[0]; all entries of old must
     * share one parent, and an empty or null array changes nothing.
     */
    private void replaceElements( Element[] old, Element[] newElems, EventList list )
    {
        if( old == null || old.length == 0 )
        {
            return;
        }
        AbstractDocument.BranchElement parent = (AbstractDocument.BranchElement)old[0].getParentElement();
        int index = ElementUtils.getChildIndex( parent, old[0] );
        parent.replace( index, old.length, newElems );
        list.getEventFor( parent, index, old, newElems );
    }

    void splitContentElement( Element content, int pos, EventList list )
    {

        // Splitting at either border would create an empty leaf, and branches are not split here,
        // so these cases leave the element as it is.
        if( pos == content.getStartOffset() || pos == content.getEndOffset()
            || !( content instanceof AbstractDocument.LeafElement ) )
        {
            return;
        }

        AbstractDocument.BranchElement parent = (AbstractDocument.BranchElement)content.getParentElement();
        AttributeSet attr = content.getAttributes();
        ContentElement left = createLeafElement( parent, attr.copyAttributes(),
                                                 content.getStartOffset(), pos );
        ContentElement right = createLeafElement( parent, attr.copyAttributes(),
                                                  pos, content.getEndOffset() );
        Element[] removes = new Element[]{ content };
        Element[] adds = new Element[]{ left, right };
        int index = ElementUtils.getChildIndex( parent, content );
        parent.replace( index, 1, adds );

        // The list may be null when the caller does not record undo events.
        if( list != null )
        {
            list.getEventFor( parent, index, removes, adds );
        }
    }

    /**
     * Sets the paragraph attributes for the paragraphs in the given range The paragraph attributes
     * will be resolved for the paragraph elements that have the given paragraph attributes
     *
     * @param offset the start offset &gt;= 0 of the change
     * @param length the length &gt;= 0 of the change
     * @param s the attributes
     * @param replace flag indicating if the <em>old</em> attributes should be cleared before
     *            applying the new ones
     * @see javax.swing.text.Style
     */
    @Override
    public void setParagraphAttributes( int offset, int length, AttributeSet s, boolean replace )
    {
        // Changes that reach across a table border are refused with the look and feel's error
        // feedback unless table editing is enabled.
        if( !allowTableEdit && ElementUtils.crossesTable( offset, offset + length, getDefaultRootElement() ) )
        {
            UIManager.getLookAndFeel().provideErrorFeedback( null );
            return;
        }
        int position = offset;
        // A zero length still handles the paragraph at offset; the end is clamped to the model
        // length so the loop stays inside the document.
        int endOffset = Math.min( offset + ( length > 0 ? length : 1 ), getModelLength() );

        // A copy keeps the applied attributes stable even if the caller later changes s.
        AttributeSet sCopy = s.copyAttributes();

        final EventList list = new EventList();

        try
        {
            writeLock();

            while( position < endOffset )
            {

                Element currentP = getParagraphElement( position );
                boolean isTablePart = ElementUtils.isTablePart( currentP );
                // Text that lies directly in the body or a table cell has no paragraph of its own,
                // so an implied paragraph is created to hold the attributes.
                if( ( currentP.getAttributes().getAttribute( StyleConstants.NameAttribute ) == HTML.Tag.BODY || isTablePart )
                    && ElementUtils.isContent( currentP ) )
                {

                    int start = getLowerContentBoundary( position, currentP );
                    int end = getUpperContentBoundary( position, currentP );
                    // Wrapping is needed only when the content run does not fill the whole
                    // element, or always inside table parts.
                    if( start != currentP.getStartOffset() || end != currentP.getEndOffset() || isTablePart )
                    {
                        try
                        {
                            currentP = wrapImpliedElement( position, list );
                        }
                        catch( BadLocationException e )
                        {
                            Logger.error( "Exception: " + e.getMessage() );
                        }
                    }

                }

                if( !currentP.isLeaf() )
                {
                    setAttributeToElement( currentP, sCopy, replace, list );
                }
                else
                {
                    // A leaf paragraph gets no attributes; the extra step ensures the boundary
                    // search below advances.
                    position += 1;
                }

                position = getUpperContentBoundary( position, currentP );
            }
        }
        finally
        {
            writeUnlock();
        }

        // Events are fired after unlocking so listeners can read the document; nothing is fired
        // when the list is empty.
        fireUpdateEvent( offset, length, DocumentEvent.EventType.CHANGE, list );
    }

    /**
     * Sets the attributes for the element.
     *
     * @param elem the element to modify
     * @param attributes the attributes
     * @param replace whether to replace existing attributes, or merge them
     */
    public void setElementAttributes( Element elem, AttributeSet attributes, boolean replace )
    {
        // Elements from another document and null attributes are ignored.
        if( elem.getDocument() != this || attributes == null )
        {
            return;
        }

        MutableAttributeSet elemAtts = (MutableAttributeSet)elem.getAttributes();
        // The edit is built from the merged set before the element is changed, so undo can restore
        // the former state.
        SimpleAttributeSet newAtts = new SimpleAttributeSet( attributes );
        if( !replace )
        {
            newAtts.addAttributes( elemAtts );
        }

        ElementUtils.clearTemp( newAtts );

        HtmlAttributeUndoableEdit edit = new HtmlAttributeUndoableEdit( elem, newAtts, replace );
        try
        {
            writeLock();
            if( replace )
            {
                elemAtts.removeAttributes( elemAtts );
            }
            elemAtts.addAttributes( attributes );
            // Resolved attributes are recomputed while the write lock is still held.
            styleResolver.fillAttributesNonLocked( elem, null );
        }
        finally
        {
            writeUnlock();
        }

        int start = elem.getStartOffset();
        int end = elem.getEndOffset();
        EventList list = new EventList();
        list.addEvent( edit );
        fireUpdateEvent( start, end - start, DocumentEvent.EventType.CHANGE, list );
    }

    private void fireUpdateEvent( int offset, int len, DocumentEvent.EventType type, EventList events )
    {
        // An empty list means nothing changed, so no event and no undo edit is posted.
        if( events.size() == 0 )
        {
            return;
        }
        ExtendedDocuementEvent changes = new ExtendedDocuementEvent( offset, len, type, this );
        events.fillEvent( changes );
        changes.end();
        if( type == DocumentEvent.EventType.INSERT )
        {
            fireInsertUpdate( changes );
        }
        else if( type == DocumentEvent.EventType.REMOVE )
        {
            fireRemoveUpdate( changes );
        }
        else
        {
            fireChangedUpdate( changes );
        }
        // Every fired change is also posted as one undoable edit covering all recorded sub-events.
        fireUndoableEditUpdate( new UndoableEditEvent( this, changes ) );
    }

    private void setAttributeToElement( Element elem, AttributeSet set, boolean replace, EventList list )
    {
        MutableAttributeSet attr = (MutableAttributeSet)elem.getAttributes();
        // The undo edit is recorded before the attributes are changed.
        list.addEvent( new HtmlAttributeUndoableEdit( elem, set, replace ) );
        if( replace )
        {
            attr.removeAttributes( attr );
        }
        attr.addAttributes( set );
        fillAttributes( elem );
    }

    /**
     * Change the indent level for elements between the given offset and the given length
     *
     * @param step the indent step
     * @param offset the start offset
     * @param length the length of the area to change
     * @param increase true to increase the indent, false to decrease it
     */
    public void changeIndent( int step, int offset, int length, boolean increase )
    {

        int position = offset;
        int endOffset = Math.min( offset + ( length > 0 ? length : 1 ), getModelLength() );

        Element newListContainer = null, lastBaseContainer = null;

        // Increasing always counts as a change; decreasing only does once some element was
        // actually moved or its margin reduced.
        boolean fireUpdate = increase;

        if( !allowTableEdit && ElementUtils.crossesTable( offset, endOffset, getDefaultRootElement() ) )
        {
            UIManager.getLookAndFeel().provideErrorFeedback( null );
            return;
        }

        final EventList list = new EventList();

        try
        {
            writeLock();
            while( position < endOffset )
            {
                Element currentP = getParagraphElement( position );

                if( currentP.getAttributes().getAttribute( StyleConstants.NameAttribute ) == HTML.Tag.BODY )
                {
                    try
                    {
                        currentP = wrapImpliedElement( position, list );
                    }
                    catch( BadLocationException e )
                    {
                        Logger.error( "Exception: " + e.getMessage() );
                    }
                }

                Element listItem = ElementUtils.findListItemParent( currentP );
                if( listItem != null )
                {
                    if( increase )
                    {
                        Element currentListContainer = ElementUtils.findListContainer( currentP );
                        // Consecutive list items from the same original list are collected into
                        // the one nested list created for the first of them.
                        if( newListContainer != null && currentListContainer == lastBaseContainer )
                        {
                            AbstractDocument.BranchElement listItemParent = (AbstractDocument.BranchElement)listItem.getParentElement();
                            int listItems = newListContainer.getElementCount();
                            createCopy( listItemParent, newListContainer,
                                        listItem.getStartOffset(), listItem.getEndOffset(), listItems );
                            Element[] empty = new Element[]{};
                            replaceElements( new Element[]{ listItem }, empty, list );

                            Element newListItem = newListContainer.getElement( listItems );
                            fillAttributes( newListContainer );

                            currentP = newListItem;
                        }
                        else
                        {
                            Element parentContainer = ElementUtils.findNextHigherBlock( listItem );
                            Object name = parentContainer.getAttributes().getAttribute( StyleConstants.NameAttribute );
                            // A new nested list keeps the type of its container and defaults to an
                            // unordered list otherwise.
                            if( name != HTML.Tag.UL && name != HTML.Tag.OL )
                            {
                                name = HTML.Tag.UL;
                            }
                            AbstractDocument.BranchElement listItemParent = (AbstractDocument.BranchElement)listItem.getParentElement();
                            newListContainer = createBranchElement( listItemParent, name );
                            checkDefaultStyle( newListContainer );

                            Element[] adds = new Element[]{ newListContainer };
                            Element[] removes = new Element[]{ listItem };

                            createCopy( listItemParent, newListContainer,
                                        listItem.getStartOffset(), listItem.getEndOffset(), 0 );
                            replaceElements( removes, adds, list );

                            fillAttributes( newListContainer );

                            currentP = newListContainer.getElement( 0 );
                        }
                        lastBaseContainer = currentListContainer;
                    }
                    else
                    {
                        Element parentContainer = ElementUtils.findNextHigherBlock( listItem );
                        Element superContainer = ElementUtils.findNextHigherBlock( parentContainer );

                        Object parentName = parentContainer.getAttributes().getAttribute( StyleConstants.NameAttribute );
                        Object superName = superContainer.getAttributes().getAttribute( StyleConstants.NameAttribute );

                        if( ( parentName == HTML.Tag.UL || parentName == HTML.Tag.OL )
                            && ( superName == HTML.Tag.UL || superName == HTML.Tag.OL ) )
                        {
                            int index = ElementUtils.getChildIndex( parentContainer, listItem );
                            int superIndex = ElementUtils.getChildIndex( superContainer, parentContainer );

                            // An item in the middle of its list is outdented by first splitting
                            // the list there, so it becomes the first item of the lower part.
                            if( index != -1 && index > 0 && index < ( parentContainer.getElementCount() - 1 ) )
                            {
                                splitElement( parentContainer, listItem.getStartOffset(), null, list, false, true );
                                listItem = ElementUtils.findListItemParent( ElementUtils.getLeafAt( superContainer,
                                                                                                    listItem.getStartOffset() ) );
                                parentContainer = ElementUtils.findNextHigherBlock( listItem );
                                index = ElementUtils.getChildIndex( parentContainer, listItem );
                                superIndex = ElementUtils.getChildIndex( superContainer, parentContainer );
                            }

                            // The first item is moved before its list, any other item after it.
                            boolean start = index == 0;

                            createCopy( parentContainer, superContainer,
                                        listItem.getStartOffset(), listItem.getEndOffset(), superIndex + ( start ? 0 : 1 ) );
                            Element[] adds = new Element[]{ superContainer.getElement( superIndex + ( start ? 0 : 1 ) ) };
                            Element[] removes = new Element[]{};

                            // When the list becomes empty it is removed from the outer list; the
                            // index is shifted by one because the copied item was inserted next to
                            // it.
                            if( parentContainer.getElementCount() <= 1 )
                            {
                                ( (AbstractDocument.BranchElement)superContainer ).replace( superIndex
                                                                                            + ( start ? 1 : -1 ), 1, removes );
                                removes = new Element[]{ parentContainer };
                            }
                            else
                            {
                                ( (AbstractDocument.BranchElement)parentContainer ).replace( index, 1, removes );
                                list.getEventFor( parentContainer, index, new Element[]{ listItem }, removes );
                            }
                            fireUpdate = true;

                            list.getEventFor( superContainer, superIndex + ( start ? 0 : 1 ), removes, adds );

                            fillAttributes( adds[0] );

                            currentP = adds[0];

                        }
                    }
                    position = currentP.getEndOffset();
                }
                else
                {
                    Element blockQuote = null;
                    newListContainer = null;
                    if( !increase )
                    {
                        // Outdenting outside a list removes the nearest enclosing blockquote
                        // before touching margins.
                        Element top = currentP;
                        while( top != null )
                        {
                            if( top.getAttributes().getAttribute( StyleConstants.NameAttribute ) == HTML.Tag.BLOCKQUOTE )
                            {
                                break;
                            }
                            top = top.getParentElement();
                        }
                        if( top != null )
                        {
                            blockQuote = top;
                        }
                    }

                    if( blockQuote != null )
                    {
                        AbstractDocument.BranchElement parent = (AbstractDocument.BranchElement)blockQuote.getParentElement();

                        int index = ElementUtils.getChildIndex( parent, blockQuote );

                        if( index >= 0 )
                        {
                            // A blockquote that is its parent's only child is replaced by its
                            // children instead of being moved.
                            if( parent.getElementCount() == 1 )
                            {
                                int size = blockQuote.getElementCount();

                                createCopy( blockQuote, parent, blockQuote.getStartOffset(), blockQuote.getEndOffset(),
                                            index + 1 );
                                parent.replace( index, 1, new Element[]{} );
                                Element[] newElements = ElementUtils.getChildren( parent, index, size );
                                list.getEventFor( parent, index, new Element[]{ blockQuote }, newElements );
                            }
                            else
                            {

                                moveElementTo( blockQuote, configuration.getDefaultBlock(), parent, index, true, list, true );

                            }
                            position = getUpperContentBoundary( blockQuote.getEndOffset(), parent );
                            currentP = parent;
                            fireUpdate = true;
                            continue;
                        }

                    }

                    LengthUnit marginLeft = StyleResolver.getAttributeValue( currentP, AttributeFinder.MARGIN_LEFT );

                    // An auto margin counts as no margin; an example: 10 less a step of 20
                    // becomes 0, never negative.
                    int mLeft = marginLeft != null && marginLeft.getType() != LengthUnit.AUTO
                                    ? (int)marginLeft.getValue()
                                    : 0;

                    SimpleAttributeSet margin = new SimpleAttributeSet();

                    // A paragraph without left margin cannot be outdented further, so nothing is
                    // recorded.
                    if( mLeft > 0 || increase )
                    {
                        mLeft += ( increase ? step : -step );
                        mLeft = mLeft > 0 ? mLeft : 0;

                        CSS.setMarginLeft( margin, mLeft );

                        MutableAttributeSet attr = (MutableAttributeSet)currentP.getAttributes();

                        list.addEvent( new HtmlAttributeUndoableEdit( currentP, margin, false ) );

                        attr.addAttributes( margin );
                        ElementUtils.clearTemp( attr );
                        fillAttributes( currentP );
                        fireUpdate = true;
                    }

                    position = getUpperContentBoundary( position, currentP );
                }
            }
        }
        catch( BadLocationException e )
        {
            if( Logger.doesLog( 1 ) )
            {
                Logger.error( e );
            }
        }
        finally
        {
            writeUnlock();
        }

        if( list.size() > 0 )
        {
            // The event range is widened to include every element that the recorded sub-events
            // touched.
            int start = Math.min( offset, list.getStartOffset() );
            int endOrig = length + offset;
            int endList = list.getEndOffset();
            final int len = Math.max( endOrig, endList ) - start;

            ExtendedDocuementEvent changes = new ExtendedDocuementEvent( offset, length, start, len,
                                                                         DocumentEvent.EventType.CHANGE, this );
            list.fillEvent( changes );
            changes.end();
            if( fireUpdate )
            {
                fireChangedUpdate( changes );
                fireUndoableEditUpdate( new UndoableEditEvent( this, changes ) );
            }
            else
            {
                // Without a real change the recorded edits are undone silently, with events
                // locked, so no listener sees them.
                lockEvents();
                try
                {
                    writeLock();
                    changes.undo();
                }
                finally
                {
                    writeUnlock();
                }
                unlockEvents();
            }
        }
    }

  public void changeListStatus( int offset, int length, boolean numberedList ) throws BadLocationException {
    if( offset + length > getLength() ) {
      length = getLength() - offset;
    }
    int position = offset;
    int endOffset = offset + length;

    HTML.Tag tag = numberedList ? HTML.Tag.OL : HTML.Tag.UL;

    if( !allowTableEdit && ElementUtils.crossesTable( offset, endOffset, getDefaultRootElement() ) ) {
      UIManager.getLookAndFeel().provideErrorFeedback( null );
      return;
    }

    boolean hasParagraphs = false;
    boolean hasULitems = false;
    boolean hasOLitems = false;

    EventList list = new EventList();
    EventList wrapList = new EventList();
    int insertIndex = -1;

    try {
      writeLock();
      do {

        Element currentP = getParagraphElement( position );

        // check current paragraph element
        Element currentLI = ElementUtils.findListItemParent( currentP );
        // Text directly under BODY has no paragraph of its own, so it is wrapped in an implied
        // element before being classified; a lone end marker is deleted instead of wrapped, except
        // at the document end where it must stay.
        if( currentP.getAttributes().getAttribute( StyleConstants.NameAttribute ) == HTML.Tag.BODY ) {
          int start = getLowerContentBoundary( position, currentP );
          int end = getUpperContentBoundary( position, currentP );
          if( start != currentP.getStartOffset() || end != currentP.getEndOffset() ) {
            Element elem = currentP.getElement( currentP.getElementIndex( start ) );
            if( end - start == 1 && elem.isLeaf() && ElementUtils.isEndMarker( elem ) ) {
              // The last end marker of the document cannot be removed, so the range is shortened
              // instead.
              if( end > getLength() ) {
                end--;
              } else {
                removeCompleteImpl( elem, wrapList );
                wrapList.add( getContent().remove( start, 1 ) );
              }
            } else {
              try {
                currentP = wrapImpliedElement( position, wrapList );
              } catch( BadLocationException e ) {
                Logger.error( "Exception: " + e.getMessage() );
              }
            }
          }
        }
        if( currentLI != null ) {
          // if there is a LI parent, check which list type (UL or OL) it
          // belongs to
          Element listBlock = ElementUtils.findNextHigherBlock( currentLI );
          if( listBlock != null ) {
            Object blockName = listBlock.getAttributes().getAttribute( StyleConstants.NameAttribute );
            if( blockName == HTML.Tag.OL ) {
              hasOLitems = true;
            } else if( blockName == HTML.Tag.UL ) {
              hasULitems = true;
            }
          }
        } else {
          hasParagraphs = true;
        }
        // Advancing by content boundary visits each paragraph once; when the boundary equals the
        // current position the loop steps one character so it cannot spin forever.
        int newPosition = getUpperContentBoundary( position, currentP );
        if( newPosition == position ) {
          newPosition++;
        }
        position = newPosition;
      } while( position < endOffset );

      // The list is removed only when every paragraph is already a list item of the requested
      // kind, so pressing the same list button again toggles it off, while mixed or plain content
      // always becomes a new list.
      boolean removeList = !hasParagraphs && (hasOLitems && !hasULitems && numberedList || !hasOLitems && hasULitems && !numberedList);
      if( !removeList ) {
        createList( offset, length, tag, list, wrapList );
      } else {
        position = offset;
        Element currentP = getParagraphElement( position );
        BranchElement listContainer = (BranchElement)ElementUtils.findSharedParent( offset, length, getDefaultRootElement() );
        // Walk up to the outermost list so that nested lists are removed together with their
        // parent list.
        while( ElementUtils.findListContainer( listContainer ) != null ) {
          listContainer = (BranchElement)ElementUtils.findListContainer( listContainer );
        }
        Object name = listContainer.getAttributes().getAttribute( StyleConstants.NameAttribute );
        if( (name != null) && (name == HTML.Tag.OL || name == HTML.Tag.UL) ) { // list
          int start = listContainer.getStartOffset();
          int end = listContainer.getEndOffset();
          // When the selection covers the whole list except its trailing newline, include that
          // newline so the list element can be removed completely.
          if( offset == start && endOffset == end - 1 && end > start ) {
            endOffset++;
            length++;
          }
          listContainer = (BranchElement)listContainer.getParentElement();
        }
        int startOffset = currentP.getStartOffset();
        Element startElem = listContainer.getElement( listContainer.getElementIndex( startOffset ) );
        // The first paragraph is split out of its surrounding element so items before the
        // selection stay in the list; a split that inserts a character shifts every offset right
        // by one.
        if( startElem.getStartOffset() != startOffset ) {
          int before = getLength();
          splitElement( startElem, startOffset, null, list, false, true );
          if( getLength() > before ) {
            position++;
            offset++;
            endOffset++;
            startOffset++;
          }
        }
        Element endParagraph = getParagraphElement( offset + length - 1, listContainer, true );
        int finalOffset = endParagraph.getEndOffset();
        Element endElem = listContainer.getElement( listContainer.getElementIndex( finalOffset ) );
        if( endElem != null && endElem.getStartOffset() != finalOffset && endElem.getEndOffset() != finalOffset ) {
          splitElement( endElem, finalOffset, null, list, false, true );
        }
        insertIndex = listContainer.getElementIndex( startOffset );
        do {
          currentP = getParagraphElement( position );
          DisplayValue disp = StyleResolver.getAttributeValue( currentP, AttributeFinder.DISPLAY );
          // A list item is moved into the configured default block, other items keep their own
          // tag.
          if( disp != null && disp.getDisplay() == DisplayValue.LIST_ITEM ) {
            moveElementTo( currentP, configuration.getDefaultBlock(), listContainer, insertIndex++, true, list, true );
          } else {
            moveElementTo( currentP, null, listContainer, insertIndex++, true, list, true );
          }
          position = getUpperContentBoundary( position, currentP );
        } while( position < endOffset );
      }

      // Edits recorded while wrapping implied paragraphs are merged into the main list so one
      // event and one undo step cover the whole change.
      if( wrapList.size() > 0 ) {
        for( Object entry : wrapList ) {
          if( entry instanceof ElementEditBuffer ) {
            ElementEditBuffer event = (ElementEditBuffer)entry;
            Element[] removed = (event.removed == null || event.removed.size() <= 0) ? new Element[0] : event.removed.toArray( new Element[event.removed.size()] );
            Element[] added = (event.added == null || event.added.size() <= 0) ? new Element[0] : event.added.toArray( new Element[event.added.size()] );
            list.getEventFor( event.parent, event.index, removed, added );
          } else {
            list.addEvent( entry );
          }
        }
      }

    } finally {
      writeUnlock();
    }

    // The event range must cover both the requested selection and every element the edit list
    // touched, because wrapping or splitting can reach outside the selection.
    int start = Math.min( offset, list.getStartOffset() );
    int endOrig = length + offset;
    int endList = list.getEndOffset();
    int len = Math.max( endOrig, endList ) - start;

    ExtendedDocuementEvent changes = new ExtendedDocuementEvent( offset, length, start, len, DocumentEvent.EventType.CHANGE, this );
    list.fillEvent( changes );
    changes.end();
    fireChangedUpdate( changes );
    fireUndoableEditUpdate( new UndoableEditEvent( this, changes ) );
  }

  /**
   * Builds or extends a list of the given tag over the range. The selected content is copied into
   * a temporary BODY, removed from the document and then moved back item by item, nesting
   * sub-lists to keep the original list depth.
   */
  private void createList( int offset, int length, HTML.Tag tag, EventList list, EventList wrapList ) throws BadLocationException {
    int insertIndex;
    BranchElement listContainer;
    Element newListContainer = null;
    int position = offset;
    int endOffset = offset + length;
    Element currentP = getParagraphElement( position );
    Element container = ElementUtils.findListContainer( currentP );
    // A new list is created when there is no surrounding list or the surrounding list lies
    // entirely inside the selection.
    if( container == null || (container.getStartOffset() >= offset && container.getEndOffset() <= offset + length) ) {
      if( currentP.getAttributes().getAttribute( StyleConstants.NameAttribute ) == HTML.Tag.BODY || ElementUtils.isTablePart( currentP ) ) {
        // this is an editor without a P element at this position -> create one,
        // otherwise it gets all wrapped in a div
        // and editing attributes fails
        try {
          currentP = wrapImpliedElement( position, wrapList );
        } catch( BadLocationException e ) {
          Logger.error( "Exception: " + e.getMessage() );
        }
      }
      // we are not in an existing list, create a new list element
      int startOffs = currentP.getStartOffset();
      // For a non-empty selection the last paragraph is the one holding the last selected
      // character, not the one starting at the end offset.
      Element endP = getParagraphElement( position + length - (length > 0 ? 1 : 0) );
      int endOffs = endP.getEndOffset() - 1;
      Element parent = ElementUtils.findSharedParent( startOffs, endOffs - startOffs, getRootElements()[0] );
      if( ElementUtils.isRelated( parent, currentP ) || ElementUtils.isRelated( parent, endP ) ) {
        parent = currentP.getParentElement();
      }
      Object parentName = parent.getAttributes().getAttribute( StyleConstants.NameAttribute );
      // expand parent to fit whole selection:
      while( parentName != HTML.Tag.BODY && parentName != HTML.Tag.HTML && parent.getStartOffset() >= startOffs && parent.getEndOffset() <= endOffs + 1 ) {
        parent = parent.getParentElement();
        parentName = parent.getAttributes().getAttribute( StyleConstants.NameAttribute );
      }
      listContainer = createBranchElement( parent, tag );
      checkDefaultStyle( listContainer );
      fillAttributes( listContainer );
      newListContainer = listContainer;
      insertIndex = parent.getElementIndex( offset );
    } else {
      Object name = container.getAttributes().getAttribute( StyleConstants.NameAttribute );
      // A list of the other type is split at the current paragraph and a new list of the requested
      // type is inserted beside it; a list of the same type is reused.
      if( name != tag ) {
        Element parent = ElementUtils.findListContainer( container );
        while( parent != null ) {
          container = parent;
          parent = ElementUtils.findListContainer( container );
        }
        parent = container.getParentElement();
        if( currentP.getStartOffset() > container.getStartOffset() ) {
          splitElement( container, currentP.getStartOffset(), null, list, false, true );
        }
        listContainer = createBranchElement( parent, tag );
        checkDefaultStyle( listContainer );
        fillAttributes( listContainer );
        newListContainer = listContainer;
        insertIndex = parent.getElementIndex( offset );
      } else {
        listContainer = (BranchElement)container;
        insertIndex = container.getElementIndex( offset );
      }
    }

    Element newRoot = createBranchElement( getDefaultRootElement(), HTML.Tag.BODY );
    // initialize the attributes of the temporary root
    fillAttributes( newRoot );

    Element startElem = getParagraphElement( offset );
    Element prevEndElem = endOffset > 0 ? getParagraphElement( endOffset - 1 ) : null;
    Element endElem = getParagraphElement( endOffset );
    // A selection ending exactly at a paragraph start, or inside a monolithic element, ends in the
    // previous paragraph so the next paragraph is not pulled in.
    if( (prevEndElem != null && InetHtmlParser.isMonolithic( prevEndElem ) && endOffset != endElem.getStartOffset()) ||
        endElem.getStartOffset() == endOffset && length > 0 ) {
      endElem = prevEndElem;
    }
    BranchElement subContainer = listContainer;
    int currentListLevel = 1;
    int start = startElem.getStartOffset();
    int end = endElem != null ? endElem.getEndOffset() : start;
    endOffset = end;
    if( ElementUtils.isRelated( startElem, listContainer ) ) {
      if( ElementUtils.findListItemParent( startElem ) != null || startElem.getEndOffset() == listContainer.getEndOffset() ) {
        // don't include a list container, it will be added anyway
        start = startElem.getEndOffset();
      }
    }
    position = start;
    Element body = ElementUtils.getBodyElement( this );
    createCopy( body, newRoot, start, end );
    removeRange( body, start, end, list );
    if( position >= endOffset ) {
      // be sure we get a broader range, otherwise the removal of elements fails
      // so eat the last character
      endOffset = position + 1;
    }

    do {
      currentP = getParagraphElement( position, newRoot, true );
      int sourceListLevel = 0;
      Element currentLI = ElementUtils.findListItemParent( currentP );
      if( currentLI != null ) {
        Element block = ElementUtils.findNextHigherBlock( currentLI );
        while( block != null && block != newRoot ) {
          Object blockName = block.getAttributes().getAttribute( StyleConstants.NameAttribute );
          if( blockName == HTML.Tag.OL || blockName == HTML.Tag.UL ) {
            sourceListLevel++;
          }
          block = ElementUtils.findNextHigherBlock( block );
        }
      }
      // Plain paragraphs count as level 1, so they land directly in the top list container.
      if( sourceListLevel < 1 ) {
        sourceListLevel = 1;
      }
      // Create sub-lists until the target container is as deep as the source item; for example a
      // source level of 3 at current level 1 creates two nested lists.
      while( sourceListLevel > currentListLevel ) {
        Element newSubContainer = createBranchElement( subContainer, tag );
        checkDefaultStyle( newSubContainer );
        int index = subContainer.getElementCount();
        Element[] adds = new Element[]{ newSubContainer };
        subContainer.replace( subContainer.getElementCount(), 0, adds );
        list.getEventFor( subContainer, index, new Element[0], adds );
        subContainer = (BranchElement)newSubContainer;
        currentListLevel++;
        fillAttributes( newSubContainer );
      }
      while( sourceListLevel < currentListLevel && currentListLevel > 1 ) {
        subContainer = (BranchElement)subContainer.getParentElement();
        currentListLevel--;
      }
      int index = subContainer.getElementCount();
      // Search backwards for the first child that starts before the current position so the item
      // keeps its document order.
      if( index > 0 ) {
        try {
          int refPos = subContainer.getElement( index - 1 ).getStartOffset();
          while( position <= refPos && index > 0 ) {
            // insert always after the previous LI, if it is located after our
            // new element, take this one
            index--;
            refPos = index > 0 ? subContainer.getElement( index - 1 ).getStartOffset() : 0;
          }
        } catch( NullPointerException e ) {
        }
      }
      if( currentLI != null ) {
        // put LI directly into the list container
        moveElementTo( currentLI, null, subContainer, index, false, list, true );
        position = currentLI.getEndOffset();
      } else {
        if( currentP.isLeaf() ) {
          BranchElement wrap = createBranchElement( subContainer, HTML.Tag.LI );
          checkDefaultStyle( wrap );
          moveElementTo( currentP, null, wrap, 0, false, list, false );
          listContainer.replace( index, 0, new Element[]{ wrap } );
          list.getEventFor( subContainer, index, new Element[0], new Element[]{ wrap } );
          fillAttributes( wrap );
        } else {
          int limitRight = getUpperContentBoundary( position, currentP );
          int limitLeft = getLowerContentBoundary( position, currentP );
          if( currentP.getStartOffset() >= limitLeft && currentP.getEndOffset() <= limitRight ) {
            moveElementTo( currentP, HTML.Tag.LI, subContainer, index, false, list, true );
          } else if( limitRight - position == 1 && ElementUtils.isEndMarker( ElementUtils.getLeafAt( currentP, position ) ) ) {
            removeCompleteImpl( ElementUtils.getLeafAt( currentP, position ), list );
            list.add( getContent().remove( position, 1 ) );
            endOffset--;
          } else {
            BranchElement wrap = createBranchElement( subContainer, HTML.Tag.LI );
            checkDefaultStyle( wrap );
            createCopy( currentP, wrap, limitLeft, limitRight, 0 );
            listContainer.replace( index, 0, new Element[]{ wrap } );
            list.getEventFor( subContainer, index, new Element[0], new Element[]{ wrap } );
            fillAttributes( wrap );
          }
        }
        position = getUpperContentBoundary( position, currentP );
      }
    } while( position < endOffset );

    // The new list is attached only after it is filled, so earlier offsets in the parent are not
    // disturbed while moving.
    if( newListContainer != null ) {
      Element[] newElem = new Element[]{ newListContainer };
      Element parent = newListContainer.getParentElement();
      ((BranchElement)parent).replace( insertIndex, 0, newElem );
      list.getEventFor( parent, insertIndex, new Element[0], newElem );
    }
    // clean unneeded ElementEditBuffers
    list.clean();
  }

  private void moveElementTo( Element source, Object newName, Element newContainer, int index, boolean removeOld, EventList list, boolean fillAttributes ) {
    if( source == null ) {
      return;
    }
    // if a P is moved inside a P, separate them by copy
    if( newName == HTML.Tag.P ) {
      Element start = getParagraphElement( source.getStartOffset(), source, true );
      Element end = getParagraphElement( source.getEndOffset() - 1, source, true );
      if( start.getAttributes().getAttribute( StyleConstants.NameAttribute ) == HTML.Tag.P ||
          end.getAttributes().getAttribute( StyleConstants.NameAttribute ) == HTML.Tag.P ) {
        createCopy( source, newContainer, source.getStartOffset(), source.getEndOffset(), index );
        Element[] newElements = ElementUtils.getChildren( newContainer, index, source.getElementCount() );
        list.getEventFor( newContainer, index, new Element[0], newElements );
        removeCompleteImpl( source, list );
        return;
      }
    }
    Element wrap;
    if( source instanceof BranchElement ) {
      AttributeSet attr;
      Object tag = newName != null ? newName : source.getAttributes().getAttribute( StyleConstants.NameAttribute );
      MutableAttributeSet set = new SimpleAttributeSet( source.getAttributes() );
      set.addAttribute( StyleConstants.NameAttribute, tag );
      ElementUtils.clearTemp( set );
      attr = set;
      wrap = createBranchElement( newContainer, attr );
      createCopy( source, wrap, source.getStartOffset(), source.getEndOffset(), 0 );
    } else {
      wrap = createLeafElement( newContainer, source.getAttributes(), source.getStartOffset(), source.getEndOffset() );
    }
    Element oldContainer = source.getParentElement();
    int remIndex = ElementUtils.getChildIndex( oldContainer, source );
    Element[] newElements = new Element[]{ wrap };
    // When the target slot is the one the source already occupies, a single replace avoids
    // removing and re-adding at the same index.
    if( oldContainer == newContainer && index == remIndex ) {
      // simple replace
      replaceElements( new Element[]{ source }, newElements, list );
    } else {
      // add and remove
      Element[] empty = new Element[0];
      if( removeOld ) {
        removeCompleteImpl( source, list );
      }
      ((BranchElement)newContainer).replace( index, 0, newElements );
      list.getEventFor( newContainer, index, empty, newElements );
    }
    if( fillAttributes ) {
      fillAttributes( wrap );
    }
  }

  public EmbeddedImage[] getEmbeddedImages() {
    ArrayList<EmbeddedImage> imgList = new ArrayList<EmbeddedImage>();
    findImages( getDefaultRootElement(), imgList );
    return imgList.toArray( new EmbeddedImage[imgList.size()] );
  }

  /**
   * Images with an icon attribute are reused and linked to their element; IMG tags with only a SRC
   * get a new image object with that URL.
   */
  private void findImages( Element elem, List<EmbeddedImage> imgList ) {
    for( int i = 0; i < elem.getElementCount(); i++ ) {
      Element child = elem.getElement( i );
      AttributeSet childAttributes = child.getAttributes();
      if( childAttributes.isDefined( StyleConstants.IconAttribute ) ) {
        DocumentImage img = (DocumentImage)childAttributes.getAttribute( StyleConstants.IconAttribute );
        img.setRefElement( child );
        imgList.add( img );
      } else if( childAttributes.getAttribute( StyleConstants.NameAttribute ) == HTML.Tag.IMG && childAttributes.isDefined( HTML.Attribute.SRC ) ) {
        DocumentImage img = new DocumentImage( null, child );
        img.setURL( childAttributes.getAttribute( HTML.Attribute.SRC ).toString() );
        imgList.add( img );
      }
      if( !child.isLeaf() ) {
        findImages( child, imgList );
      }
    }
  }

  public void insertImage( Image image, int pos, File location ) {
    insertImage( image, pos, null, location );
  }

  public void insertImage( Image image, int pos, String alt, File location ) {

    // Without a file location the image can be stored only if internal images are allowed;
    // otherwise nothing is inserted.
    if( !configuration.isAllowInternalImages() && location == null ) {
      return;
    }

    Element paragraph = getParagraphElement( pos );
    Element leaf = ElementUtils.getLeafAt( paragraph, pos );
    Element link = ElementUtils.findParentByTag( leaf, HTML.Tag.A );
    boolean addRigth = true;
    // At the start of a link the image goes to the right of the link, except when the link also
    // starts the paragraph.
    if( link != null && link.getStartOffset() == pos && ElementUtils.isRelated( link, paragraph ) ) {
      // is image at the beginning of link, add image on right side and not in the link
      if( link.getStartOffset() != paragraph.getStartOffset() ) {
        // allow images at the start of a paragraph in a link
        addRigth = false;
      }
    }

    EventList list = new EventList();
    // The write lock is taken only when this thread does not hold it yet, and released only when
    // taken here, so nested calls do not unlock the caller's lock.
    boolean lockedBefore = getCurrentWriter() == Thread.currentThread();
    boolean locked = false;
    try {
      if( !lockedBefore ) {
        writeLock();
        locked = true;
      }

      if( ElementUtils.isContent( leaf ) && pos > leaf.getStartOffset() ) {
        splitContentElement( leaf, pos, list );
      }

      SimpleAttributeSet atts = new SimpleAttributeSet();
      atts.addAttribute( StyleConstants.NameAttribute, HTML.Tag.IMG );
      if( image != null ) {
        atts.addAttribute( HTML.Attribute.WIDTH, new LengthUnit( "" + image.getWidth( null ) ) );
        atts.addAttribute( HTML.Attribute.HEIGHT, new LengthUnit( "" + image.getHeight( null ) ) );
      }
      if( alt != null ) {
        atts.addAttribute( HTML.Attribute.ALT, AttributeValue.convertValue( this, HTML.Tag.IMG, HTML.Attribute.ALT, alt ) );
      }

      Element img;
      int insertOffset = pos;
      AbstractDocument.Content docContent = getContent();
      Element parent;
      if( addRigth ) {
        // Inserting a newline after the first character and then removing that character leaves a
        // newline at the position for the image while the existing character moves right by one.
        String firstChar = docContent.getString( insertOffset, 1 );
        list.addEvent( docContent.insertString( insertOffset + 1, "\n" + firstChar ) );
        list.addEvent( docContent.remove( insertOffset, 1 ) );
        Element right = ElementUtils.getLeafAt( paragraph, insertOffset );
        cropElement( right, insertOffset + 1, right.getEndOffset(), list );
        parent = right.getParentElement();
      } else {
        list.addEvent( docContent.insertString( insertOffset, "\n" ) );
        Element left = ElementUtils.getLeafAt( paragraph, insertOffset );
        cropElement( left, left.getStartOffset(), left.getEndOffset() - 1, list );
        parent = left.getParentElement();
      }
      img = createLeafElement( parent, atts, pos, pos + 1 );

      DocumentImage documentImage;
      if( image != null ) {
        documentImage = new DocumentImage( image, img );
      } else {
        documentImage = new DocumentImage( null, img );
      }
      if( location != null ) {
        String path = location.getAbsolutePath();
        try {
          path = location.toURI().toURL().toString();
        } catch( MalformedURLException e ) {
          if( Logger.doesLog( 1 ) ) {
            Logger.error( e );
          }
          Logger.error( e );
        }
        documentImage.setURL( path );
        // The cache entry for this path is dropped so an updated file at the same path is read
        // again.
        ImageCache.getStaticInstance().removeKey( path, getBase() );
      }
      ((MutableAttributeSet)img.getAttributes()).addAttribute( StyleConstants.IconAttribute, documentImage );
      styleResolver.fillAttributesNonLocked( img, null );

      int index = parent.getElementIndex( insertOffset );
      Element[] adds = new Element[]{ img };
      ((BranchElement)parent).replace( index, 0, adds );
      list.getEventFor( parent, index, new Element[0], adds );
    } catch( BadLocationException e ) {
      if( Logger.doesLog( 1 ) ) {
        Logger.error( e );
      }
    } finally {
      if( locked ) {
        writeUnlock();
      }
    }
    fireUpdateEvent( pos, 1, DocumentEvent.EventType.INSERT, list );
  }

  private void lockEvents() {
    eventsLocked = true;
  }

  private void unlockEvents() {
    eventsLocked = false;
  }

  /**
   * While events are locked no change event is fired and the revision counter is not increased.
   */
  @Override
  protected void fireChangedUpdate( DocumentEvent e ) {
    if( !eventsLocked ) {
      revision++;
      fireDocumentEvent( e );
    }
  }

    /**
     * Provide an timeout to load an resource.<br>
     * The value is used by the document as a property.
     * <pre>
     * Dictionary&lt;Object, Object&gt; properties = new Hashtable&lt;Object, Object&gt;( 1 );
     * properties.put( InetHtmlDocument.PROPERTY_CONNECTION_TIMEOUT, url -&gt; {
     *         if( "http".equalsIgnoreCase(url.getProtocol()) ) {
     *             return (int) TimeUnit.SECONDS.toMillis(1);
     *         }
     *         return (int) TimeUnit.SECONDS.toMillis(30);
     *     } );
     * doc.setDocumentProperties( properties );
     * </pre>
     */
    @PublicApi
    public interface TimeoutProvider {
        /**
         * @param url for the timeout
         * @return the timeout in milliseconds.
         * @see #getReadTimeout(URL)
         */
        int getTimeout( URL url );

        /**
         * Get the read timeout for the URl. The {@link #getTimeout(URL)} is used for the
         * connection timeout.
         * <p>
         * By default {@link #getTimeout(URL)} is used.
         * </p>
         * 
         * @param url the resource for which the timeout is provided
         * @return the timeout
         */
        default int getReadTimeout( URL url ) {
            // Providers that don't override this use the same value for connect and read.
            return getTimeout( url );
        }
    }

    /**
     * The {@link TimeoutProvider} use the value for all URLs.
     */
    private static class StaticTimeout implements TimeoutProvider {

        private int timeout;

        public StaticTimeout( int timeout ) {
            super();
            this.timeout = timeout;
        }

        /** {@inheritDoc} */
        @Override
        public int getTimeout( URL url ) {
            return timeout;
        }

    }

    /**
     * use the event only if we should not lock the events.
     */
    @Override
    protected void fireInsertUpdate( DocumentEvent e ) {
        // While events are locked, inserts and removes neither count as a revision nor reach the
        // listeners.
        if( !eventsLocked ) {
            // The revision is bumped before listeners run, so listeners already see the new
            // revision number.
            revision++;
            fireDocumentEvent( e );
        }
    }

    /**
     * use the event only if we should not lock the events.
     */
    @Override
    protected void fireRemoveUpdate( DocumentEvent e ) {
        if( !eventsLocked ) {
            revision++;
            fireDocumentEvent( e );
        }
    }

    /**
     * Notify all document listeners of the event, in reverse order of registration.
     */
    private void fireDocumentEvent( DocumentEvent e ) {
        if( e == null ) {
            return;
        }
        Object[] listeners = listenerList.getListenerList();
        // The listener list holds pairs of class and listener, so the walk steps by two from the
        // last pair; 3 listeners give 6 slots, visited at 4, 2, 0.
        for( int i = listeners.length - 2; i >= 0; i -= 2 ) {
            if( listeners[i] == DocumentListener.class ) {
                // Each listener gets its own try, so one failing listener does not stop the others
                // from being told.
                try {
                    if( e.getType() == DocumentEvent.EventType.INSERT ) {
                        ((DocumentListener)listeners[i + 1]).insertUpdate( e );
                    } else if( e.getType() == DocumentEvent.EventType.REMOVE ) {
                        ((DocumentListener)listeners[i + 1]).removeUpdate( e );
                    } else {
                        ((DocumentListener)listeners[i + 1]).changedUpdate( e );
                    }

                } catch( Exception ex ) {
                    if( Logger.doesLog( 1 ) ) {
                        Logger.error( ex );
                    }
                }
            }
        }
    }

    /***********************************************************************
     * additional document configuration
     **********************************************************************/

    /**
     * Allow load images that point to an other host than the Base-HREF.
     * 
     * @param allowInternalImages true to allow load such images
     */
    public void setAllowInternalImages( boolean allowInternalImages ) {
        configuration.setAllowInternalImages( allowInternalImages );
    }

    /**
     * Check if loading images to an different host as the base-href is allowed.
     *
     * @see #setAllowInternalImages(boolean)
     * @return allow load images
     */
    public boolean isAllowInternalImages() {
        return configuration.isAllowInternalImages();
    }

    /*
     * (non-Javadoc)
     * @see javax.swing.text.html.HTMLDocument#getDocumentProperties()
     */
    @Override
    @SuppressWarnings("serial")
    public Dictionary<Object, Object> getDocumentProperties() {
        if( documentProperties == null ) {
            documentProperties = new Hashtable<Object, Object>( 2 ) {

                @Override
                public synchronized Object put( Object key, Object value ) {
                    // Keys are compared by identity, so only the shared constant objects trigger
                    // these side effects; an equal but distinct key is just stored. A
                    // configuration of the wrong type is stored without changing the active
                    // configuration.
                    if( key == PROPERTY_CONFIGURATION && value != null && value instanceof InetHtmlConfiguration ) {
                        configuration = (InetHtmlConfiguration)value;
                    }
                    if( key == PROPERTY_DEFAULT_STYLE_CLASS ) {
                        // The style class name is lower-cased and interned, so later lookups may
                        // compare it by reference; a null value clears the default style.
                        defaultStyleName = value != null ? value.toString().toLowerCase().intern() : null;
                    }

                    if( key == HTMLDocument.StreamDescriptionProperty && value != null ) {
                        // store the stream description in encoded form
                        if( value instanceof URL ) {
                            // Stream descriptions are stored encoded. The new URL is built
                            // relative to the original so that the original's stream handler is
                            // carried over; if that fails, the encoded URL is stored with the
                            // default handler.
                            URL newValue = URLUtils.safeEncode( (URL)value );

                            try {
                                value = new URL( (URL)value, newValue.toString() );
                            } catch( MalformedURLException e ) {
                                if( Logger.doesLog( 4 ) ) {
                                    Logger.debug( "persisiting the stream handler failed, falling back to default" );
                                }
                                value = newValue;
                            }
                        }
                        // A URL value was already replaced above and is no longer a String, so
                        // only string descriptions reach this branch.
                        if( value instanceof String ) {
                            value = URLUtils.safeEncode( (String)value );
                        }

                    }

                    return super.put( key, value );
                }
            };
        }
        return documentProperties;
    }

    /**
     * Set documentProperties list
     * 
     * @param x the new list
     */
    @Override
    public void setDocumentProperties( Dictionary<Object, Object> x ) {
        // The dictionary is created lazily here, so the setDocumentProperty calls below never find
        // it null and their puts always take effect.
        documentProperties = getDocumentProperties();
        Enumeration<Object> keys = x.keys();
        while( keys.hasMoreElements() ) {
            Object key = keys.nextElement();
            // Each entry goes through setDocumentProperty, so the passed dictionary is copied and
            // not adopted; later changes to it do not reach the document.
            setDocumentProperty( key, x.get( key ) );
        }
    }

    /**
     * Set a document property.
     * 
     * @param key The property key
     * @param value the property value
     * @see #getDocumentProperties()
     */
    public void setDocumentProperty( Object key, Object value ) {
        // Until getDocumentProperties or setDocumentProperties has created the dictionary, this
        // call does nothing at all.
        if( documentProperties != null ) {
            documentProperties.put( key, value );
            // This repeats the side effects of the dictionary's put, so configuration and
            // defaultStyleName stay in step with the stored values either way.
            if( key == PROPERTY_CONFIGURATION && value != null && value instanceof InetHtmlConfiguration ) {
                configuration = (InetHtmlConfiguration)value;
            }
            if( key == PROPERTY_DEFAULT_STYLE_CLASS ) {
                defaultStyleName = value != null ? value.toString().toLowerCase().intern() : null;
            }
        }
    }

    /**
     * Get the {@link InetHtmlConfiguration} fot this document.
     * 
     * @return the configuration.
     */
    public InetHtmlConfiguration getConfiguration() {
        return configuration;
    }

    /**
     * Create a cached String.
     * 
     * @param value The string to cache
     * @return the interned string.
     */
    public static String getCachedString( String value ) {
        // The value must not be null.
        return value.intern();
    }

    /*
     * (non-Javadoc)
     * @see com.inet.html.css.CssDocument#getStyleNames()
     */
    @Override
    public Enumeration<?> getStyleNames() {
        return styleResolver.getStyleNames();
    }

    /**
     * Get the style sheet with the given name from the style resolver.
     *
     * @param nm the name of the style sheet
     * @return the style sheet
     */
    public Styles getStyleSheet( String nm ) {
        return styleResolver.getStyleSheet( nm );
    }

    /*
     * (non-Javadoc)
     * @see com.inet.html.css.CssDocument#getSiteCount()
     */
    @Override
    public int getSiteCount() {
        return siteCount;
    }

    /*
     * (non-Javadoc)
     * @see com.inet.html.css.CssDocument#getRevision()
     */
    @Override
    public int getRevision() {
        return revision;
    }

    @Override
    public HTMLDocument.Iterator getIterator( javax.swing.text.html.HTML.Tag t ) {
        return new InetHtmlDocumentIterator( this, t );
    }

    /**
     * Create a copy of the URL whose stream handler sends the document base as referrer.
     *
     * @param url the url
     * @return the url with referrer, the given url if that is not possible, or null for null
     */
    public URL getURLwithReferrer( URL url ) {
        if( url == null ) {
            return null;
        }
        InetStreamHandler urlHandler = new InetStreamHandler( url );
        urlHandler.setReferrer( getBase() );
        // The query and fragment are added back to the path because this URL constructor takes
        // only a file part; for "/a?x=1#top" the path is "/a?x=1#top".
        String path = url.getPath() + (url.getQuery() != null ? "?" + url.getQuery() : "") + (url.getRef() != null ? "#" + url.getRef() : "");
        try {
            // A user info part in the original URL is not passed on, since only protocol, host,
            // port and file are given.
            return new URL( url.getProtocol(), url.getHost(), url.getPort(), path, urlHandler );
        } catch( MalformedURLException e ) {
            // On failure the caller gets the original URL without a referrer, never null.
            return url;
        } catch( SecurityException e ) {
            if( Logger.doesLog( 4 ) ) {
                Logger.debug( "Could not attach referrer due to security restriction. URL was '" + url + "'" );
            }
            return url;
        }
    }

    @Override
    public boolean readStylesOfVirtualTags() {
        return false;
    }

    /**
     * Extract the charset name from the charset spec of the exception.
     *
     * @param charSetEx the exception
     * @return the charset name
     */
    public static String getEncoding( ChangedCharSetException charSetEx ) {
        String content = charSetEx.getCharSetSpec();
        // A spec without ';' or '=' is taken to be the charset name itself and returned unchanged;
        // null also comes back as null.
        if( content != null && (content.indexOf( ';' ) >= 0 || content.indexOf( '=' ) >= 0) ) {
            String[] parts = content.split( ";" );
            // When no part names a charset, the first part is used, e.g. "text/html; foo=bar"
            // yields "bar".
            String snippet = parts[0];
            for( String part : parts ) {
                if( part.toLowerCase().contains( "charset" ) ) {
                    snippet = part;
                    break;
                }
            }
            parts = snippet.split( "=" );
            // With no '=' in the chosen part, that whole part is returned trimmed.
            if( parts.length < 2 ) {
                // For "text/html; charset=UTF-8" the parts are "text/html" and " charset=UTF-8",
                // which yields "UTF-8".
                return parts[0].trim();
            }
            return parts[1].trim();
        }
        return content;
    }

    /**
     * Get the {@link TimeoutProvider} from the property
     * {@link #PROPERTY_CONNECTION_TIMEOUT}.
     * 
     * @return the provider or {@code null} of the property is not a valid
     *         {@link TimeoutProvider}
     */
    public TimeoutProvider getTimeoutProvider() {
        Object timeout = getProperty( PROPERTY_CONNECTION_TIMEOUT );
        if( timeout == null ) {
            return null;
        } else if( timeout instanceof TimeoutProvider ) {
            return (TimeoutProvider)timeout;
        } else if( timeout instanceof Number ) {
            // Non-integer numbers are cut to an int, so 1500.9 becomes 1500 ms.
            return new StaticTimeout( ((Number)timeout).intValue() );
        } else if( timeout instanceof String ) {
            try {
                // A numeric string such as "5000" becomes a 5000 ms timeout; anything that does
                // not parse counts as no timeout.
                return new StaticTimeout( Integer.parseInt( timeout.toString() ) );
            } catch( NumberFormatException e ) {
                return null;
            }
        }
        return null;
    }

    /**
     * Get the connection timeout.
     * 
     * @param url the url
     * @return The timeout or {@code -4242} if none is set.
     * @deprecated see {@link #getTimeoutProvider()}
     */
    @Deprecated
    public int getConnectionTimeout( URL url ) {
        if( url == null ) {
            // -4242 marks that no timeout could be found, so callers must test for it before using
            // the value as milliseconds.
            return -4242;
        }
        Object timeout = getProperty( PROPERTY_CONNECTION_TIMEOUT );
        if( timeout == null ) {
            return -4242;
        } else if( timeout instanceof TimeoutProvider ) {
            // Only the connection timeout is asked for here; a provider's separate read timeout is
            // not used.
            return ((TimeoutProvider)timeout).getTimeout( url );
        } else if( timeout instanceof Number ) {
            return ((Number)timeout).intValue();
        } else if( timeout instanceof String ) {
            try {
                return Integer.parseInt( timeout.toString() );
            } catch( NumberFormatException e ) {
                return -4242;
            }
        }
        return -4242;
    }

}
