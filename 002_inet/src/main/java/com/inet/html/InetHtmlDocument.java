package com.inet.html;

import com.inet.annotations.PublicApi;
import com.inet.html.css.StyleResolver;
import com.inet.html.parser.DocType;
import com.inet.html.utils.ElementUtils;
import com.inet.html.utils.Logger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.swing.text.AbstractDocument;
import javax.swing.text.Element;
import javax.swing.text.StyleConstants;
import javax.swing.text.html.HTMLDocument;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoableEdit;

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
   * The default font to be used for new elements, if no font is given. VALUE: Font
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
   * flag, if transformation of styles should be used, to create CSS styles from the attributes. Boolean
   */
  public static final Object PROPERTY_PERSISTENT_STYLES = "PersistentStyles";

  /**
   * VALUE: String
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
   * while waiting for the reply.
   */
  public static final Object PROPERTY_CONNECTION_TIMEOUT = "ConnectionTimeout";

  /**
   * Marker value for the default connection timeout.
   */
  public static final int VALUE_CONNECTION_TIMEOUT_DEFAULT = -4242;

  private DocType docType = new DocType();

  private boolean eventsLocked = false;

  private boolean allowTableEdit = false;

  private String defaultStyleName = null;

  /**
   * Defaults to the mail editor configuration until another one is set.
   */
  private InetHtmlConfiguration configuration = InetHtmlConfiguration.getMailEditorConfig();

  private Dictionary<Object, Object> documentProperties;

  private int siteCount = 0;

  private int revision = 0;

  /**
   * Shared by all documents in the process.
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

}
