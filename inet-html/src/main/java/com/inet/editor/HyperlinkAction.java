package com.inet.editor;

import com.inet.html.InetHtmlDocument;
import com.inet.html.InetHtmlEditorKit;
import com.inet.html.actions.InetHtmlAction;
import com.inet.html.css.ClassIDGenerator;
import com.inet.html.css.HTML;
import com.inet.html.parser.converter.ClassValue;
import com.inet.html.parser.converter.UrlValue;
import com.inet.html.utils.ElementUtils;
import com.inet.html.utils.Logger;
import com.inet.html.utils.URLUtils;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.net.URL;
import java.util.ArrayList;
import java.util.regex.Pattern;

import javax.swing.Action;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.text.BadLocationException;
import javax.swing.text.Caret;
import javax.swing.text.Element;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * Set a hyperlink. If the caret is on a link, then the attributes are updated. Otherwise the hyperlink is added at the
 * current position.
 */
public class HyperlinkAction extends InetHtmlAction {

  private static final long serialVersionUID = 1L;

  private static final String REMOVE_LINK = "remove";

  private static final Pattern EMAIL_PATTERN = Pattern.compile( "\\S{1,}@\\S{1,}\\.\\S{1,}" );

  /**
   * 
   * Create the action with the default name
   */
  public HyperlinkAction() {
    super( "hyperlink" );
    putValue( ACCELERATOR_KEY, KeyStroke.getKeyStroke( KeyEvent.VK_H, InetHtmlEditorKit.SHORTCUT_KEY_MASK + InputEvent.SHIFT_MASK ) );
  }

  @Override
  public Object getValue( String key ) {
    if( key == Action.SHORT_DESCRIPTION ) {
      return HtmlEditorUtils.getTranslation( "hyperlink" );
    }
    return super.getValue( key );
  }

  private Element findAnchorElement( InetHtmlDocument doc, int offset ) {
    Element e = ElementUtils.getLeafAt( doc.getDefaultRootElement(), offset );
    while( e != null && e.getAttributes().getAttribute( StyleConstants.NameAttribute ) != HTML.Tag.A ) {
      e = e.getParentElement();
    }
    return e;
  }

  private String getLink( Element anchor ) {
    Object href = anchor.getAttributes().getAttribute( HTML.Attribute.HREF );
    if( href != null ) {
      return href.toString();
    }
    return "";
  }

