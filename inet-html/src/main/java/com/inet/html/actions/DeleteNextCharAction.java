package com.inet.html.actions;

import javax.swing.text.DefaultEditorKit;

/**
 * Removes the selection, or without selection the character after the caret (Delete). The document joins the
 * elements around the removed range, so at the end of a paragraph the next one is merged into it.
 */
public class DeleteNextCharAction extends DeletePrevCharAction
{

  private static final long serialVersionUID = 1L;

  /**
   * Creates the action with the name {@link DefaultEditorKit#deleteNextCharAction}.
   */
  public DeleteNextCharAction()
  {
    // The removal logic lives in DeletePrevCharAction; true makes it remove the character after
    // the caret.
    super( DefaultEditorKit.deleteNextCharAction, true );
  }
}
