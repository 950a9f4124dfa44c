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

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.net.URL;
import java.util.regex.Pattern;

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
 * Open a dialog to type in a URL and add it as hyperlink.
 */
public class HyperlinkAction extends InetHtmlAction {

  /**
   * Used for interface Serializable
   */
  private static final long serialVersionUID = 1L;

  /**
   * Value returned from the input dialog if the user clicks the remove link button.
   */
  private static final String REMOVE_LINK = "remove";
  private static final Pattern EMAIL_PATTERN = Pattern.compile("\\S{1,}@\\S{1,}\\.\\S{1,}");

  /**
   * AddLink Action
   */
  public HyperlinkAction() {
    super( "hyperlink" );

    putValue( ACCELERATOR_KEY,
              KeyStroke.getKeyStroke( KeyEvent.VK_H, InetHtmlEditorKit.SHORTCUT_KEY_MASK + InputEvent.SHIFT_MASK ) );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Object getValue( String key ) {
    // Compared by reference, so only the SHORT_DESCRIPTION constant itself gets the translated
    // tooltip. An equal string from elsewhere falls through to the superclass.
    if( key == SHORT_DESCRIPTION ) {
      return HtmlEditorUtils.getTranslation( "hyperlink" );
    } else {
      return super.getValue( key );
    }
  }

  /**
   * Walks from the leaf at position up through its parents until it reaches an A element. Returns
   * null if no ancestor is an anchor.
   */
  private Element findAnchorElement( InetHtmlDocument document, int position ) {
    Element leaf = ElementUtils.getLeafAt( document.getDefaultRootElement(), position );
    while( leaf != null && leaf.getAttributes().getAttribute( StyleConstants.NameAttribute ) != HTML.Tag.A ) {
      leaf = leaf.getParentElement();
    }
    return leaf;
  }

  /**
   * Returns an empty string when the anchor has no href. The merge loops below then join this
   * anchor only with neighbours that also lack an href.
   */
  private String getLink( Element anchor ) {
    Object link = anchor.getAttributes().getAttribute( HTML.Attribute.HREF );
    if( link != null ) {
      return link.toString();
    }
    return "";
  }

  public void actionPerformed( ActionEvent event ) {

    JEditorPane htmlEditor = getHtmlEditor( event );
    if( htmlEditor == null ) {
      UIManager.getLookAndFeel().provideErrorFeedback( null );
      return;
    }

    if( !( htmlEditor.getDocument() instanceof InetHtmlDocument ) ) {
      return;
    }

    InetHtmlDocument document = (InetHtmlDocument)htmlEditor.getDocument();
    Object descriptor = document.getProperty( InetHtmlDocument.PROPERTY_DEFAULT_STYLE_CLASS );
    Caret caret = htmlEditor.getCaret();
    // The caret's dot and mark can be in either order, so they are sorted into start and end.
    int start = Math.min( caret.getDot(), caret.getMark() );
    int end = Math.max( caret.getDot(), caret.getMark() );
    // For a selection of offsets 4 to 9, position becomes 8, the last selected character, because
    // end points just past the selection.
    int position = start;/* last character of the selection, or the caret position */
    if( end > start ) {
      position = end - 1;
    }
    Element anchor =
                   findAnchorElement( document, position );
    boolean isText = false;
    String selectedText = "";
    String nameInput = "";
    // Stays null when the caret is not inside a link, so the dialog is pre-filled from the
    // selected text instead.
    String linkinput = anchor != null ? getLink( anchor ) : null;
    boolean emptyField = true;
    boolean removeLink = false;
    boolean endWithSeparator = false; // True if in the selection is at the end a separation "\n"

    // A selection spanning several paragraphs skips text extraction. selectedText and nameInput
    // then stay empty, and the text is replaced later instead of restyled.
    if( !isInSameBlock( start, end, document ) ) {
      // we cant add a link to more than one paragraph
      isText = true;
    } else {
      try {
        // With no selection inside a link, the range grows to cover all neighbouring runs that
        // carry the same href. A link split by formatting is then edited as one.
        if( end - start == 0 && anchor != null ) {
          // find the link
          start = anchor.getStartOffset();
          end = anchor.getEndOffset();
          while( start > 0 ) {
            Element prevAnchor = findAnchorElement( document, start - 1 );
            if( prevAnchor != null && linkinput.equals( getLink( prevAnchor ) ) ) {
              start = prevAnchor.getStartOffset();
            } else {
              break;
            }
          }
          // Stops at the document length, so end never passes the document end.
          while( end < document.getLength() ) {
            Element nextAnchor = findAnchorElement( document, end );
            if( nextAnchor != null && linkinput.equals( getLink( nextAnchor ) ) ) {
              end = nextAnchor.getEndOffset();
            } else {
              break;
            }
          }
        }
        // If no link was found the URL we pick up shall be between the next blanks

        if( start == end ) {
          // extract word
          int wordStart = start;
          int wordEnd = end;
          // With nothing selected and no link found, the word around the caret, up to the nearest
          // blanks, becomes the candidate text.
          start = document.findNextBlank( wordStart, false );
          end = document.findNextBlank( wordEnd, true );
        }
        selectedText = document.getText( start, end - start );

        // A trailing paragraph separator is left out of the link text. end is pulled back so the
        // separator is not replaced.
        if( selectedText.endsWith( "\n" ) ) {
          endWithSeparator = true;
          selectedText = selectedText.substring( 0, selectedText.length() - 1 );
          end--;
        }
        nameInput = selectedText;
      } catch( BadLocationException e ) {
        if( Logger.doesLog( 1 ) ) {
          Logger.error( e );
        }
      }
    }

    URL check;
    while( true ) {
      if( linkinput == null ) {
        if( nameInput != null ) {
          try {
            check = new URL( nameInput.trim() );
            check.toURI();
            linkinput = check.toString();
          } catch( Exception e1 ) {
            // Check if nameInput is a valid e-mail address
            String link = nameInput.trim();
            if( link.length() > 0 && EMAIL_PATTERN.matcher( link ).matches() ) {
              linkinput = "mailto:" + link;
            } else {
              linkinput = "http://";
            }
          }
        } else {

          linkinput = "http://";
        }
      }
      String[] result = requestAdresseAndName( htmlEditor, linkinput, nameInput );
      nameInput = result[1];
      linkinput = result[0];

      if( nameInput == null ) {
        // if user canceled the dialog, we don't need to open the dialog again
        return;
      }

      // Reference comparison works because requestAdresseAndName returns this same constant
      // instance. Typed text that happens to read "remove" does not match.
      if( nameInput == REMOVE_LINK ) {
        removeLink = true;
        break;
      }

      // find the highest component for the dialog
      Container base = htmlEditor;
      // Climbs to the nearest JScrollPane ancestor, then one level higher, to find the parent for
      // the error dialogs. It stops at the top if there is no scroll pane.
      while( base != null && !( base instanceof JScrollPane ) ) {
        if( base.getParent() == null ) {
          break;
        }
        base = base.getParent();
      }
      if( base != null && base.getParent() != null ) {
        base = base.getParent();
      }

      // if we have no selection or the link has no text we display an error message
      emptyField = ( !isText || anchor == null ) && nameInput.trim().length() == 0;
      if( emptyField ) {
        JOptionPane.showMessageDialog( base, HtmlEditorUtils.getTranslation( "HyperlinkInputDialog.error.emptyName" ),
                                       HtmlEditorUtils.getTranslation( "HyperlinkInputDialog.error.emptyName.title" ),
                                       JOptionPane.ERROR_MESSAGE );
      } else if( ( linkinput == null || linkinput.length() == 0 || linkinput.equals( "http://" ) ) ) {
        JOptionPane.showMessageDialog( base,
                                       HtmlEditorUtils.getTranslation( "HyperlinkInputDialog.error.emptyAdress" ),
                                       HtmlEditorUtils.getTranslation(
                                                                       "HyperlinkInputDialog.error.emptyAdress.title" ),
                                       JOptionPane.ERROR_MESSAGE );
        emptyField = true;
      }
      if( !emptyField ) {
        break;
      }
    }

    try {
      SimpleAttributeSet attr = new SimpleAttributeSet();
      attr.addAttribute( StyleConstants.NameAttribute, HTML.Tag.A );
      // A separator removed from the selection earlier still sits at end, so any anchor styling on
      // it is removed as well.
      if( endWithSeparator ) {
        // we have to remove a "\n" from the end of the selection
        document.removeElement( attr, end, end + 1, true );
      }
      if( removeLink ) {
        document.removeElement( attr, start, end, true );
      } else {
        attr.addAttribute( HTML.Attribute.HREF, new UrlValue( linkinput ) );
        ClassValue value = new ClassValue();
        if( descriptor != null ) {
          // When we add a link, we have to use the default CSS class for the link.
          value.addClass( descriptor );
        }
        Element paragraphElement = ElementUtils.findSharedParagraph( start, end - start,
                                                                     document.getDefaultRootElement() );
        if( paragraphElement != null ) {
          Object classAttribute =
                                paragraphElement.getAttributes().getAttribute(
                                                                               HTML.Attribute.CLASS );
          if( classAttribute instanceof ClassValue ) {
            // keep the class style of the element
            for( Object name : ( (ClassValue)classAttribute ).getClassNames() ) {
              String textName = name.toString();
              // Only paragraph classes matching the generated-ID prefix pattern are copied onto
              // the link. Other paragraph classes are not carried over.
              if( ClassIDGenerator.WEBENGINE_PREFIX_PATTERN.matcher( textName ).matches() ) {
                value.addClass( textName );
              }
            }
          }
        }
        if( value.getClassNames() != null && value.getClassNames().size() > 0 ) {
          attr.addAttribute( HTML.Attribute.CLASS, value );
        }

        // Text that is unchanged only gets the link attributes, so its existing formatting is
        // kept. Otherwise the range is replaced by the new name carrying only the link attributes.
        if( !isText && ( selectedText.equals( nameInput ) ) ) {
          // If the selected text and name input are the same, we just add the link to the selection.
          document.setCharacterAttributes( start, end - start, attr, false, true );
        } else {
          // replace old text by the name input with the link.
          document.replace( start, end - start, nameInput, attr );
        }
      }
    } catch( Exception e ) {
      if( Logger.doesLog( 1 ) ) {
        Logger.error( e );
      }
      UIManager.getLookAndFeel().provideErrorFeedback( null );
    }


  }

  /**
   * Both offsets must lie in the same paragraph element, and the upper content boundary at the
   * start must come after the lower boundary at the end.
   */
  private boolean isInSameBlock( int startSelection, int endSelection, InetHtmlDocument document ) {
    // compare the boundaries of the start and end of selection
    Element rootStart = document.getParagraphElement( startSelection );
    Element rootEnd = document.getParagraphElement( endSelection );
    if( rootStart != rootEnd ) {
      // if the boundaries are in different elements they are not the same
      return false;
    }
    return document.getUpperContentBoundary( startSelection, rootStart ) > document.getLowerContentBoundary( endSelection,
                                                                                                             rootEnd );
  }

  /**
   * Returns {url, name}. Both are null on cancel, and both are REMOVE_LINK when the remove button
   * is used.
   */
  private String[] requestAdresseAndName( JEditorPane editor, String url, String text ) {
    String[] retval = new String[2];

    HyperlinkInputDialog new_name = new HyperlinkInputDialog( url, text );

    int result = new_name.showDialog( editor );

    if( result == HyperlinkInputDialog.OK_OPTION ) {
      //ok button was pressed, retrieve the input texts
      retval[0] = new_name.getUrl();
      retval[1] = new_name.getDisplaytext();
    }
    if( result == HyperlinkInputDialog.REMOVE_LINK_OPTION ) {
      retval[0] = REMOVE_LINK;
      retval[1] = REMOVE_LINK;
    }

    return retval;
  }


}
