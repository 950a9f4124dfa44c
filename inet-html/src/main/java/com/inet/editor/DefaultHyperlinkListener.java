package com.inet.editor;

import com.inet.editor.handler.HyperlinkHandler;
import com.inet.html.utils.Logger;

import java.net.URL;

import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/**
 * The hyperlink listener, which forwards events to BaseEditor.
 */
public class DefaultHyperlinkListener implements HyperlinkListener {

    /**
     * Shared by all editors and consulted only after the per-editor custom handler declines the
     * event.
     */
    private static HyperlinkHandler defaultHandler = null;

    private HyperlinkHandler customHandler = null;

    private BaseEditor editor;

    /**
     * Constructor of DefaultHyperlinkListener.
     * 
     * @param editor {@link BaseEditor}
     */
    public DefaultHyperlinkListener(BaseEditor editor) {
        this.editor = editor;
    }

    /**
     * Set the default/common hyperlink handler
     * 
     * @param defaultHandler {@link HyperlinkHandler}
     */
    public static void setDefaultHyperlinkHandler( HyperlinkHandler defaultHandler ) {
        DefaultHyperlinkListener.defaultHandler = defaultHandler;
    }

    /**
     * Set a customized link handler. The customized handler will be used only in this special {@link BaseEditor}
     * instance
     * 
     * @param customHandler {@link HyperlinkHandler}
     */
    public void setCustomHyperlinkHandler( HyperlinkHandler customHandler ) {
        this.customHandler = customHandler;
    }

    /**
     * Checks if special handler exists and process event. The process status will be returned.
     * 
     * @param handler {@link HyperlinkHandler} the processor
     * @param ev {@link HyperlinkEvent} the event from listener
     * @return boolean, true if handled
     */
    private boolean checkHandler( HyperlinkHandler handler, HyperlinkEvent ev ) {
        // A null handler, an unknown event type or a handler exception all count as not handled,
        // so the next handler or the built-in behaviour runs.
        if( handler != null ) {
            try {
                if( ev.getEventType() == javax.swing.event.HyperlinkEvent.EventType.ACTIVATED ) {
                    return handler.processActivated( ev );
                } else if( ev.getEventType() == javax.swing.event.HyperlinkEvent.EventType.ENTERED ) {
                    return handler.processEntered( ev );
                } else if( ev.getEventType() == javax.swing.event.HyperlinkEvent.EventType.EXITED ) {
                    return handler.processExited( ev );
                }
            } catch( Exception e ) {
                Logger.error( e );
            }
        }
        return false;
    }

    /**
     * Escapes the HTML special characters so the text is shown literally in the tooltip.
     * 
     * @param value the text to escape, not null
     * @return the escaped text
     */
    private static String escapeHtml( String value ) {
        // The tooltip is rendered as HTML, so link text containing markup would otherwise be
        // interpreted.
        StringBuilder buf = new StringBuilder( value.length() );
        for( char c : value.toCharArray() ) {
            switch( c ) {
                case '<':
                    buf.append( "&lt;" );
                    break;
                case '>':
                    buf.append( "&gt;" );
                    break;
                case '&':
                    buf.append( "&amp;" );
                    break;
                case '"':
                    buf.append( "&quot;" );
                    break;
                default:
                    buf.append( c );
            }
        }
        return buf.toString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void hyperlinkUpdate( HyperlinkEvent ev ) {
        // The custom handler takes priority; returning true stops all further processing,
        // including the tooltip.
        if( checkHandler( customHandler, ev ) ) {
            return;
        }
        if( checkHandler( defaultHandler, ev ) ) {
            return;
        }
        if( ev.getEventType() == javax.swing.event.HyperlinkEvent.EventType.ACTIVATED ) {
            URL url = ev.getURL();
            if( url != null ) {
                // Activated links open in a new target; events with no URL are ignored.
                editor.showDocument( url, "_blank" );
            }
        } else if( ev.getEventType() == javax.swing.event.HyperlinkEvent.EventType.ENTERED ) {
            String title = ev.getDescription();
            String desc = null;
            if( ev.getURL() != null ) {
                desc = ev.getURL().toString();
            }
            // The URL is dropped when it would repeat the title or when the editor is set not to
            // show link URLs.
            if( ( title != null && title.equals( desc ) ) || !editor.isShowLinkURL() ) {
                desc = null;
            }
            StringBuilder text = new StringBuilder( "<html><body>" );
            boolean showTitle = title != null && title.length() > 0;
            boolean showDesc = desc != null && desc.length() > 0;
            if( editor.isEditable() ) {
                text.append( HtmlEditorUtils.getTranslation( "openLinkToolTip" ) );
                text.append( "<br>" );
            }
            if( showTitle ) {
                text.append( escapeHtml( title ) );
            }
            // The line break is added only between two non-empty parts, so the tooltip never ends
            // with an empty line.
            if( showTitle && showDesc ) {
                text.append( "<br>" );
            }
            if( showDesc ) {
                text.append( escapeHtml( desc ) );
            }
            text.append( "</body></html>" );
            editor.getEditor().setToolTipText( text.toString() );
        } else if( ev.getEventType() == javax.swing.event.HyperlinkEvent.EventType.EXITED ) {
            // Clears the tooltip when the pointer leaves, so link text does not remain over plain
            // text.
            editor.getEditor().setToolTipText( null );
        }

    }
}
