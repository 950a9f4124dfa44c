package com.inet.editor;

import com.inet.annotations.PublicApi;
import com.inet.editor.parser.ParserDelegator;
import com.inet.html.InetHtmlConfiguration;
import com.inet.html.InetHtmlDocument;
import com.inet.html.InetHtmlWriter;
import com.inet.html.css.HTML;
import com.inet.html.utils.ElementUtils;
import com.inet.html.utils.ImageInliner;
import com.inet.html.utils.Logger;

import java.awt.Font;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.swing.text.AbstractDocument;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML.Tag;
import javax.swing.text.html.HTMLEditorKit;

/**
 * Convert text to HTML text or HTML text to text.
 */
@PublicApi
public class HtmlConverter {

  /**
   * Convert plain text to HTML with the specified Font.
   * @param text the plain text
   * @param font the default font
   * @return the HTML text.
   */
  public static String text2html( String text, Font font ) {
    return text2html( text, font, false, null );
  }

  /**
   * Convert plain text to HTML with the specified Font.
   * @param text the plain text
   * @param font the default font
   * @param startWithP true if the HTML string is expected to start with a p tag
   * @return the HTML text.
   */
  public static String text2html( String text, Font font, boolean startWithP ) {
    return text2html( text, font, startWithP, null );
  }

  /**
   * Convert plain text to HTML with the specified Font.
   * @param text the plain text
   * @param font the default font
   * @param startWithP true if the HTML string is expected to start with a p tag
   * @param nameOfThePClass class used in the generated p tags, can be null
   * @return the HTML text.
   */
  public static String text2html( String text, Font font, boolean startWithP, String nameOfThePClass ) {
    if( text == null ) {
      return null;
    }
    StringBuffer html = new StringBuffer();
    if( font != null ) {
      // The font name is inserted unescaped into the style block.
      html.append( "<head><style>body{font-family:" ).append( font.getName() ).append( "; font-size:" ).append(
          font.getSize() ).append( "pt;}</style></head><body>" );
    }
    try {
      BufferedReader reader = new BufferedReader( new StringReader( text ) );
      String line;
      boolean isFirstline = true;
      boolean wasBlankLine = false;
      boolean wasParagraph = false;
      while( ( line = reader.readLine() ) != null ) {
        // A line holding a single non-breaking space counts as empty, so text that came from
        // html2text round-trips back to an empty paragraph.
        if( line.length() == 0 || ( line.length() == 1 && line.charAt( 0 ) == '\u00A0' ) ) {
          // handle empty lines
          if( isFirstline ) {
            if( startWithP ) {
              html.append( getElement( "p", nameOfThePClass ) + "&nbsp;</p>" );
              wasParagraph = true;
            } else {
              html.append( "<br>" );
              wasParagraph = false;
            }
          } else {
            if( wasParagraph ) {
              // After a text line the p is still open and must be closed before the empty
              // paragraph; after a blank line it was already closed.
              if( !wasBlankLine ) {
                // close the open paragraph first
                html.append( "</p>" + getElement( "p", nameOfThePClass ) + "&nbsp;</p>" );
              } else {
                html.append( getElement( "p", nameOfThePClass ) + "&nbsp;</p>" );
              }
            } else {
              html.append( getElement( "p", nameOfThePClass ) + "&nbsp;</p>" );
            }
          }
          wasBlankLine = true;
          isFirstline = false;
          continue;
        }
        // A line made only of three or more hyphens or three or more underscores becomes an hr,
        // e.g. "---" or "_____"; "--" or "-_-" stay plain text.
        if( linePattern.matcher( line ).matches() ) {
          // handle hr ---
          if( wasParagraph ) {
            if( wasBlankLine ) { // don't add </p> for blank lines after open paragraph
              html.append( getElement( "hr", nameOfThePClass ) );
            } else {
              html.append( "</p>" + getElement( "hr", nameOfThePClass ) );
            }
          } else {
            // closing not needed
            html.append( getElement( "hr", nameOfThePClass ) );
          }
          // Setting this flag means the next text line opens a new p (when in paragraph mode)
          // instead of emitting a br, and a following blank line does not close a p that the hr
          // already closed.
          wasBlankLine = true; // not really, but we have a blank line after the hr
          continue;
        }
        // normal line
        if( isFirstline ) {
          if( startWithP ) {
            html.append( getElement( "p", nameOfThePClass ) );
            wasParagraph = true;
          } else {
            wasParagraph = false;
          }
          isFirstline = false;
        } else {
          if( wasBlankLine ) {
            if( wasParagraph ) {
              html.append( getElement( "p", nameOfThePClass ) );
            }
          } else {
            html.append( "<br>" );
          }
          wasBlankLine = false;
        }
        for( int i = 0; i < line.length(); i++ ) {
          // handle line
          char c = line.charAt( i );
          // 0xFFFF marks end of line, so a trailing space is written as a plain space and not as
          // &nbsp;.
          char nextc = i + 1 < line.length() ? line.charAt( i + 1 ) : 0xFFFF;
          switch( c ) {
            case '\t':
              // A tab expands to eight spaces: seven &nbsp; here plus one from the space case
              // below.
              html.append( "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;" );
              // falls through to write the last blank of the tab
            case ' ':
              // Only a space followed by more whitespace becomes &nbsp;, so browsers keep runs
              // like "a  b" as two visible spaces while single spaces can still wrap.
              if( nextc == ' ' || nextc == '\t' || nextc == '\u00A0' ) {
                html.append( "&nbsp;" );
              } else {
                html.append( ' ' );
              }
              break;
            case '\u00A0':
              html.append( "&nbsp;" );
              break;
            case '"':
              html.append( "&quot;" );
              break;
            case '>':
              html.append( "&gt;" );
              break;
            case '<':
              html.append( "&lt;" );
              break;
            case '&':
              html.append( "&amp;" );
              break;
            default:
              html.append( c );
          }
        }
      }
      // Close the last paragraph only if a text line left it open; blank lines and hr already
      // close their own.
      if( wasParagraph && !wasBlankLine ) {
        html.append( "</p>" );
      }
    } catch( java.io.IOException ex ) {
      Logger.error(ex);
    }
    if( font != null ) {
      html.append( "</body>" );
    }
    return html.toString();
  }

