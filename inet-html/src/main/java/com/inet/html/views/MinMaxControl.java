package com.inet.html.views;

import com.inet.html.css.StyleResolver;
import com.inet.html.finder.AttributeFinder;
import com.inet.html.parser.converter.DisplayValue;
import com.inet.html.parser.converter.LengthUnit;
import com.inet.html.views.layouts.Layout;

import java.awt.Dimension;

import javax.swing.text.View;

/**
 * A class that handle the CSS max-and min constraints.
 */
public class MinMaxControl {

  private BoxView view;

  private LengthUnit minWidth, minHeight;

  private LengthUnit maxWidth, maxHeight;

  private boolean hasWHConstraint;

  /* if there are attributes given for height/width for images. */
  private boolean hasNoIntrinsicWidth = true;

  /* if there are attributes given for height/width for images. */
  private boolean hasNoIntrinsicHeight = true;

  /**
   * Create a new control structure. Check if there are any constraints.
   * 
   * @param view the view to control
   */
  public MinMaxControl( BoxView view ) {
    this.view = view;
    // These table display types skip all min/max lookups and leave the view unconstrained.
    switch( view.getDisplay() ) {
      case DisplayValue.TABLE :
      case DisplayValue.INLINE_TABLE :
      case DisplayValue.TABLE_COLUMN :
      case DisplayValue.TABLE_CELL :
      case DisplayValue.TABLE_COLUMN_GROUP :
        // no min/max constraints for these display types
        break;
      default :
        minWidth = StyleResolver.getAttributeValue( view.getElement(), AttributeFinder.MIN_WIDTH );
        minHeight = StyleResolver.getAttributeValue( view.getElement(), AttributeFinder.MIN_HEIGHT );
        maxWidth = StyleResolver.getAttributeValue( view.getElement(), AttributeFinder.MAX_WIDHT );
        maxHeight = StyleResolver.getAttributeValue( view.getElement(), AttributeFinder.MAX_HEIGHT );

        if( minWidth != null && !minWidth.isAuto() ) {
          hasWHConstraint = true;
        }
        if( minHeight != null && !minHeight.isAuto() ) {
          hasWHConstraint = true;
        }
        if( maxWidth != null && !maxWidth.isAuto() ) {
          hasWHConstraint = true;
        }
        if( maxHeight != null && !maxHeight.isAuto() ) {
          hasWHConstraint = true;
        }
        // Values that are all auto are dropped so later checks only need the flag.
        if( !hasWHConstraint ) {
          minHeight = minWidth = maxHeight = maxWidth = null;
          break;
        }
        // For images, an explicit width or height attribute turns off proportional scaling on that
        // axis.
        if( view instanceof ImageView ) { //The width and height attributes override this rule.
          hasNoIntrinsicWidth = view.getWidthUnit() != null && !view.getWidthUnit().isAuto();
          hasNoIntrinsicHeight = view.getHeightUnit() != null && !view.getHeightUnit().isAuto();
        }
        break;
    }

  }

  /**
   * Create the control structure and use a max width- and height to check the limit.
   * 
   * @param view
   *          The view to control
   * @param maxWidth
   *          the max width
   * @param maxHeight
   *          the max height
   */
  public MinMaxControl( BoxView view, LengthUnit maxWidth, LengthUnit maxHeight ) {
    this.view = view;
    this.maxWidth = maxWidth;
    this.maxHeight = maxHeight;
    // This constructor always counts as constrained, even when both limits are null.
    hasWHConstraint = true;
    if( view instanceof ImageView ) { //The width and height attributes override this rule.
      hasNoIntrinsicWidth = view.getWidthUnit() != null && !view.getWidthUnit().isAuto();
      hasNoIntrinsicHeight = view.getHeightUnit() != null && !view.getHeightUnit().isAuto();
    }
  }

  /**
   * Check, if we have any min/max constraints.
   * 
   * @return True, if there are any min/max constraints.
   */
  public boolean hasWHConstraint() {
    return hasWHConstraint;
  }

