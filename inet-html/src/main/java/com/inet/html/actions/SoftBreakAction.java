/*
 * Inserts a line break at the caret of an HTML editor. It finds the block and any link around the
 * caret and checks whether the caret sits at the link's end. If so, break markup goes after the
 * link or before the block's end; otherwise it is pasted at the caret. Any failure ends in
 * look-and-feel error feedback.
 */
package com.inet.html.actions;

import com.inet.html.InetHtmlDocument;
import com.inet.html.css.HTML;
import com.inet.html.utils.ElementUtils;
import com.inet.html.utils.Logger;

import java.awt.event.ActionEvent;

import javax.swing.UIManager;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.JTextComponent;

public class SoftBreakAction extends InetHtmlAction {

  private static final long serialVersionUID = 1L;

  private static final String BREAK = "</BR>";

  public SoftBreakAction() {
    super( "insert-softbreak" );
  }

  /*
   * (non-Javadoc)
   * @see com.inet.html.actions.InetHtmlAction#actionPerformed(java.awt.event.ActionEvent)
   */
  @Override
  public void actionPerformed( ActionEvent ev ) {
    JTextComponent comp = getHtmlEditor( ev );
    boolean done = false;
    Document doc = comp.getDocument();
    if( doc instanceof InetHtmlDocument ) {
      int pos = comp.getCaretPosition();
      try {
        InetHtmlDocument htmlDoc = (InetHtmlDocument)doc;
        Element pElement;
        Element leaf = ElementUtils.getLeafAt( doc.getDefaultRootElement(), pos );
        Element aElement = ElementUtils.findParentByTag( leaf, HTML.Tag.A );
        pElement = ElementUtils.findNextHigherBlock( leaf );
        int pEnd = pElement.getEndOffset();
        // A block's last offset holds its closing newline, so a block spanning 10 to 20 puts its
        // end at caret 19.
        boolean isAtEnd = pos == pEnd - 1;
        // The link ends at pos mid-block, but at pos + 1 at the block end, where it also covers
        // the newline.
        boolean stopLink = aElement != null
            && (isAtEnd && aElement.getEndOffset() == pos + 1
                || !isAtEnd && aElement.getEndOffset() == pos);
        if( stopLink ) {
          if( isAtEnd ) {
            htmlDoc.insertBeforeEnd( pElement, BREAK + BREAK );
          } else {
            htmlDoc.insertAfterEnd( aElement, BREAK );
          }
        } else {
          if( isAtEnd ) {
            htmlDoc.pasteHTML( BREAK, pos, pos, null );
          }
          htmlDoc.pasteHTML( BREAK, pos, pos, null );

        }
        if( isAtEnd ) {
          comp.setCaretPosition( comp.getCaretPosition() - 1 );
        }
        done = true;
      } catch( Exception e ) {
        Logger.error( e );
      }
    }
    // Stays false for documents of another type and after any caught exception.
    if( !done ) {
      UIManager.getLookAndFeel().provideErrorFeedback( comp );
    }
  }

}