  /**
   * Returns only the opening tag; callers append content and the closing tag themselves.
   */
  private static String getElement( String element, String nameOfThePClass ) {
    return "<" + element + ( nameOfThePClass != null ? " class=\"" + nameOfThePClass + "\">" : ">" );
  }

  private static Pattern linePattern = Pattern.compile( "^(-{3,}|_{3,})$" );

  /**
   * Convert HTML text to plain text.
   * 
   * @param html the HTML text
   * @return the plain text version of the provided HTML.
   */
  public static String html2text( String html ) {
    return html2text(html, -1).getContent();
  }

  /**
   * Convert HTML text to plain text. The maxSize parameter specifies the length of the result.
   * 
   * @param html the HTML text
   * @param maxSize the maximum desired size of the output, or -1 if size not restricted.
   * @return the plain text from the provided HTML and the information if there is more or insufficient content. 
   */
  public static ConvertResult html2text( String html, int maxSize ) {
    return html2text( html, maxSize, false );
  }

  /**
   * Convert HTML text to plain text. The maxSize parameter specifies the length of the result.
   * 
   * @param html the HTML text
   * @param maxSize the maximum desired size of the output, or -1 if size not restricted.
   * @param ignoreNOSCRIPT true, if the content of noscript tags should be ignored.
   * @return the plain text from the provided HTML and the information if there is more or insufficient content. 
   */
  public static ConvertResult html2text( String html, int maxSize, boolean ignoreNOSCRIPT ) {
    if( html == null ) {
      return new ConvertResult( "", true );
    }
    Reader reader = new StringReader( html );
    ParserCallback callback = new ParserCallback( maxSize, ignoreNOSCRIPT );
    try {
      // ParserCallback may throw InterruptParserException to stop at maxLength or
      // ErrorInHeadException for an ignored tag before an implied body; only the latter is caught
      // here, the former is expected to be handled by the parser.
      new ParserDelegator().parse( reader, callback, true );
    } catch( IOException ex ) {
      Logger.error(ex);
    } catch(ErrorInHeadException e) {
      // retry with the content starting at the body tag
      callback = new ParserCallback( maxSize, ignoreNOSCRIPT );
      // Drops everything before the first body tag, e.g. "<html><head>x</head><body>" restarts at
      // "<body>"; if no body tag is found the whole text is parsed again but with head errors
      // ignored, so this retry cannot throw ErrorInHeadException again.
      Pattern pattern = Pattern.compile( "<\\s*body(\\s+|>)", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE );
      Matcher matcher = pattern.matcher( html );
      if( matcher.find() ) {
        int bodyPos = matcher.start();
        html = html.substring( bodyPos );
      } 
      callback.setIgnoreErrorsInHead();
      reader = new StringReader( html );
      try {
        new ParserDelegator().parse( reader, callback, true );
      } catch( IOException ex ) {
        Logger.error(e);
      } 
    }
    // isComplete is false only when the callback stopped at maxLength; a null input yields empty
    // content marked complete.
    return new ConvertResult( callback.text.toString(), !callback.wasInterrupted );
  }

