/*
 * Splits the paragraph at the caret of an InetHtmlDocument after deleting any selection. It
 * carries the editor kit's input attributes into the new paragraph unless the caret sits right
 * after a link that closes its paragraph. Caret listeners are then notified explicitly with the
 * current selection. A read-only editor gets error feedback; with no editor or another document
 * type, the optional default action handles the event.
 */
package com.inet.html.actions;

import com.inet.editor.BaseEditor;
import com.inet.html.InetHtmlDocument;
import com.inet.html.InetHtmlEditorKit;
import com.inet.html.css.HTML;
import com.inet.html.utils.ElementUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.JEditorPane;
import javax.swing.UIManager;
import javax.swing.event.CaretListener;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * Performs a paragraph break in an {@link InetHtmlDocument}, otherwise delegates to the default action.
 */
public class EnterAction extends InetHtmlAction
{

  private static final long serialVersionUID = 1L;

  /**
   * May be null, in which case the fallback does nothing.
   */
  private final Action defaultAction;

  /**
   * Overwritten on each call; it holds the editor of the most recent event.
   */
  private JEditorPane editor;

  /**
   * @param defaultAction the default action that should be executed when the key was not pressed in a {@link JEditorPane}
   */
  public EnterAction( Action defaultAction )
  {
    super( DefaultEditorKit.insertBreakAction );
    this.defaultAction = defaultAction;
  }

  /**
   * Creates an instance without defaultAction
   */
  public EnterAction()
  {
    super( DefaultEditorKit.insertBreakAction );
    defaultAction = null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void actionPerformed( ActionEvent ev )
  {
    editor = getHtmlEditor( ev );
    if( editor != null )
    {
      if( !editor.isEditable() )
      {
        UIManager.getLookAndFeel().provideErrorFeedback( editor );
        return;
      }
      // Read before the selection is deleted; the break then happens at the old selection start,
      // for example at 5 when 5..9 was selected.
      int offset = editor.getSelectionStart();
      int len = editor.getSelectionEnd() - offset;
      if( len > 0 )
      {
        // delete selection if any
        editor.replaceSelection( "" );
      }
      Document doc = editor.getDocument();
      if( doc instanceof InetHtmlDocument )
      {
        InetHtmlEditorKit kit = (InetHtmlEditorKit)editor.getEditorKit();
        MutableAttributeSet atts = kit.getInputAttributes();
        // A snapshot of the input attributes from before the break, merged back afterwards when
        // doCopy stays true.
        SimpleAttributeSet copy = new SimpleAttributeSet( atts );

        // check if in the paragraph is an A element at end, if yes, don't copy the attributes
        boolean doCopy = true;
        Element root = doc.getRootElements()[0];
        Element elem = ElementUtils.getLeafAt( root, offset );
        if( elem != null && offset > 0 )
        {
          Element parent = elem.getParentElement();
          // Matches a caret just before the paragraph's closing character in a non-empty
          // paragraph, for example offset 20 in a paragraph spanning 10..21.
          if( offset == parent.getEndOffset() - 1 && offset > parent.getStartOffset() )
          {
            Element elemPrevOffs = ElementUtils.getLeafAt( parent, offset - 1 );
            Element prevParent = elemPrevOffs.getParentElement();
            // A link whose element ends exactly at the caret keeps its attributes out of the new
            // paragraph.
            if( prevParent.getAttributes().containsAttribute( StyleConstants.NameAttribute, HTML.Tag.A ) && prevParent.getEndOffset() == offset )
            {
              doCopy = false;
            }
          }
        }

        InetHtmlDocument document = (InetHtmlDocument)doc;
        document.performParagraphBreak( offset );
        if( doCopy )
        {
          // Merges the snapshot back into the kit's live input attribute set.
          atts.addAttributes( copy );
        }

        CaretListener[] listeners = editor.getCaretListeners();
        if( listeners != null )
        {
          // Built from the selection as it stands after the break.
          BaseEditor.SimpleCaretEvent event = new BaseEditor.SimpleCaretEvent( editor, editor.getSelectionStart(), editor.getSelectionEnd() );
          for( CaretListener l : listeners )
          {
            l.caretUpdate( event );
          }
        }
        // Returning here keeps the default action from also running.
        return;
      }
    }
    // Fall back
    if( defaultAction != null )
    {
      defaultAction.actionPerformed( ev );
    }
  }
}
