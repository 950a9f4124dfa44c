/*
 * Popup-menu entry for editing an existing hyperlink. It is enabled only when both ends of the
 * editor's selection resolve to one and the same anchor element that defines an href. When run, it
 * hands the event to whatever action the editor's action map holds under "hyperlink". The only
 * state is the editor passed to the constructor, which both methods read.
 */
package com.inet.editor;

import com.inet.html.InetHtmlDocument;
import com.inet.html.css.HTML;
import com.inet.html.utils.ElementUtils;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JEditorPane;
import javax.swing.text.Element;
import javax.swing.text.StyleConstants;

/**
 * Action for the Popup menu which opens the hyperlinkDialog
 * 
 */
public class HyperlinkActionPopup extends AbstractAction {
  private static final long serialVersionUID = 1428792977186450745L;

  /**
   * The name for the action.
   */
  public static final String NAME = "popupHyperlinkAction";

  private final JEditorPane editor;

  /**
   * Create the action with the default name
   * 
   * @param editor the editor with the content the action is applied for
   */
  public HyperlinkActionPopup( JEditorPane editor ) {
    this.editor = editor;

    putValue( ACCELERATOR_KEY, null );
    putValue( Action.NAME, HtmlEditorUtils.getTranslation( "popup.hyperlinkpopup" ) );
    putValue( SHORT_DESCRIPTION, HtmlEditorUtils.getTranslation( "popup.hyperlinkpopupHelp" ) );
    putValue( SMALL_ICON, HtmlEditorUtils.getResourceImage( "hyperlinkpopupimage.gif" ) );
  }

  /**
   * Climbs from the leaf at the offset through its parents until an element named A is found;
   * returns null when no ancestor is an anchor.
   */
  private Element findAnchorElement( InetHtmlDocument doc, int offset ) {
    Element e = ElementUtils.getLeafAt( doc.getDefaultRootElement(), offset );
    while( e != null && e.getAttributes().getAttribute( StyleConstants.NameAttribute ) != HTML.Tag.A ) {
      e = e.getParentElement();
    }
    return e;
  }

  @Override
  public boolean isEnabled() {
    // find the selected text
    if( editor != null && editor.getDocument() instanceof InetHtmlDocument ) {
      InetHtmlDocument doc = (InetHtmlDocument)editor.getDocument();
      Element start = findAnchorElement( doc, editor.getSelectionStart() );
      Element end = findAnchorElement( doc, editor.getSelectionEnd() );
      // Identity, not equal hrefs, is required: a selection spanning two adjacent anchors with the
      // same address still leaves the entry disabled.
      if( start != null && start == end && start.getAttributes().isDefined( HTML.Attribute.HREF ) ) {
        return true;
      }
    }
    return false;
  }

  @Override
  public void actionPerformed( ActionEvent e ) {
    // If nothing is registered under "hyperlink", the event is silently dropped.
    Action hyperlinlEaction = editor.getActionMap().get( "hyperlink" );
    if( hyperlinlEaction != null ) {
      hyperlinlEaction.actionPerformed( e );
    }
  }
}