  /**
   * Inlines an HTML text.
   * 
   * Would read all images that are references by an HREF attribute and convert them to embedded versions.
   * Would also rewrite the HTML code with inlined style properties as well.
   * 
   * @param text the html text.
   * @return inlined version of the html text.
   */
  public static @Nonnull String html2inlinedHtml( String text ) {
    return html2inlinedHtml( text, true );
  }

  /**
   * Inlines an HTML text.
   * 
   * Would read all images that are referenced by an HREF attribute and convert them to embedded versions.
   * Would also rewrite the HTML code with inlined style properties as well.
   * 
   * @param text the html text.
   * @param inlineImages if true, converts images of the html to inlined images. 
   * @return inlined version of the html text.
   */
  public static @Nonnull String html2inlinedHtml( String text, boolean inlineImages ) {
    return html2inlinedHtml( text, inlineImages, null );
  }

  /**
   * Inlines an HTML text.
   * 
   * Would read all images that are referenced by an HREF attribute and convert them to embedded versions.
   * Would also rewrite the HTML code with inlined style properties as well.
   * 
   * @param text the html code.
   * @param inlineImages if true, converts the images from the html text to inline images.
   * @param baseURL the base URL of the HTML; used to resolve relative links when inlining. Can be null if no inlining is going to happen.
   * @return inlined version of the html text.
   */
  public static @Nonnull String html2inlinedHtml( String text, boolean inlineImages, URL baseURL ) {
    return html2inlinedHtml( text, inlineImages, false, baseURL );
  }
  
  /**
   * Inlines an HTML text.
   * 
   * Would read all images that are referenced by an HREF attribute and convert them to embedded versions.
   * Would also rewrite the HTML code with inlined style properties as well.
   * 
   * @param text the html code.
   * @param inlineImages if true, converts the images from the html text to inline images.
   * @param contentOnly if false, would write text out of the body tag as well.
   * @param baseURL the base URL of the HTML; used to resolve relative links when inlining. Can be null if no inlining is going to happen.
   * @return inlined version of the html text.
   */
  public static @Nonnull String html2inlinedHtml( String text, boolean inlineImages, boolean contentOnly, URL baseURL ) {
    return html2inlinedHtml( text, inlineImages, contentOnly, false, baseURL );
  }