  /**
   * The ActionPerformed method in an abstract action class tailors the event to the designated operations in a text
   * component.
   * 
   * @param ev ActionEvent, not null
   */
  @Override
  public void actionPerformed( ActionEvent ev ) {
    JEditorPane text = getHtmlEditor( ev );
    if( text == null ) {
      UIManager.getLookAndFeel().provideErrorFeedback( null );
      return;
    }
    if( !(text.getDocument() instanceof InetHtmlDocument) ) {
      return;
    }

    InetHtmlDocument doc = (InetHtmlDocument)text.getDocument();
    Object defaultClass = doc.getProperty( InetHtmlDocument.PROPERTY_DEFAULT_STYLE_CLASS );

    // find the selected text
    Caret caret = text.getCaret();
    int selStart = Math.min( caret.getDot(), caret.getMark() );
    int selEnd = Math.max( caret.getDot(), caret.getMark() );
    // link is the A-node at the current position
    Element link = findAnchorElement( doc, selEnd > selStart ? selEnd - 1 : selStart );
    String origName = "";
    String name = "";
    String addresse = link != null ? getLink( link ) : null;
    boolean replace = false;
    boolean remove = false;
    boolean markerHasA = false;
    boolean dataOK = true;

    if( isInSameBlock( selStart, selEnd, doc ) ) {
      try {
        if( selEnd - selStart == 0 && link != null ) { // no selection or within a link
          // maximal link intervall
          selStart = link.getStartOffset();
          selEnd = link.getEndOffset();
          Element tmpLink;
          // Widens the range left and right over neighbouring anchors with the same href, so a
          // link split into several A elements is edited as one. Anchors with another href stop
          // the walk.
          while( selStart > 0 && (tmpLink = findAnchorElement( doc, selStart - 1 )) != null && addresse.equals( getLink( tmpLink ) ) ) {
            selStart = tmpLink.getStartOffset();
          }
          // Stops at doc.getLength(), so the lookup at selEnd never goes past the document end.
          while( selEnd < doc.getLength() && (tmpLink = findAnchorElement( doc, selEnd )) != null
              && addresse.equals( getLink( tmpLink ) ) ) {
            selEnd = tmpLink.getEndOffset();
          }
        }
        name = doc.getText( selStart, selEnd - selStart );
        origName = name;
        // A trailing newline means the range took in the end-of-paragraph marker. It is cut from
        // the name and from selEnd, and markerHasA makes sure any A attribute on it is removed
        // later.
        if( origName.endsWith( "\n" ) ) {
          origName = origName.substring( 0, origName.length() - 1 );
          name = origName;
          selEnd--;
          markerHasA = true; // remove marker from document end
        }
      } catch( BadLocationException e ) {
        if( Logger.doesLog( 1 ) ) {
          Logger.error( e );
        }
      }
    } else {
      // A range spanning blocks is never merged. The text is replaced by the dialog's name, and
      // origName stays empty.
      replace = true;
    }
    do {
      if( addresse == null ) {
        if( name != null && name.length() > 0 ) {
          try {
            URL url = new URL( name.trim() );
            url.toURI();
            addresse = url.toString();
          } catch( Exception e ) {// not a valid url?
            String potentialAddress = name.trim();
            if( potentialAddress.length() > 0 && EMAIL_PATTERN.matcher( potentialAddress ).matches() ) {
              addresse = "mailto:" + potentialAddress;
            } else {
              addresse = "http://";
            }
          }
        } else {
          addresse = "http://";
        }
      }
      String[] result = requestAdresseAndName( text, addresse, name );
      name = result[1];
      addresse = result[0];
      dataOK = true;
      if( name == null ) { // cancel
        return;
      }
      // Identity comparison is intended: only the REMOVE_LINK constant returned by
      // requestAdresseAndName matches, not a name the user typed as "remove".
      if( name == REMOVE_LINK ) {
        remove = true;
        dataOK = true;
        break;
      }
      // Get the dialog parent via bubbling up until we hit en scrollpane
      Container parent = text;
      // Climbs to the first JScrollPane, or to the top when there is none, then one step further
      // so error dialogs are centred on the scroll pane's container.
      while( parent != null && !(parent instanceof JScrollPane) && parent.getParent() != null ) {
        parent = parent.getParent();
      }
      if( parent != null && parent.getParent() != null ) {
        parent = parent.getParent();
      }
      if( (replace && link != null) || name.trim().length() != 0 ) {
        if( addresse == null || addresse.length() == 0 || addresse.equals( "http://" ) ) {
          JOptionPane.showMessageDialog( parent, HtmlEditorUtils.getTranslation( "HyperlinkInputDialog.error.emptyAdress" ),
                                         HtmlEditorUtils.getTranslation( "HyperlinkInputDialog.error.emptyAdress.title" ),
                                         JOptionPane.ERROR_MESSAGE );
          dataOK = false;
        }
      } else {
        JOptionPane.showMessageDialog( parent, HtmlEditorUtils.getTranslation( "HyperlinkInputDialog.error.emptyName" ),
                                       HtmlEditorUtils.getTranslation( "HyperlinkInputDialog.error.emptyName.title" ),
                                       JOptionPane.ERROR_MESSAGE );
        dataOK = false;
      }

      // Encoding happens each pass, so an invalid entry is shown again already encoded.
      addresse = URLUtils.safeEncode( addresse );
    } while( !dataOK );
    try {
      SimpleAttributeSet anchor = new SimpleAttributeSet();
      anchor.addAttribute( StyleConstants.NameAttribute, HTML.Tag.A );
      // Removes the A attribute from the newline marker cut from the range above, so the link does
      // not run into the next paragraph.
      if( markerHasA ) {
        doc.removeElement( anchor, selEnd, selEnd + 1, true );
      }
      if( remove ) {
        doc.removeElement( anchor, selStart, selEnd, true );
      } else {
        anchor.addAttribute( HTML.Attribute.HREF, new UrlValue( addresse, doc.getBase() ) );
        ClassValue classValue = new ClassValue();
        if( defaultClass != null ) {
          classValue.addClass( defaultClass );// add current style class to link
        }
        Element parent = ElementUtils.findSharedParagraph( selStart, selEnd - selStart, doc.getDefaultRootElement() );
        if( parent != null ) { // add style classes specific to the editor
          Object parentClassObj = parent.getAttributes().getAttribute( HTML.Attribute.CLASS );
          if( parentClassObj instanceof ClassValue ) {
            ArrayList<Object> classNames = ((ClassValue)parentClassObj).getClassNames();
            for( Object className : classNames ) {
              String classNameString = className.toString();
              // Only generator-prefixed classes of the shared paragraph are copied to the link;
              // other paragraph classes stay on the paragraph.
              if( ClassIDGenerator.WEBENGINE_PREFIX_PATTERN.matcher( classNameString ).matches() ) {
                classValue.addClass( classNameString );
              }
            }
          }
        }
        if( classValue.getClassNames() != null && classValue.getClassNames().size() > 0 ) {
          anchor.addAttribute( HTML.Attribute.CLASS, classValue );
        }
        // Text changed in the dialog, or a multi-block range, needs replace; otherwise the
        // existing text keeps its content and only gets the anchor attributes.
        if( replace || !origName.equals( name ) ) {
          // Attributes are not merged if the text is replaced. Setting the same text with the HyperlinkInputDialog
          // results in the addition of a link element.
          doc.replace( selStart, selEnd - selStart, name, anchor );
        } else {
          doc.setCharacterAttributes( selStart, selEnd - selStart, anchor, false, true );
        }

      }
    } catch( Exception ex ) {
      if( Logger.doesLog( 1 ) ) {
        Logger.error( ex );
      }
      UIManager.getLookAndFeel().provideErrorFeedback( null );
    }
  }