  /**
   * Check the input size and return a new size if necessary.
   * 
   * @param w
   *          to be checked
   * @param h
   *          to be checked if you want that the width and the height are scaled proportionally
   * @param widthOnly
   *          true if only the width should be checked, normaly is too wide and < max width
   * @return the new width and height rectangle ratio stanndart or a {@link Dimension} rectangle with w and h.
   */
  public Dimension getMinMaxValues( boolean widthOnly, int w, int h ) {
    if( !hasWHConstraint ) {
      return new Dimension( w, h );
    }

    // Get the constraint values
    int minWidthUsed = getLengthValue( minWidth, 0, false );
    // Max never drops below min, so min wins when they conflict; with no max, the input width is
    // its own limit.
    int maxWidthUsed = Math.max( getLengthValue( maxWidth, w, false ), minWidthUsed );

    if( widthOnly ) {
      if( w > maxWidthUsed ) {
        w = maxWidthUsed;
      } else if( w < minWidthUsed ) {
        w = minWidthUsed;
      }
      // Height is 0 in width-only mode and must not be used by callers.
      return new Dimension( w, 0 );
    }

    int minHeightUsed = getLengthValue( minHeight, 0, true );
    int maxHeightUsed = Math.max( getLengthValue( maxHeight, h, true ), minHeightUsed );

    // proportional fit image into container height, if exists.
    if( w > maxWidthUsed ) {
      if( h > maxHeightUsed ) {
        // The smaller ratio decides the scale: 800 by 400 into 400 by 300 gives 0.5 against 0.75,
        // so the result is 400 by 200.
        if( (float)maxWidthUsed / w < (float)maxHeightUsed / h ) {
          // keep H / W proportional.
          return new Dimension( maxWidthUsed, Math.max( minHeightUsed, hasNoIntrinsicHeight ? h : maxWidthUsed * h / w ) );
        } else {
          // keep W / H proportional.
          return new Dimension( Math.max( minWidthUsed, hasNoIntrinsicWidth ? w : maxHeightUsed * w / h ), maxHeightUsed );
        }
      } else {
        // keep H / W proportional.
        h = Math.max( hasNoIntrinsicHeight ? h : maxWidthUsed * h / w, minHeightUsed );
        w = maxWidthUsed;
      }
    } else if( w < minWidthUsed ) {
      if( h < minHeightUsed ) {
        // Here the larger ratio decides; a zero height or width is guarded by the h > 0 and w > 0
        // checks.
        if( (float)minWidthUsed / w <= (float)minHeightUsed / h ) {
          // keep W / H proportional.
          return new Dimension( Math.min( maxWidthUsed, hasNoIntrinsicWidth ? w : h > 0 ? minHeightUsed * w / h : 0 ),
              minHeightUsed );
        } else {
          // keep H / W proportional.
          return new Dimension( minWidthUsed, Math.min( maxHeightUsed, hasNoIntrinsicHeight ? h : w > 0 ? minWidthUsed * h / w : h ) );
        }
      } else {
        // keep W / H proportional.
        h = Math.min( hasNoIntrinsicHeight ? h : w > 0 ? minWidthUsed * h / w : h, maxHeightUsed );
        w = minWidthUsed;
      }
    } else if( h > maxHeightUsed ) {
      // keep W / H proportional.
      return new Dimension( Math.max( hasNoIntrinsicWidth ? w : maxHeightUsed * w / h, minWidthUsed ), maxHeightUsed );

    } else if( h < minHeightUsed ) {
      // keep W / H proportional.
      return new Dimension( Math.min( hasNoIntrinsicWidth ? w : h > 0 ? minHeightUsed * w / h : 0, maxWidthUsed ),
          minHeightUsed );
    }
    return new Dimension( w, h );
  }

  /**
   * get the length value or fil back
   * 
   * @param l
   *          The lenght
   * @param fallback
   *          the fall back
   * @param isHeight
   *          true, if it is the height
   * @return The width or the fallback, if the avalue is not correct.
   */
  private int getLengthValue( LengthUnit l, int fallback, boolean isHeight ) {
    // A height limit counts only when the height parent has a defined height; otherwise the
    // fallback is used.
    if( l != null && !l.isAuto() && !l.isAsterisk() && ( !isHeight || hasDefinedHeight( Layout.getHeightParent( view ) ) ) ) {
      // An absolute value is rounded; other types are resolved against the parent size.
      if( l.getType() == LengthUnit.ABSOLUTE ) {
        return Math.round( l.getValue() );
      } else if( isHeight ) {
        BoxView hp = Layout.getHeightParent( view );
        return Math.round( l.calculateValue( Layout.getHeight( view, hp, true ), hp ) );
      } else {
        View parent = view.getParent();
        // Width limits resolve against the parent content width, or its preferred width when the
        // parent is not a BoxView.
        float refValue = parent instanceof BoxView ? ( (BoxView)parent ).getContentWidth() : parent.getPreferredSpan( View.X_AXIS );
        return Math.round( l.calculateValue( refValue, parent ) );
      }
    } else {
      return fallback;
    }
  }

  /**
   * Checks whether the given height parent has a defined height, which a height constraint relative to it needs.
   *
   * @param v
   *          view for check height
   * @return true if the height is defined or no view is given.
   */
  private boolean hasDefinedHeight( BoxView v ) {
    if( v != null ) {
      return v.getHeightUnit() != null && !v.getHeightUnit().isAuto();
    }
    // Without a height parent, heights count as defined.
    return true;
  }

}
