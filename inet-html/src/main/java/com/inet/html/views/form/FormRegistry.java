/*
 * Maps each control view to the Form of its nearest FORM ancestor, creating the maps and each Form
 * on first use. Controls with no FORM ancestor all share one Form stored under a null key.
 * Removing a control drops its Form once it is empty, and when no forms remain both maps are reset
 * to null, so the next addControl starts fresh.
 */
package com.inet.html.views.form;

import com.inet.html.css.HTML;
import com.inet.html.views.BoxView;
import com.inet.html.views.ControlView;

import java.util.HashMap;

import javax.swing.text.Element;
import javax.swing.text.StyleConstants;

/**
 * Store the form controller relations.
 */
public class FormRegistry {

    /**
     * One Form per FORM element; the null key holds controls outside any form.
     */
    private HashMap<Element, Form> forms;

    private HashMap<BoxView, Form> viewToForm;

    /**
     * Add the form controller
     * 
     * @param view the view of the form
     */
    public void addControl( ControlView view ) {
        if( view == null ) {
            return;
        }
        if( view.getElement() == null ) {
            return;
        }
        if( forms == null ) {
            forms = new HashMap<Element, Form>( 2 );
        }
        if( viewToForm == null ) {
            viewToForm = new HashMap<BoxView, Form>();
        }
        // The FORM ancestor is searched again on every call rather than cached per view.
        Element formElem = getFormForControl( view.getElement() );
        Form form = forms.get( formElem );
        if( form == null ) {
            form = new Form( formElem );
            forms.put( formElem, form );
        }
        form.addControl( view );
        viewToForm.put( view, form );
    }

    /**
     * Remove form controller from a view.
     * 
     * @param view form view relevant
     */
    public void removeControl( ControlView view ) {
        if( view == null ) {
            return;
        }
        if( viewToForm != null ) {
            viewToForm.remove( view );
        }
        if( forms == null ) {
            return;
        }
        // The Form is found again from the element tree, so the control must still sit under the
        // same FORM ancestor as when it was added.
        Element formElem = getFormForControl( view.getElement() );
        Form form = forms.get( formElem );
        if( form != null ) {
            form.removeControl( view );
            if( form.isEmpty() ) {
                forms.remove( formElem );
            }
            // Once the last form is gone both maps are set to null; addControl recreates them.
            if( forms.size() == 0 ) {
                clear();
            }
        }
    }

    /**
     * Walks up the parent chain until the NameAttribute is the FORM tag, compared by identity;
     * returns null if the root is passed without a match.
     */
    private Element getFormForControl( Element control ) {
        while( control != null
                        && control.getAttributes().getAttribute( StyleConstants.NameAttribute ) != HTML.Tag.FORM ) {
            control = control.getParentElement();
        }
        return control;
    }

    /**
     * Clear the reference to the forms.
     */
    public void clear() {
        forms = null;
        viewToForm = null;
    }

}