  /**
   * True only when both offsets lie in one paragraph and the content boundaries of pos1 and pos2
   * give a non-empty range inside it.
   */
  private boolean isInSameBlock( int pos1, int pos2, InetHtmlDocument doc ) {
    Element pLeft = doc.getParagraphElement( pos1 );
    Element pRight = doc.getParagraphElement( pos2 );
    if( pLeft != pRight ) {
      return false;
    }
    return doc.getUpperContentBoundary( pos1, pLeft ) > doc.getLowerContentBoundary( pos2, pLeft );
  }

  /**
   * This method opens a dialog where the hyperlink adress can be modified.
   * 
   * @param text the HtmlEditor
   * @param addresse the initial content of the address field
   * @param name the initial content of the name field
   * @return String[] which has at pos 0 addresse and at pos 1 name
   */
  private String[] requestAdresseAndName( JEditorPane text, String addresse, String name ) {
    // On cancel both entries stay null, which the caller treats as cancel.
    String[] result = new String[2];
    HyperlinkInputDialog hyperlinkInputDialog = new HyperlinkInputDialog( addresse, name );
    int choice = hyperlinkInputDialog.showDialog( text );
    if( choice == HyperlinkInputDialog.OK_OPTION ) {
      result[0] = hyperlinkInputDialog.getUrl();
      result[1] = hyperlinkInputDialog.getDisplaytext();
    }
    if( choice == HyperlinkInputDialog.REMOVE_LINK_OPTION ) {
      // Both slots carry the same constant so the caller can detect removal by identity.
      result[0] = REMOVE_LINK;
      result[1] = REMOVE_LINK;
    }
    return result;
  }
}
