/*
 * Collects the control views that sit under one FORM element, keyed by their element, and
 * registers itself as action listener on buttons and as key listener on the other controls except
 * text areas. Radio buttons are put into one ButtonGroup per lower-cased NAME. The earliest submit
 * control that is not a reset, by start offset, is kept as the default for the Enter key. A button
 * action or an Enter key builds a URL-encoded name=value string from the successful controls in
 * document order, then resolves the ACTION against the document base and loads the result into the
 * enclosing JEditorPane; for POST the string goes into a document property instead of the query.
 */
package com.inet.html.views.form;

import com.inet.html.InetHtmlDocument;
import com.inet.html.css.HTML;
import com.inet.html.parser.converter.UrlValue;
import com.inet.html.utils.Logger;
import com.inet.html.views.BoxView;
import com.inet.html.views.ControlView;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.TreeSet;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.text.Element;

/**
 * Form data holder implementation. This is a simple container for all ControlView instances found within a FORM
 * element.
 */
public class Form implements ActionListener, KeyListener {

    /**
     * True only when the METHOD attribute equals "post" in any case; any other or missing value
     * submits the data as a query string.
     */
    private boolean methodPOST = false;

    /**
     * The raw ACTION attribute value, which may be a UrlValue, another object or null; null and
     * "_self" both make the query alone be resolved against the document base.
     */
    private Object target;

    /**
     * Keyed by element, so a second view for the same element replaces the first one.
     */
    private HashMap<Element, BoxView> controls = new HashMap<Element, BoxView>( 3 );

    /**
     * Created lazily by the first radio button that has a NAME; keys are lower-cased, so "Color"
     * and "color" share one group.
     */
    private HashMap<String, ButtonGroup> radios;

    private final Element formElement;

    /**
     * Recomputed by updateDefaultControl whenever a submit control is added or removed; stays null
     * if the form has none.
     */
    private ControlView defaultSubmit = null;

    /**
     * Document property that receives the encoded data for POST before setPage is called.
     */
    private final static String POST_DATA_PROPERTY = "javax.swing.JEditorPane.postdata";

    private static final ViewSorter VIEW_SORTER = new ViewSorter();

    /**
     * Orders views by start offset with nulls first; for offsets 40 and 12 the result is 28, so
     * the view at 12 sorts first.
     */
    private static class ViewSorter implements Comparator<BoxView> {

        @Override
        public int compare( BoxView o1, BoxView o2 ) {
            if( o1 == null && o2 == null ) {
                return 0;
            }
            if( o1 == null ) {
                return -1;
            }
            if( o2 == null ) {
                return 1;
            }
            return o1.getStartOffset() - o2.getStartOffset();
        }

    }

    /**
     * Create the FormData for a form element. The element should be a &lt;FORM ... &gt; definition.
     * 
     * @param formElement
     *            the FORM element
     */
    public Form( Element formElement ) {
        // A null element leaves the method at GET and the target at null.
        this.formElement = formElement;
        if( formElement != null ) {
            if( formElement.getAttributes().isDefined( HTML.Attribute.METHOD ) ) {
                if( "post".equalsIgnoreCase( formElement.getAttributes().getAttribute( HTML.Attribute.METHOD )
                                .toString() ) ) {
                    methodPOST = true;
                }
            }
            target = formElement.getAttributes().getAttribute( HTML.Attribute.ACTION );
        }
    }

    /**
     * Register a control that belongs to this form.
     * 
     * @param control
     *            the control view
     */
    public void addControl( BoxView control ) {
        controls.put( control.getElement(), control );
        if( control instanceof ControlView ) {
            ControlView cv = (ControlView)control;
            JComponent comp = cv.getControl();
            // Grouping is tried before the null check on the component; addRadioButton itself
            // ignores anything that is not a JRadioButton.
            if( cv.getType() == ControlView.TYPE_RADIOBUTTON ) {
                addRadioButton( comp, control.getElement() );
            }
            if( comp != null ) {
                // Buttons submit through actionPerformed; other controls submit on Enter through
                // keyTyped, and text areas get no key listener, so Enter typed there does not
                // submit.
                if( comp instanceof JButton ) {
                    ( (AbstractButton)comp ).addActionListener( this );
                } else if( !( comp instanceof JTextArea ) ) {
                    comp.addKeyListener( this );
                }
            }
            // Only submit controls can change the default, so other controls skip the rescan.
            if( cv.isSubmit() && !cv.isReset() ) {
                updateDefaultControl();
            }
        }
    }