  /**
   * Inlines an HTML text.
   * 
   * Would read all images that are referenced by an HREF attribute and convert them to embedded versions.
   * Would also rewrite the HTML code with inlined style properties as well.
   * 
   * @param text the html code.
   * @param inlineImages if true, converts the images from the html text to inline images.
   * @param contentOnly if false, would write text out of the body tag as well.
   * @param compact if true, the output is written without indentation.
   * @param baseURL the base URL of the HTML; used to resolve relative links when inlining. Can be null if no inlining is going to happen.
   * @return inlined version of the html text.
   */
  public static @Nonnull String html2inlinedHtml( String text, boolean inlineImages, boolean contentOnly, boolean compact, URL baseURL ) {
    InetHtmlDocument doc = new InetHtmlDocument();
    doc.setDocumentProperty( InetHtmlDocument.PROPERTY_CONFIGURATION, InetHtmlConfiguration.getBrowserConfig() );
    // The input is already a Java string, so a charset meta tag must not make the parser restart
    // with another encoding.
    doc.putProperty( "IgnoreCharsetDirective", Boolean.TRUE );
    try {
      if (baseURL != null) {
        doc.putProperty(AbstractDocument.StreamDescriptionProperty, baseURL);
      }
      doc.parse( new StringReader( text ), 0 );
    } catch( Exception e ) {
      Logger.error( e );
    }
    if( inlineImages ) {
      ImageInliner inliner = new ImageInliner();
      inliner.inlineImages( doc );
    }
    StringWriter out = new StringWriter();
    InetHtmlWriter writer;
    if( compact ) {
      // Compact output needs zero indentation; the configuration is set again alongside it.
      doc.putProperty( InetHtmlDocument.PROPERTY_INDENT_SPACE, 0 );
      doc.putProperty( InetHtmlDocument.PROPERTY_CONFIGURATION, InetHtmlConfiguration.getBrowserConfig() );
    }
    if( contentOnly ) {
      // With contentOnly only the body element and its children are written, without html and
      // head.
      Element element = ElementUtils.getBodyElement( doc );
      writer = new InetHtmlWriter( out, element );
      writer.setWriteSelectedElementOnly( true );
    } else {
      writer = new InetHtmlWriter( out, doc, 0, doc.getLength() );
    }
    writer.setInlineMode( true );
    writer.setStyleContainer( HTML.Tag.SPAN );
    try {
      writer.write();
    } catch( Exception e ) {
      Logger.error( e );
    }
    return out.toString();
  }
  
  
  /**
   * Converts the provided html input to compact html output.
   * @param htmlText the html code to compact
   * @param imgSrcMap the images replacement SRC name
   * @return the compacted html, or the input if it could not be converted.
   */
  public static @Nonnull String getCompactHtmlText( String htmlText, Map<String, String> imgSrcMap ) {
    return getCompactHtmlText( htmlText, imgSrcMap, null );
  }
  /**
   * Converts the provided html input to compact html output.
   * @param htmlText the html code to compact
   * @param imgSrcMap the images replacement SRC name
   * @param tagWritingOptions tags writing options(output filters)
   * @return the compacted html, or the input if it could not be converted.
   */
  public static @Nonnull String getCompactHtmlText( String htmlText, Map<String, String> imgSrcMap, Map<HTML.Tag, Boolean> tagWritingOptions ) {
    return getCompactHtmlText( htmlText, imgSrcMap, tagWritingOptions, false );
  }
  
  /**
   * Converts the provided html input to compact html output. Removes all ignorable whitespace, and replaces style spans with their logical equivalents.
   * 
   * @param htmlText the html code to compact
   * @param imgSrcMap the images replacement SRC name
   * @param tagWritingOptions tags writing options(output filters)
   * @param trustedImagePath if true, won't read the image files.
   * @return the already compacted html.
   */
  public static @Nonnull String getCompactHtmlText( String htmlText, Map<String, String> imgSrcMap, Map<HTML.Tag, Boolean> tagWritingOptions, boolean trustedImagePath ) {
    return getCompactHtmlText( htmlText, imgSrcMap, null, tagWritingOptions, trustedImagePath );
  }

