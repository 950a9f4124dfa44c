/*
 * Shows text in an editable, line-numbered pane inside a modal dialog and, when attached to an
 * editable text component, writes the edited text back to it. Callers pass the target with
 * setEditor, load text with setSourceCode, then open the dialog with showDialog. A document
 * listener enables Apply on every change. The shared okApplyAction copies the pane text to the
 * target on Apply or OK and hides the dialog on OK or Cancel. Undo and redo are bound to shortcut
 * keys, and Escape disposes the dialog.
 */
package com.inet.editor;

import com.inet.html.InetHtmlEditorKit;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AbstractDocument;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;
import javax.swing.undo.UndoManager;
import javax.swing.undo.UndoableEdit;

/**
  * A dialog that shows the source code. Also modifications are allowed.
  *
  */

public class SourceCodeDialog extends JDialog
{
    private static final long serialVersionUID = 1L;
    private JTextPane        textpane;

    /**
     * Owner given to the constructor, used only to center the dialog in showDialog.
     */
    private Window           window;

    /** wordwrap - set to false by default
     */
    private boolean          wordwrap = false;

    private JCheckBox        cbWrap;
    private JScrollPane      scrollPane;
    private JTextComponent   textcomponent = null;
    private JButton          btApply, btOK, btCancel, btConvert;
    private JToolBar         toolbar;
    private UndoManager      undoManager;

    private ActionListener   okApplyAction = new ActionListener()
    {
        @Override
        public void actionPerformed(ActionEvent e)
        {
            // Copies only when a target exists, Apply is enabled (edits are pending) and visible
            // (the target is editable), and the source is not Cancel. Example: typing then
            // pressing OK copies and hides; pressing OK with no edits only hides.
            if( textcomponent != null && btApply.isEnabled() && btApply.isVisible() && e.getSource() != btCancel )
            {
                String text = textpane.getText();
                textcomponent.setText(text);
                // Disabling Apply after copying means a later OK click does not copy the same text
                // a second time.
                btApply.setEnabled(false);
            }
            // Apply leaves the dialog open; OK and Cancel hide it through the setVisible override,
            // which also empties the pane.
            if(e.getSource() == btOK || e.getSource() == btCancel) SourceCodeDialog.this.setVisible(false);
        }
    };

    private final static boolean DEBUG_MODE = true;


    /** creates a new SourceCodeDialog */
    public SourceCodeDialog( JFrame frame)
    {
        super(frame);
        this.window = frame;
        initGui();
    }

    /** creates a new SourceCodeDialog */
    public SourceCodeDialog( Frame frame)
    {
        super(frame);
        this.window = frame;
        initGui();
    }

    /** creates a new SourceCodeDialog */
    public SourceCodeDialog( JDialog frame)
    {
        super(frame);
        this.window = frame;
        initGui();
    }

    /**
     * An editable target shows Apply and Cancel and makes the pane editable; a null or read-only
     * target hides those buttons and Convert, leaving a view-only dialog whose OK only closes it.
     */
    public void setEditor(JTextComponent textcomponent)
    {
        this.textcomponent = textcomponent;
        if(textcomponent != null && textcomponent.isEditable())
        {
            btApply.setVisible(true);
            btCancel.setVisible(true);
            textpane.setEditable(true);
            try
            {
                // Convert appears only when the system property "debug" is exactly "true"; reading
                // the property can throw SecurityException, which leaves the button hidden.
                if("true".equals(System.getProperty("debug"))) btConvert.setVisible(true);
            }
            catch(SecurityException noBigDeal)
            {
                // property not readable - the convert button stays hidden
            }
        }
        else
        {
            btApply.setVisible(false);
            btCancel.setVisible(false);
            btConvert.setVisible(false);
            textpane.setEditable(false);
        }
    }

    @Override
    public void setVisible(boolean b)
    {
        if(b == false)
        {
            // Clearing the text fires the document listener and re-enables Apply; the next
            // setSourceCode disables it again.
            textpane.setText("");
        }
        else
        {
            // Focus is requested through the event queue, so the request is processed after the
            // dialog has been made visible rather than before.
            SwingUtilities.invokeLater( new Runnable()
            {
                @Override
                public void run()
                {
                    textpane.requestFocus();
                }
            });
        }
        super.setVisible(b);
    }