    /**
     * remove the form controller if possible. This is only needed to release resources.
     * 
     * @param control form relevant control
     */
    public void removeControl( BoxView control ) {
        if( control == null || controls == null ) {
            return;
        }
        controls.remove( control.getElement() );
        if( control instanceof ControlView ) {
            ControlView cv = (ControlView)control;
            JComponent comp = cv.getControl();

            if( comp != null ) {
                // The component is removed from every radio group, since the group name is not
                // looked up here.
                if( comp instanceof AbstractButton ) {
                    if( radios != null ) {
                        for( ButtonGroup group : radios.values() ) {
                            group.remove( (AbstractButton)comp );
                        }
                    }
                }
            }
            if( cv.isSubmit() && !cv.isReset() ) {
                updateDefaultControl();
            }
        }
    }

    /**
     * Full scan over all controls; the lowest start offset wins, and on equal offsets the first
     * one met in the map's iteration order is kept.
     */
    private void updateDefaultControl() {
        defaultSubmit = null;
        for( BoxView control : controls.values() ) {
            if( control instanceof ControlView ) {
                if( ( (ControlView)control ).isSubmit() && !( (ControlView)control ).isReset() ) {
                    if( defaultSubmit == null || control.getStartOffset() < defaultSubmit.getStartOffset() ) {
                        defaultSubmit = (ControlView)control;
                    }
                }
            }
        }
    }

    /**
     * Return whether if the form contains no controllers.
     * 
     * @return if the form contains no controllers
     */
    public boolean isEmpty() {
        if( controls == null || controls.size() <= 0 ) {
            return true;
        }
        return false;
    }

    /**
     * The first radio of a new name is selected when its group is created; a later one with
     * CHECKED is selected too, and the group then deselects the earlier one. With three radios
     * named "a" where only the third is CHECKED, the third ends up selected.
     */
    private void addRadioButton( JComponent comp, Element model ) {
        if(!( comp instanceof JRadioButton ) ) {
            return;
        }
        if( !model.getAttributes().isDefined( HTML.Attribute.NAME ) ) {
            return;
        }
        String name = model.getAttributes().getAttribute( HTML.Attribute.NAME ).toString().toLowerCase();
        if( radios == null ) {
            radios = new HashMap<String, ButtonGroup>();
        }
        ButtonGroup group = radios.get( name );
        if( group == null ) {
            group = new ButtonGroup();
            ( (JRadioButton)comp ).setSelected( true );
            radios.put( name, group );
        }
        group.add( (JRadioButton)comp );
        if( model.getAttributes().isDefined( HTML.Attribute.CHECKED ) ) {
            ( (JRadioButton)comp ).setSelected( true );
        }
    }

    /**
     * @param e the event, its source is the activated control
     * @see ActionListener#actionPerformed(ActionEvent)
     */
    @Override
    public void actionPerformed( ActionEvent e ) {
        if( e.getSource() == null || !( e.getSource() instanceof JComponent ) ) {
            return;
        }
        JComponent source = (JComponent)e.getSource();
        // The view is found by identity of its component; the editor is searched first from the
        // view's container and then from the event source.
        ControlView control = getViewForControl( source );
        JEditorPane editor = getEditor( control, source );
        // Only submit controls react; a reset goes to resetForm, every other submit sends the
        // form.
        if( control.isSubmit() ) {
            if( control.isReset() ) {
                resetForm( control );
            } else {
                submitForm( control, editor );
            }
        }
    }

    private void submitForm( ControlView activator, JEditorPane editor ) {
        if( editor == null ) {
            if( Logger.doesLog( 1 ) ) {
                Logger.error( "Could no submit " + formElement + " because no parent editor could be found" );
            }
            return;
        }
        // names and values are parallel lists; nameIdent keeps only the first successful control
        // of each name, so later controls with the same name are left out.
        ArrayList<String> names = new ArrayList<String>();
        ArrayList<Object> values = new ArrayList<Object>();
        TreeSet<String> nameIdent = new TreeSet<String>();
        ArrayList<BoxView> views = new ArrayList<BoxView>( controls.size() );
        views.addAll( controls.values() );
        // Sorting by start offset puts the pairs in document order, whatever the HashMap order
        // was.
        Collections.sort( views, VIEW_SORTER );
        for( BoxView view : views ) {
            if( view instanceof ControlView ) {
                ControlView cv = (ControlView)view;
                Object value = cv.getValue();
                String name = cv.getName();
                if( cv.isSuccessful( activator ) && !nameIdent.contains( name ) ) {
                    nameIdent.add( name );
                    names.add( name );
                    values.add( value );
                }
            }
        }
        String data = createData( names, values );
        // For POST the data is stored as a document property and cleared, so the URL gets no query
        // part.
        if( data != null && methodPOST ) {
            getDocument().putProperty( POST_DATA_PROPERTY, data );
            data = null;
        }
        // For example "q=a+b" becomes "?q=a+b"; no data gives an empty string.
        data = data != null ? ( "?" + data ) : "";
        String action;
        if( target == null || "_self".equals( target.toString() ) ) {
            action = data;
        } else {
            if( target instanceof UrlValue ) {
                // A UrlValue contributes its original URI; any other target is used through
                // toString.
                action = ( (UrlValue)target ).getResolver().getOriginalURI() + data;
            } else {
                action = target.toString() + data;
            }
        }
        try {
            // The action is resolved relative to the document base; a malformed URL or a load
            // failure is an IOException that is only logged.
            URL location = new URL( getDocument().getBase(), action );
            editor.setPage( location );
        } catch( IOException e ) {
            if( Logger.doesLog( 1 ) ) {
                Logger.error( e );
            }
        }
    }