  /**
   * Converts the provided html input to compact html output. Removes all ignorable whitespace, and replaces style spans with their logical equivalents.
   * 
   * @param htmlText the html code to compact
   * @param imgSrcMap the images replacement SRC name
   * @param hrefSrcMap the href replacement SRC name
   * @param tagWritingOptions tags writing options(output filters)
   * @param trustedImagePath if true, won't read the image files.
   * @return the already compacted html.
   */
  public static @Nonnull String getCompactHtmlText( String htmlText, Map<String, String> imgSrcMap, Map<String, String> hrefSrcMap, Map<HTML.Tag, Boolean> tagWritingOptions, boolean trustedImagePath ) {
    InetHtmlDocument doc = new InetHtmlDocument();
    // Parse errors fall back to returning the unchanged input, so the caller always gets non-null
    // text.
    doc.putProperty( InetHtmlDocument.PROPERTY_CONFIGURATION, InetHtmlConfiguration.getBrowserConfig() );
    doc.putProperty( "IgnoreCharsetDirective", Boolean.TRUE );
    try {
      doc.parse( new StringReader( htmlText ), 0 );
      return getCompactHtmlText( doc, imgSrcMap, hrefSrcMap, tagWritingOptions, trustedImagePath );
    } catch( Exception e ) {
      if( Logger.doesLog( 1 ) ) {
        Logger.error( e );
      }
    }
    return htmlText;
  }
  /**
   * Converts the provided document to compact html output.
   * @param doc the input html content
   * @param imgSrcMap the images replacement SRC name
   * @return the compacted html.
   * @throws BadLocationException if the document could not be read
   */
  public static String getCompactHtmlText( InetHtmlDocument doc, Map<String, String> imgSrcMap ) throws BadLocationException {
    return getCompactHtmlText( doc, imgSrcMap, null );
  }
  /**
   * Converts the provided document to compact html output.
   * @param doc the input html content
   * @param imgSrcMap the images replacement SRC name
   * @param tagWritingOptions tags writing options(output filters)
   * @return the compacted html.
   * @throws BadLocationException if the document could not be read
   */
  public static String getCompactHtmlText( InetHtmlDocument doc, Map<String, String> imgSrcMap, Map<HTML.Tag, Boolean> tagWritingOptions ) throws BadLocationException {
    return getCompactHtmlText( doc, imgSrcMap, tagWritingOptions, false );
  }
  /**
   * Converts the provided document to compact html output.
   * @param doc the input html content
   * @param imgSrcMap the images replacement SRC name
   * @param tagWritingOptions tags writing options(output filters)
   * @param trustedImagePath if true, won't read the image files.
   * @return the compacted html.
   * @throws BadLocationException if the document could not be read
   */
  public static String getCompactHtmlText( InetHtmlDocument doc, Map<String, String> imgSrcMap, Map<HTML.Tag, Boolean> tagWritingOptions, boolean trustedImagePath ) throws BadLocationException {
    return getCompactHtmlText( doc, imgSrcMap, null, tagWritingOptions, trustedImagePath );
  }
  /**
   * Converts the provided html input to compact html output. Removes all ignorable whitespace, and replaces style spans with their logical equivalents.
   * 
   * @param doc the input html content
   * @param imgSrcMap the images replacement SRC name
   * @param hrefSrcMap the href replacement SRC name
   * @param tagWritingOptions tags writing options(output filters)
   * @param trustedImagePath if true, won't read the image files.
   * @return the already compacted html.
   */
  public static @Nonnull  String getCompactHtmlText( InetHtmlDocument doc, Map<String, String> imgSrcMap, Map<String, String> hrefSrcMap, Map<HTML.Tag, Boolean> tagWritingOptions, boolean trustedImagePath ) throws BadLocationException {
    // The indent is forced to zero for writing and restored afterwards, since the document may
    // belong to the caller; if no indent was set before, the zero stays.
    Object backupIndent = doc.getProperty( InetHtmlDocument.PROPERTY_INDENT_SPACE );
    doc.putProperty( InetHtmlDocument.PROPERTY_INDENT_SPACE, 0 );
    doc.putProperty( InetHtmlDocument.PROPERTY_CONFIGURATION, InetHtmlConfiguration.getBrowserConfig() );
    StringWriter out = new StringWriter();
    // getModelLength covers the whole model, so the full document is written from offset 0.
    InetHtmlWriter writer = new InetHtmlWriter( out, doc, 0, doc.getModelLength() );
    writer.setTagWritingOptions( tagWritingOptions );
    writer.registerImageSRCreplace( imgSrcMap );
    writer.registerLinkHREFreplace( hrefSrcMap );
    writer.setTrustedImagePath( trustedImagePath );
    try {
      writer.write();
    } catch( IOException ex ) {
      Logger.error(ex);
    }
    if( backupIndent != null ) {
      doc.putProperty( InetHtmlDocument.PROPERTY_INDENT_SPACE, backupIndent );
    }
    return out.toString();
  }

