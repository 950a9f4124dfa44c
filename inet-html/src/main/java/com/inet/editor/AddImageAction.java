/*
 * Swing action that inserts an image file from the local file system into an HTML text component.
 * It first finds the target editor, either from the event or by walking up the component
 * hierarchy. The walk follows popup-menu invokers, so it can climb from a popup back to the
 * editor. It then shows a file chooser limited to image extensions and hands the chosen file to
 * the editor's InetHtmlTransferHandler, which covers the current selection range. The action
 * counts as enabled only when any installed security manager allows reading the user.home
 * property. The last import directory is held in a static field shared by every instance.
 */
package com.inet.editor;

import com.inet.html.InetHtmlEditorKit;
import com.inet.html.InetHtmlTransferHandler;
import com.inet.html.actions.InetHtmlAction;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.Locale;
import java.util.TreeSet;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JFileChooser;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.filechooser.FileFilter;
import javax.swing.text.Caret;
import javax.swing.text.JTextComponent;

/**
 * Shows an dialog for adding an image from the local file system to an html editor component.
 *
 */
public class AddImageAction extends InetHtmlAction {
    private static final long serialVersionUID = 1L;
    /**
     * Parent directory of the last imported file. It starts as null, so the first dialog opens at
     * the chooser's default directory.
     */
    private static File lastDir = null;

