package com.inet.html.edit;

import com.inet.html.InetHtmlDocument;
import com.inet.html.InetHtmlEditorKit;
import com.inet.html.css.HTML;
import com.inet.html.parser.converter.UrlValue;
import com.inet.html.utils.Logger;
import com.inet.html.views.BoxView;

import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import javax.annotation.SuppressFBWarnings;
import javax.swing.Action;
import javax.swing.JEditorPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.text.Element;

/**
 * Provides Hyperlink integration into {@link InetHtmlEditor}.
 */
public class LinkEditor extends MouseAdapter implements ElementEditor, EditPainter {

    /**
     * Modifier mask for the menu shortcut. A headless environment gets a fixed default instead of
     * asking the Toolkit.
     */
    private static int SHORTCUT_KEY_MASK;

    /**
     * Compared case-insensitively and stripped from the href before activation.
     */
    private static final String MSO_BLOCKED_LINK_PREFIX = "blocked::";

    static {
        if (!GraphicsEnvironment.isHeadless()) {
            SHORTCUT_KEY_MASK = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
        } else {
            // a default value
            SHORTCUT_KEY_MASK = 128;
        }
    }

    private JEditorPane editor;
    private Element anchor;
    private Element curElem;
    private String href;
    private boolean wasCtrlPressed;

    private Cursor newCursor;

    /**
     * {@inheritDoc}
     */
    @Override
    public HTML.Tag[] getHandledTags() {
        return new HTML.Tag[] {
                HTML.Tag.A
        };
    }

    @Override
    public MouseAdapter getMouseHandler() {
        return this;
    }