  /**
   * Inlines the body of an HTML text without style spans.
   * @param htmlText the html code
   * @return the inlined body content
   */
  public static String getInlinedHtml( String htmlText ) {
    InetHtmlDocument doc = new InetHtmlDocument();
    doc.setDocumentProperty( InetHtmlDocument.PROPERTY_CONFIGURATION, InetHtmlConfiguration.getBrowserConfig() );
    doc.putProperty( "IgnoreCharsetDirective", Boolean.TRUE );
    try {
      doc.parse( new StringReader( htmlText ), 0 );
    } catch( Exception e ) {
      Logger.error( e );
    }
    StringWriter out = new StringWriter();
    Element element = ElementUtils.getBodyElement( doc );
    InetHtmlWriter writer = new InetHtmlWriter( out, element );
    writer.setAllowStyleSpan( false );
    writer.setInlineMode( true );
    try {
      writer.write();
    } catch( Exception e ) {
      Logger.error( e );
    }
    return out.toString();
  }

  /**
   * Used only to unwind the parser once maxLength is reached; the stack trace is suppressed since
   * this is normal control flow.
   */
  private static class InterruptParserException extends RuntimeException {
    @Override
    public void printStackTrace() {
      // no stack trace needed
    }
  }
  
  /**
   * An Error, not an Exception, so it passes any exception handling inside the parser and reaches
   * html2text.
   */
  private static class ErrorInHeadException extends Error {
    
  }

  /**
   * HTML parser callback to get the text out of HTML files.
   *
   */
  private static class ParserCallback extends HTMLEditorKit.ParserCallback {

    private final StringBuffer text = new StringBuffer();

    private boolean dontWrite, nbspPending, recentBlockClose;

    private boolean recentBlockOpen, multiLineCell;

    private int cellCount, bodyPos;

    private boolean impliedBody;

    private int maxLength;

    private boolean wasInterrupted;

    private boolean ignoreErrorsInHead;

    private Tag NOSCRIPT = new javax.swing.text.html.HTML.UnknownTag( "noscript" );

    private boolean ignoreNOSCRIPT;

    /**
     * @param maxLength the maximum length of the text, or a value &lt;= 0 for no limit
     * @param ignoreNOSCRIPT true, if the content of noscript tags should be ignored
     */
    public ParserCallback( int maxLength, boolean ignoreNOSCRIPT ) {
      nbspPending = false;
      recentBlockClose = false;
      recentBlockOpen = false;
      multiLineCell = false;
      cellCount = 0;
      bodyPos = -1;
      impliedBody = false;
      this.maxLength = maxLength;
      wasInterrupted = false;
      this.ignoreNOSCRIPT = ignoreNOSCRIPT;
    }
    
    public void setIgnoreErrorsInHead() {
      ignoreErrorsInHead = true;
    }