    /**
     * Create a new AddImageAction
     */
    public AddImageAction() {
        super("addimage");
        putValue(Action.SHORT_DESCRIPTION, HtmlEditorUtils.getTranslation("addimage"));
        putValue(Action.NAME, HtmlEditorUtils.getTranslation("addimage"));
        putValue(Action.SMALL_ICON, HtmlEditorUtils.getResourceImage("addimage.gif"));
        // shortcut key + G
        putValue(AbstractAction.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_G, InetHtmlEditorKit.SHORTCUT_KEY_MASK));
    }

    /**
     * With a security manager installed, a denied user.home read reports disabled whatever the
     * inherited state. Any exception here counts as a denial, not only SecurityException.
     */
    @Override
    public boolean isEnabled() {

        if (System.getSecurityManager() != null) {
            try {
                System.getSecurityManager().checkPropertyAccess("user.home");
                return super.isEnabled();
            } catch (Exception e) {
                return false;
            }
        }

        return super.isEnabled();
    }

    /**
     * A denied user.home read forces the action disabled even when enable is true.
     */
    @Override
    public void setEnabled(boolean enable) {
        try {

            if (System.getSecurityManager() != null) {
                System.getSecurityManager().checkPropertyAccess("user.home");
            }

            super.setEnabled(enable);
        } catch (SecurityException se) {
            super.setEnabled(false);
        }
    }

    /**
     * {@inheritDoc}
     */
    public void actionPerformed(ActionEvent e) {

        // A source that is not a Component ends the action silently, with no error feedback.
        Object source = e.getSource();
        if (!(source instanceof Component)) {
            return;
        }
        Component com = (Component)source;

        JTextComponent c = getHtmlEditor(e);

        // BaseEditor also has toolbar which isn't a child container of BaseEditor.
        // So BaseEditor isn't available as parent therefore we must search the
        // base editor by checking all possible parent components
        if (c == null) {
            if (com instanceof Container) {
                Container pane = (Container)com;
                // The loop stops at the first BaseEditor or JTextComponent, or at the root
                // container. It also stops with pane set to null when a popup's invoker is not a
                // Container. A popup menu's parent is not the component that opened it, so the
                // walk jumps to the invoker. For example, a menu item in a popup opened from a
                // toolbar button reaches the button and then climbs its parents to the BaseEditor.
                while (pane != null && !(pane instanceof BaseEditor) && !(pane instanceof JTextComponent)) {
                    if (pane instanceof JPopupMenu) {
                        // check for invoker which may be toolbar or other BaseEditor Component
                        Component invoker = ((JPopupMenu)pane).getInvoker();
                        if (invoker instanceof Container) {
                            pane = (Container)invoker;
                            continue;
                        } else {
                            pane = null;
                            continue;
                        }
                    }
                    // Breaking here leaves pane at the root, which the type checks below then
                    // test. A root that is neither type leaves c null.
                    if (pane.getParent() == null) {
                        break;
                    }
                    pane = pane.getParent();
                }
                if (pane != null && pane instanceof BaseEditor) {
                    c = ((BaseEditor)pane).getEditor();
                }
                if (pane != null && pane instanceof JTextComponent) {
                    c = (JTextComponent)pane;
                }
            }
        }

        // importFile is only available on InetHtmlTransferHandler, so any other handler gets error
        // feedback and no dialog is shown.
        if (c == null || !(c.getTransferHandler() instanceof InetHtmlTransferHandler)) {
            UIManager.getLookAndFeel().provideErrorFeedback(null);
            return;
        }
        JFileChooser fileChooser = new JFileChooser();
        if (lastDir != null) {
            fileChooser.setCurrentDirectory(lastDir);
        }
        fileChooser.setAcceptAllFileFilterUsed(false);
        fileChooser.setDialogTitle(HtmlEditorUtils.getTranslation("addimage"));
        fileChooser.setDialogType(JFileChooser.OPEN_DIALOG);
        fileChooser.setMultiSelectionEnabled(false);

        // Directories can be selected too, but an approved directory fails the isFile check
        // further down, so nothing is imported.
        fileChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
        fileChooser.setFileFilter(new FileFilter() {

            public String getDescription() {
                // The set is sorted through a TreeSet and upper-cased. For example, types {"png",
                // "gif"} produce the translated label followed by " (GIF, PNG)".
                StringBuffer result = new StringBuffer(HtmlEditorUtils.getTranslation("imagefiles"));
                result.append(" (");
                int count = 0;
                TreeSet<String> names = new TreeSet<>();
                names.addAll(InetHtmlTransferHandler.IMAGE_TYPES);
                for (String name : names) {
                    if (count > 0) {
                        result.append(", ");
                    }
                    result.append(name.toUpperCase(Locale.US));
                    count++;
                }
                result.append(")");

                return result.toString();
            }

            // Directories are always accepted so the user can navigate. A file needs an extension
            // after its last dot, at a position above zero, so ".png" is rejected. The extension
            // is lower-cased before lookup, so "photo.JPG" matches when "jpg" is listed.
            public boolean accept(File f) {
                if (f.isDirectory()) {
                    return true;
                }
                if (f.isFile()) {
                    String fileName = f.getName();
                    int pos = fileName.lastIndexOf('.');
                    if (pos > 0) {
                        String ext = fileName.substring(pos + 1);
                        if (ext != null && ext.length() > 0 && InetHtmlTransferHandler.IMAGE_TYPES.contains(ext.toLowerCase())) {
                            return true;
                        }
                    }
                }
                return false;
            }
        });

        // search scroll pane to get parent component
        Container pane = c;
        // The dialog is placed over the nearest JScrollPane ancestor, or the topmost ancestor when
        // there is none.
        while (pane != null && !(pane instanceof JScrollPane)) {
            if (pane.getParent() == null) {
                break;
            }
            pane = pane.getParent();
        }

        int choice = fileChooser.showOpenDialog(pane);
        // This cast cannot fail, because the handler type was checked before the dialog opened.
        InetHtmlTransferHandler thandler = ((InetHtmlTransferHandler)c.getTransferHandler());
        if (choice == JFileChooser.APPROVE_OPTION) {
            File file = fileChooser.getSelectedFile();
            // The chooser can return a typed name that does not exist, or a directory, so the file
            // is re-checked before import.
            if (file != null && file.exists() && file.canRead() && file.isFile()) {
                Caret caret = c.getCaret();
                // Mark and dot are ordered by the selection direction, so min and max normalize
                // them. For example, mark 10 and dot 4 give the range 4 to 10. With no selection,
                // both equal the caret position.
                int maxPos = Math.max(caret.getMark(), caret.getDot());
                int minPos = Math.min(caret.getMark(), caret.getDot());
                thandler.importFile(file, c.getDocument(), minPos, maxPos, false, true);

                // reference last dir
                file = file.getParentFile();
                if (file != null) {
                    lastDir = file;
                }
            }
        }
    }
}
