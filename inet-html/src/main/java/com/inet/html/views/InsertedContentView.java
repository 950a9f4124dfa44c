package com.inet.html.views;

import com.inet.html.ViewPainter;

import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.Segment;
import javax.swing.text.View;

/**
 * View to support something like css content property that is inserted depending on css-definition.<br>
 */
public class InsertedContentView extends ContentView implements Cloneable {

  /** the content to show */
  private String newContent;

  /**
   * Creates the view for the given element.
   * 
   * @param elem
   *          The content element.
   */
  public InsertedContentView( final Element elem ) {
    super( elem );
    // The view always covers exactly one character at the element start, whatever length the
    // element has.
    final int startOffset = elem.getStartOffset();
    setStartAndEndOffset( startOffset, startOffset + 1 );
  }

  /**
   * Creates the view for the given element.
   * 
   * @param elem
   *          The content element.
   * @param viewPainter
   *          the viewPainter
   */
  public InsertedContentView( final Element elem, final ViewPainter viewPainter ) {
    super( elem, viewPainter );
    final int startOffset = elem.getStartOffset();
    setStartAndEndOffset( startOffset, startOffset + 1 );
  }

  /**
   * Creates the view for the given element.
   * 
   * @param elem
   *          The content element.
   * @param viewPainter
   *          the viewPainter
   * @param contentPainter
   *          the contentPainter
   */
  public InsertedContentView( final Element elem, final ViewPainter viewPainter, final ContentPainter contentPainter ) {
    super( elem, viewPainter, contentPainter );
    final int startOffset = elem.getStartOffset();
    setStartAndEndOffset( startOffset, startOffset + 1 );
  }

  /**
   * {@inheritDoc}
   * 
   * @see javax.swing.text.View#setParent(javax.swing.text.View)
   */
  @Override
  public void setParent( final View parent ) {
    super.setParent( parent );
    if( parent != null ) {
      // Pre-layout needs the parent, so it runs only once the view is attached.
      performPreLayout();
    }
  }

  /**
   * Sets the text to show; it is trimmed.
   * 
   * @param newContent the content to show
   */
  public void setNewContent( final String newContent ) {
    // A null argument fails here; the stored text is always trimmed.
    this.newContent = newContent.trim();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected String getText() throws BadLocationException {
    // Until content is set the view shows the empty text.
    return newContent != null ? newContent : "";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected Segment getSegment() throws BadLocationException {
    // The segment wraps a fresh copy of the text, so changes to it do not affect the stored
    // content.
    return new Segment( getText().toCharArray(), 0, getText().length() );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public float getMinimumSpan( final int axis ) {
    // The inserted text cannot shrink below its preferred size.
    return getPreferredSpan( axis );
  }

  /**
   * Return a string describing the view. Can be helpful for debugging.
   * 
   * @return a description of the view.
   */
  @Override
  public String toString() {
    return "InsertedContent \"" + newContent + "\"";
  }

  @Override
  public int getTextLength() {
    // Fails if no content has been set yet, unlike getText.
    return newContent.length();
  }
}