    @Override
    public void handleText( char[] data, int pos ) {
      if( !dontWrite ) {
        if( nbspPending ) {
          text.append( ' ' );
          nbspPending = false;
        }
        // A lone nbsp right after a block opens is held back and written as one space only if more
        // text follows, so empty paragraphs like <p>&nbsp;</p> yield no stray blank.
        if( data != null && data.length == 1 && data[0] == '\u00A0' && recentBlockOpen ) {
          nbspPending = true;
        } else {
          if( data != null && data.length > 0 ) {
            for( int i = 0; i < data.length; i++ ) {
              if( data[i] == '\u00A0' ) {
                // The caller's char array is modified in place to turn nbsp into normal spaces.
                data[i] = ' ';
              }
            }
          }
          if( maxLength <= 0 ) {
            text.append( data );
          } else {
            // Example: maxLength 10, text length 7, data of 5 chars gives 3 more chars, then
            // parsing stops with the result marked incomplete.
            if( text.length() + data.length > maxLength ) {
              if( text.length() < maxLength ) {
                text.append( data, 0, maxLength - text.length() );
              }
              wasInterrupted = true;
              throw new InterruptParserException();
            }
            text.append( data );
          }
        }
      }
      recentBlockOpen = false;
      recentBlockClose = false;
    }

    @Override
    public void handleError( String errorMsg, int pos ) {
      if( errorMsg == null ) {
        return;
      }
      String[] parts = errorMsg.split( "\\s" );
      if (parts.length < 2) {
        return;
      }
      // An ignored tag while the body is only implied means content sat in the head; signal
      // html2text to retry from the body tag.
      if ("tag.ignore".equals( parts[0] ) && !ignoreErrorsInHead && impliedBody) {
        throw new ErrorInHeadException();
      }
      
      if( Logger.doesLog( 4 ) ) {
        Logger.debug( errorMsg + " at position " + pos );
      }
    }

    @Override
    public void handleStartTag( Tag t, MutableAttributeSet a, int pos ) {
      if( dontWrite ) {
        return;
      }

      if( t == Tag.BODY ) {
        if( a != null && Boolean.TRUE.equals( a.getAttribute( HTMLEditorKit.ParserCallback.IMPLIED ) ) ) {
          impliedBody = true;
        } else {
          impliedBody = false;
        }
        bodyPos = pos;
        // so first line in <BODY> is handled as first line in e.g. <P>
        recentBlockOpen = true;
      }
      // if recently opened a new block, don't generate NL
      // if current pos == bodypos, we have <body>text... i.e., we have no linebreak
      if( t == Tag.P || t == Tag.DIV || t == Tag.H1 || t == Tag.H2 || t == Tag.H3
          || t == Tag.H4 || t == Tag.LI || t == Tag.PRE || t == Tag.UL || t == Tag.BLOCKQUOTE ) {
        // pos > bodyPos keeps text directly after <body> from starting with a newline; a block
        // opened right after another block adds none either.
        if( !recentBlockClose && !recentBlockOpen && pos > bodyPos ) {
          text.append( '\n' );
        }
        recentBlockOpen = true;
      }
      if( t == Tag.LI && !dontWrite ) {
        text.append( "* " );
      }
      if( t == Tag.TABLE && !recentBlockOpen && pos > bodyPos ) {
        text.append( '\n' );
      } else if( t == Tag.TITLE || t == Tag.STYLE || ignoreNOSCRIPT && NOSCRIPT.equals( t ) ) {
        // title should not get shown up in this view, styles are also ignored.
        dontWrite = true;
      } else if( t == Tag.TD || t == Tag.TH ) {
        cellCount++;
      }

      recentBlockClose = false;
    }