    private void initGui()
    {
        this.setTitle(HtmlEditorUtils.getTranslation("sourcecode"));
        setModal(true);

        final JPanel contentPane = (JPanel)getContentPane();
        contentPane.setLayout(new BorderLayout());

        toolbar = new JToolBar();
        toolbar.setFloatable(false);

        cbWrap = new JCheckBox(HtmlEditorUtils.getTranslation("autowordwrap"), wordwrap);
        cbWrap.setContentAreaFilled(false);
        cbWrap.addActionListener(new AbstractAction()
        {
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(ActionEvent e)
            {
                // Only the flag changes here; relayout and updateUI make the pane ask
                // getScrollableTracksViewportWidth again, so wrapping switches at once.
                wordwrap = cbWrap.isSelected();
                scrollPane.doLayout();
                textpane.updateUI();
            }

        });
        toolbar.add(cbWrap);

        btConvert = new JButton(HtmlEditorUtils.getTranslation("convertToInline"));
        btConvert.addActionListener(new AbstractAction()
        {

            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(ActionEvent e)
            {
                if(textcomponent != null)
                {
                    String text = textpane.getText();
                    textpane.setText(HtmlConverter.html2inlinedHtml(text));
                    // setText already fires the document listener, so Apply is enabled either way,
                    // and the converted text can then be copied back.
                    btApply.setEnabled(true);
                }
            }

        });
        btConvert.setVisible(false);
        toolbar.add(btConvert);
        contentPane.add(toolbar, BorderLayout.NORTH);

        textpane = new LineNumTextPane()
        {
            private static final long serialVersionUID = 9134047444951675867L;

            @Override
            public boolean getScrollableTracksViewportWidth()
            {
                // True makes the pane's width follow the viewport so long lines wrap; false lets
                // it grow wider and scroll horizontally.
                return wordwrap;
            }
        };
        textpane.setEditable(true);
        Document document = textpane.getDocument();
        // Every insert, removal or attribute change enables Apply, including the programmatic
        // setText calls in setSourceCode, Convert and hiding.
        document.addDocumentListener(new DocumentListener()
        {
            @Override
            public void removeUpdate(DocumentEvent e)
            {
                btApply.setEnabled(true);
            }

            @Override
            public void insertUpdate(DocumentEvent e)
            {
                btApply.setEnabled(true);
            }

            @Override
            public void changedUpdate(DocumentEvent e)
            {
                btApply.setEnabled(true);
            }
        });
        undoManager = new UndoManager()
        {
            private static final long serialVersionUID = 1L;

            @Override
            public synchronized boolean addEdit(UndoableEdit anEdit)
            {
                // Attribute-only CHANGE events are refused, and the listener drops them, so undo
                // and redo step only over inserts and removals.
                if ((anEdit instanceof AbstractDocument.DefaultDocumentEvent))
                {
                    AbstractDocument.DefaultDocumentEvent docevent = (AbstractDocument.DefaultDocumentEvent) anEdit;
                    if( docevent.getType() == DocumentEvent.EventType.CHANGE ) return false;
                }
                return super.addEdit(anEdit);
            }
        };
        document.addUndoableEditListener(undoManager);

        scrollPane = new JScrollPane(textpane);

        contentPane.add(scrollPane);
        scrollPane.setPreferredSize(new Dimension(600,400));

        InputMap inputMap = textpane.getInputMap();
        // These bindings use the pane's focused input map, so Ctrl/Cmd+Z, Ctrl/Cmd+Y and Escape
        // act only while the text pane has focus; each key name maps to an action registered
        // below.
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_Z, InetHtmlEditorKit.SHORTCUT_KEY_MASK), "undo");
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_Y, InetHtmlEditorKit.SHORTCUT_KEY_MASK), "redo");
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cancel");
        ActionMap actionMap = textpane.getActionMap();
        actionMap.put("undo", new AbstractAction()
        {
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(ActionEvent e)
            {
                // canUndo and canRedo guards keep the manager from throwing CannotUndoException or
                // CannotRedoException when the history is empty.
                if(undoManager.canUndo()) undoManager.undo();
            }
        });
        actionMap.put("redo", new AbstractAction()
        {
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(ActionEvent e)
            {
                if(undoManager.canRedo()) undoManager.redo();
            }
        });
        actionMap.put("cancel", new AbstractAction()
        {
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(ActionEvent e)
            {
                // Escape closes the dialog without copying any edits to the target.
                dispose();
            }
        });

        JPanel pnlControl = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 5));

        btCancel = new JButton(HtmlEditorUtils.getTranslation("cancel"));
        btCancel.addActionListener(okApplyAction);
        pnlControl.add(btCancel);
        btApply = new JButton(HtmlEditorUtils.getTranslation("applyChanges"));
        btApply.addActionListener(okApplyAction);
        // Apply starts disabled until the first document change.
        btApply.setEnabled(false);
        pnlControl.add(btApply);
        btOK = new JButton(HtmlEditorUtils.getTranslation("ok"));
        btOK.addActionListener(okApplyAction);
        pnlControl.add(btOK);
        contentPane.add(pnlControl, BorderLayout.SOUTH);
    }

    /**
     * @param code the source code to show
     */
    public void setSourceCode(String code)
    {
        // setText triggers the document listener, so Apply is disabled and the undo history
        // discarded only afterwards. This makes the loaded code the baseline, with no pending
        // change and nothing to undo back past it.
        textpane.setText(code);
        textpane.setContentType("text/plain");
        // Caret at offset 0 scrolls the view to the start of the code instead of the end left by
        // setText.
        this.textpane.setCaretPosition(0);
        btApply.setEnabled(false);
        undoManager.discardAllEdits();
    }

    /**
     * Show the dialog
     */
    public void showDialog()
    {
        // pack sizes the dialog from the scroll pane's 600x400 preferred size plus the toolbar and
        // button row. On a modal dialog, setVisible(true) blocks the caller until the dialog is
        // hidden.
        super.pack();
        super.setLocationRelativeTo(window);
        textpane.updateUI();
        setVisible(true);
    }
}
