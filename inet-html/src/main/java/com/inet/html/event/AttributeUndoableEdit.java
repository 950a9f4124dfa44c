/*
 * Base for undoable attribute changes on one element that also serves as a document event's
 * element change. It reports that element, index 0 and null for both added and removed children,
 * and adds no undo or redo logic of its own.
 */
package com.inet.html.event;

import javax.swing.event.DocumentEvent;
import javax.swing.text.Element;
import javax.swing.undo.AbstractUndoableEdit;

/**
 * Undo/redo for an attribute change.
 */
public abstract class AttributeUndoableEdit extends AbstractUndoableEdit implements DocumentEvent.ElementChange {

  private final Element element;

  public AttributeUndoableEdit( Element element ) {
    this.element = element;
  }

  @Override
  public Element[] getChildrenAdded() {
    return null;
  }

  @Override
  public Element[] getChildrenRemoved() {
    return null;
  }

  @Override
  public Element getElement() {
    return element;
  }

  @Override
  public int getIndex() {
    return 0;
  }

}