    @Override
    public void handleEndTag( Tag t, int pos ) {
      // after an interrupt the parser still closes the open tags; they must add no text
      if( wasInterrupted ) {
        return;
      }
      // While suppressing output, only the end tag of the suppressing element is processed so it
      // can reset dontWrite.
      if( dontWrite && t != Tag.TITLE && t != Tag.STYLE && (!ignoreNOSCRIPT || !NOSCRIPT.equals( t ))) {
        return;
      }

      // Block end tags set recentBlockClose for the next tag, but the check below still uses the
      // value from before this tag, so nested closes like </li></ul> give one newline.
      boolean rbc_buffer = recentBlockClose;
      if( t == Tag.P || t == Tag.DIV || t == Tag.H1 || t == Tag.H2 || t == Tag.H3
          || t == Tag.H4 || t == Tag.TD || t == Tag.TH || t == Tag.LI || t == Tag.PRE
          || t == Tag.UL || t == Tag.BLOCKQUOTE ) {
        nbspPending = false;
        rbc_buffer = true;
        recentBlockOpen = false;
      }

      // never terminate BODY's & HTML's with a NL
      if( t == Tag.BODY || t == Tag.HTML ) {
        return;
      }
      // terminate TR's & table captions etc. with an LF, unless already terminated by a BR
      else if( t == Tag.TR || t == Tag.CAPTION ) {
        if( text.length() == 0 || text.charAt( text.length() - 1 ) != '\n' ) {
          text.append( '\n' );
        }
      }
      // terminate paragraphs etc. with LF if not already CR'd
      else if( t == Tag.P || t == Tag.DIV || t == Tag.H1 || t == Tag.H2
          || t == Tag.H3 || t == Tag.H4 || t == Tag.LI ) {
        if( !recentBlockClose ) {
          text.append( '\n' );
        }
      }
      else if( t == Tag.TD || t == Tag.TH ) {
        // Cells end with a space, or a newline once a br or nested table made cells multi-line;
        // cellCount tracks open cell nesting.
        if( multiLineCell ) {
          text.append( '\n' );
        } else {
          text.append( ' ' );
        }
        multiLineCell = false;
        cellCount--;
      }
      else if(t == Tag.TITLE || t == Tag.STYLE || ignoreNOSCRIPT && NOSCRIPT.equals( t ) ) {
        dontWrite = false;
      }
      else if( t == Tag.TABLE ) {
        if( cellCount > 0 ) {
          multiLineCell = true;
        }
      }

      recentBlockClose = rbc_buffer;
    }

    @Override
    public void handleSimpleTag( Tag t, MutableAttributeSet a, int pos ) {
      if( dontWrite ) {
        return;
      }

      if( t == Tag.HR ) {
        try {
          int len = text.length();
          if( len > 0 ) {
            char lastChar = text.charAt( len - 1 );
            if( lastChar != '\n' ) {
              text.append( '\n' );
            }
          }
          text.append( "________________________________\n" );
        } catch( Exception ex ) {
          if( Logger.doesLog( 2 ) ) {
            Logger.warning( ex.getMessage() );
          }
        }
      } else if( t == Tag.BR ) {
        text.append( '\n' );
        if( cellCount > 0 ) {
          multiLineCell = true;
        }
      }
      // Tags append text too, so the limit is checked here as well; unlike handleText this can
      // overshoot maxLength by the hr line.
      if( maxLength > 0 && text.length() > maxLength ) {
        wasInterrupted = true;
        throw new InterruptParserException();
      }
      recentBlockOpen = false;
      recentBlockClose = false;
    }
  }
  
  /**
   * This class contains the content of an converting DocumentText to plain text.
   *
   */
  public static class ConvertResult {
    
    private String content;
    
    private boolean isComplete;

    /**
     * Create a new object.
     * @param content the content of the converting result.
     * @param isComplete If isComplete is true, the conversion is complete or there is not content
     * and if isComplete is false, but there is content, then there is more content.
     */
    private ConvertResult( String content, boolean isComplete ) {
      super();
      this.content = content;
      this.isComplete = isComplete;
    }

    /**
     * @return If isComplete is true, the conversion is complete or there is not content and if isComplete is false, but there is content, then there is more content.
     */
    public boolean isComplete() {
      return isComplete;
    }

    /**
     * @return content as string
     */
    public String getContent() {
      return content;
    }
    
  }

}