    /**
     * Walks up the AWT parent chain to the first JEditorPane; returns null if neither start point
     * lies inside one.
     */
    private JEditorPane getEditor( ControlView activator, JComponent source ) {
        if( activator == null && source == null ) {
            return null;
        }
        if( activator != null ) {
            Container c = activator.getContainer();
            while( c != null && !( c instanceof JEditorPane ) ) {
                c = c.getParent();
            }
            if( c != null ) {
                return (JEditorPane)c;
            }
        }

        if( source != null ) {
            Container c = source;
            while( c != null && !( c instanceof JEditorPane ) ) {
                c = c.getParent();
            }
            if( c != null ) {
                return (JEditorPane)c;
            }
        }
        return null;
    }

    private InetHtmlDocument getDocument() {
        return (InetHtmlDocument)formElement.getDocument();
    }

    /**
     * Returns null when there are no values. Keys and values are URL-encoded as UTF-8, a null
     * value gives the key alone, and an array gives one pair per entry; names [a, b] with values
     * ["x y", null] give "a=x+y&b".
     */
    private String createData( ArrayList<String> names, ArrayList<Object> values ) {
        StringBuilder buf = new StringBuilder();
        if( values == null || values.size() <= 0 ) {
            return null;
        }
        for( int i = 0; i < names.size(); i++ ) {
            if( buf.length() > 0 ) {
                buf.append( '&' );
            }
            String key = names.get( i );
            Object value = values.get( i );
            if( value != null && value instanceof Object[] ) {
                String val = buildMultiValueString( key, (Object[])value );
                buf.append( val );
            } else {
                try {
                    buf.append( URLEncoder.encode( key, "UTF-8" ) );
                } catch( UnsupportedEncodingException e1 ) {
                    buf.append( key );
                }
                if( value != null ) {
                    buf.append( "=" );
                    try {
                        buf.append( URLEncoder.encode( value.toString(), "UTF-8" ) );
                    } catch( UnsupportedEncodingException e ) {
                        buf.append( value );
                    }
                }
            }
        }
        return buf.toString();
    }

    /**
     * Repeats the encoded name for each entry, so name "n" with values [1, 2] gives "n=1&n=2"; if
     * encoding fails the unencoded text is used and the failure logged.
     */
    private String buildMultiValueString( String name, Object[] values ) {
        StringBuilder buf = new StringBuilder();
        try {
            name = URLEncoder.encode( name, "UTF-8" );
        } catch( UnsupportedEncodingException e ) {
            if( Logger.doesLog( 1 ) ) {
                Logger.error( "Could not encode the URL parameter key '" + name + "'" );
            }
        }
        for( Object entry : values ) {
            if( buf.length() > 0 ) {
                buf.append( '&' );
            }
            String value = entry.toString();
            try {
                value = URLEncoder.encode( value, "UTF-8" );
            } catch( UnsupportedEncodingException e ) {
                if( Logger.doesLog( 1 ) ) {
                    Logger.error( "Could not encode the URL parameter value '" + value + "'" );
                }
            }

            buf.append( name ).append( '=' ).append( value );
        }
        return buf.toString();
    }

    private void resetForm( ControlView activator ) {

    }

    /**
     * Compares components by identity and returns null when no registered view owns the component.
     */
    private ControlView getViewForControl( JComponent comp ) {
        if( comp == null ) {
            return null;
        }
        for( BoxView view : controls.values() ) {
            if( view == null ) {
                continue;
            }
            if( view instanceof ControlView ) {
                ControlView cView = (ControlView)view;
                if( cView.getControl() == comp ) {
                    return cView;
                }
            }
        }
        return null;
    }

    @Override
    public void keyPressed( KeyEvent e ) {
        // not needed
    }

    @Override
    public void keyReleased( KeyEvent e ) {
        // not needed
    }

    @Override
    public void keyTyped( KeyEvent e ) {
        // Only the Enter character triggers a submit; every other key is ignored.
        if( e.getKeyChar() != '\n' ) {
            return;
        }
        if( e.getSource() == null || !( e.getSource() instanceof JComponent ) ) {
            return;
        }
        JComponent source = (JComponent)e.getSource();
        ControlView control = getViewForControl( source );
        JEditorPane editor = getEditor( control, source );
        // The default submit is used as activator whichever field had focus; it may be null when
        // the form has no submit control.
        submitForm( defaultSubmit, editor );
    }

}