    @Override
    public boolean setSelectedView(BoxView view, Rectangle viewOutline, Element refElement) {
        // An element with an href becomes the anchor. The ENTERED event is fired on the next mouse
        // move, not here.
        if (refElement != null && refElement.getAttributes().getAttribute(HTML.Attribute.HREF) != null) {
            anchor = refElement;
            return true;
        }
        InetHtmlEditorKit kit = (InetHtmlEditorKit)editor.getEditorKit();
        editor.setCursor(kit.getDefaultCursor());
        // Fires EXITED for the link that was last entered before forgetting it. Always returns
        // true.
        if (curElem != null) {
            InetHtmlDocument hdoc = (InetHtmlDocument)editor.getDocument();
            editor.fireHyperlinkUpdate(createHyperlinkEvent(editor, hdoc, href, curElem, HyperlinkEvent.EventType.EXITED));
        }
        anchor = null;
        curElem = null;
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void mouseMoved(MouseEvent e) {
        boolean adjustCursor;

        InetHtmlEditorKit kit = (InetHtmlEditorKit)editor.getEditorKit();
        InetHtmlDocument hdoc = (InetHtmlDocument) editor.getDocument();

        boolean isCtrlPressed = (e.getModifiersEx() & SHORTCUT_KEY_MASK) != 0;
        boolean isEditable = editor.isEditable();
        adjustCursor = false;

        // The anchor changed since the last move, so exactly one EXITED or ENTERED event is fired
        // for this transition.
        if (anchor != curElem) {
            curElem = anchor;
            HyperlinkEvent linkEvent;

            if (anchor == null) {
                HyperlinkEvent exitEvent;
                href = null;
                exitEvent = createHyperlinkEvent(editor, hdoc, href, curElem, HyperlinkEvent.EventType.EXITED);
                editor.fireHyperlinkUpdate(exitEvent);
            } else {
                Object ref = anchor.getAttributes().getAttribute(HTML.Attribute.HREF);

                if (ref instanceof UrlValue) {
                    // Uses the original URI text. createHyperlinkEvent resolves it against the
                    // document base.
                    href = ((UrlValue)ref).getResolver().getOriginalURI();
                    newCursor = kit.getLinkCursor();
                } else {
                    href = ref.toString();
                    newCursor = kit.getLinkCursor();
                }
                linkEvent = createHyperlinkEvent(editor, hdoc, href, curElem, HyperlinkEvent.EventType.ENTERED);
                editor.fireHyperlinkUpdate(linkEvent);
            }

            // In an editable pane the link cursor appears only with the shortcut key held; a
            // read-only pane always shows it over a link.
            if (!isCtrlPressed && isEditable) {
                newCursor = kit.getDefaultCursor();
            }

            adjustCursor = true;
        } else if (isEditable) {
            // if the editor is editable then only change the mouse cursor when the ctrl status changes. Otherwise
            // the cursor stays the same and a change to link cursor is only done when a mouse is moved over a link
            // with ctrl key pressed.
            if (!wasCtrlPressed && isCtrlPressed && anchor != null && href != null) {
                newCursor = kit.getLinkCursor();
                adjustCursor = true;
            }

            // if the ctrl key is released set the default cursor.
            if (wasCtrlPressed && !isCtrlPressed) {
                newCursor = kit.getDefaultCursor();
                adjustCursor = true;
            }
        }

        // The cursor is set only when it actually differs from the current one.
        if (adjustCursor && editor.getCursor() != newCursor) {
            editor.setCursor(newCursor);
        }

        // Remembered so the next move can see the shortcut key being pressed or released.
        this.wasCtrlPressed = isCtrlPressed;
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        JEditorPane editor=(JEditorPane)e.getSource();

        // activate the link when clicked with the shortcut modifier or when the editor is read-only
        if (((e.getModifiersEx() & SHORTCUT_KEY_MASK) != 0 || !editor.isEditable())
            && curElem != null && href != null && anchor != null) {

            if (editor.getDocument() instanceof InetHtmlDocument) {
                // "BLOCKED::page.html" becomes "page.html", since the prefix check ignores case.
                if (href.toLowerCase().startsWith(MSO_BLOCKED_LINK_PREFIX)) {
                    href = href.substring(MSO_BLOCKED_LINK_PREFIX.length());
                }

                InetHtmlDocument hdoc = (InetHtmlDocument)editor.getDocument();
                InetHtmlEditorKit.ExtendedHyperlinkEvent linkEvent = createHyperlinkEvent(editor, hdoc, href, curElem, HyperlinkEvent.EventType.ACTIVATED);
                if (linkEvent != null) {
                    // A shortcut-click in a read-only pane or a middle-button click asks for a new
                    // tab. Shift, checked afterwards, overrides this with "_blank".
                    if ((!editor.isEditable() && (e.getModifiersEx() & SHORTCUT_KEY_MASK) != 0) || e.getButton() == MouseEvent.BUTTON2) {
                        linkEvent.setTarget("_newtab");
                    }
                    if ((e.getModifiersEx() & MouseEvent.SHIFT_DOWN_MASK) != 0) {
                        linkEvent.setTarget("_blank");
                    }
                    editor.fireHyperlinkUpdate(linkEvent);
                    editor.setToolTipText(null);
                }
            }
        }
    }

    /**
     * Creates a hyperlink event for the html document.
     *
     * @param html the editor that is the source of the event
     * @param hdoc the html document the link should belong to
     * @param href the ref of the element or a String containing a valid url
     * @param element the elment of the link
     * @param event the kind of event that will occur (e.g. ENTERED, EXITED, ACTIVATED)
     * @return a hyperlink event, its URL is null if no valid URL could be created
     */
    @SuppressFBWarnings(value="PATH_TRAVERSAL_IN", justification="The location is in fact user specified, since it's the href of a link element.")
    private InetHtmlEditorKit.ExtendedHyperlinkEvent createHyperlinkEvent( JEditorPane html, InetHtmlDocument hdoc, String href, Element element, HyperlinkEvent.EventType event ) {
        URL u = null;
        try {
            if (href != null) {
                if (href.startsWith("\\\\")) {
                    // The URL contains a UNC Path. Build a file URL without Authority.
                    u = new File(href).toURI().toURL();
                } else {
                    URL base = hdoc.getBase();
                    // A relative href is resolved against the document base. With a null base the
                    // href must be absolute, or MalformedURLException is thrown.
                    u = new URL(base ,href);
                    if( "file".equals( u.getProtocol() ) && href.startsWith( "#" ) ) {
                        // fix for file protocol within same document (anchor)
                        String baseFile = base.getFile();
                        String newFile = u.getFile();
                        // A fragment-only href that resolves outside the base file is rebuilt from
                        // it: base file "/docs/a.html" and "#top" give "/docs/a.html#top".
                        if( baseFile != null && newFile != null && !newFile.startsWith( baseFile ) ) {
                            u = new URL( base, baseFile + href );
                        }
                    }
                }
            }
        } catch (MalformedURLException m) {
            // An invalid href still produces an event, but with a null URL. The warning is logged
            // only at log level 2 or higher.
            if (Logger.doesLog(2)) {
                Logger.warning("Unable to create link event for invalid URL: "+ href);
            }
            u = null;
        }
        if (element != null && element.getAttributes().isDefined(HTML.Attribute.TITLE)) {
            // When the element has a title, it replaces the href as the event description. The URL
            // is already built, so it is unaffected.
            href = element.getAttributes().getAttribute(HTML.Attribute.TITLE).toString();
        }

        InetHtmlEditorKit.ExtendedHyperlinkEvent linkEvent = new InetHtmlEditorKit.ExtendedHyperlinkEvent(html,
                event, u, href, element);
        return linkEvent;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setEditor( JEditorPane editor ){
        this.editor = editor;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public EditPainter getPainter(){
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void paint( Graphics g ){
        // Currently we have nothing to paint.
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<Action> getMenuEntries(){
        return null;
    }
}
