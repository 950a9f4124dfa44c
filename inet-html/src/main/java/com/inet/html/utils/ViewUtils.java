/*
 * Static helpers for the HTML view layer, working on Swing views, document elements, font render
 * contexts and document events. They match a view against an element, clamp a model position into
 * a range, copy a box's child views into an array, walk down from a block to the box at a model
 * position, swap bracket-like characters for their mirrored partners, and decide whether a
 * render-context change alters measured text sizes. They also read a change's start and length
 * from document events, preferring the extended event's structure-change range when there is one.
 * The class has no fields, so the methods share no state and can be called in any order.
 */
package com.inet.html.utils;

import com.inet.html.InetHtmlDocument;
import com.inet.html.views.BlockView;
import com.inet.html.views.BoxView;

import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;

import javax.swing.event.DocumentEvent;
import javax.swing.text.Element;
import javax.swing.text.View;

/**
 * Holds only static methods and declares no fields or constructor; the implicit public constructor
 * creates an instance that carries nothing, so callers use the methods through the class name.
 */
public class ViewUtils {

    /**
     * A view is related to an element if its element is related to that element.
     * In contrast to {@link ElementUtils#isRelated(Element, Element)} if the view is a BlockView, its children are also
     * checked!
     * 
     * @param view the view to check
     * @param e the element to check against
     * @return true if the view is related to the element
     */
    public static boolean isRelated( final View view, final Element e ) {
        // This is an identity check on the element object, not a structural comparison, so it is
        // the cheapest path and returns before any ElementUtils call. A null view fails here with
        // a NullPointerException, because getElement is called on it unguarded.
        if( view.getElement() == e ) {
            return true;
        }

        // For a block its direct children are compared; if none is related, the block's own element
        // is checked as well.
        if( view instanceof BlockView ) {
            // The cast is safe because of the instanceof test just above, and it gives access to
            // the block's child views.
            final BlockView block = (BlockView)view;
            // Only the direct children are visited, not grandchildren. A related element held by a
            // view nested two blocks deep is not reached through this loop; it can only match
            // through the block's own element at the end.
            for( int i = 0; i < block.getViewCount(); i++ ) {
                // getView is called with indexes 0 to getViewCount() - 1, so it stays in range as
                // long as the child list does not change during the loop.
                final View child = block.getView( i );
                // The first related child ends the search with true, so children after it are
                // never asked. With no children at all, the loop body never runs and the result
                // comes only from the block's own element.
                if( ElementUtils.isRelated( child.getElement(), e ) ) {
                    // Returning here skips the check on the block's own element entirely, so a
                    // block can count as related through a child even when its own element alone
                    // would not.
                    return true;
                }
            }
            // A block with no related child is related exactly when its own element is related to e.
            return ElementUtils.isRelated( view.getElement(), e );
        }

        // Views that are not blocks get only the element comparison, so for them this method gives
        // the same answer as ElementUtils.isRelated, apart from the identity shortcut at the top.
        return ElementUtils.isRelated( view.getElement(), e );
    }

    /**
     * Map a position to model space into an area of an x/y coordinate.
     * 
     * @param currentPosition the current position in model space
     * @param areaStart the minimal position in model space
     * @param areaWidth the width of the area in model space
     * @return the new position that is in the area [areaStart, areaStart + areaWidth]
     */
    public static int mapPositionToArea( final int currentPosition, final int areaStart, final int areaWidth ) {
        // Both ends of the range are inclusive. For example, with areaStart 10 and areaWidth 5,
        // position 3 becomes 10, position 20 becomes 15, and positions 10, 12 and 15 come back
        // unchanged.
        if( currentPosition < areaStart ) {
            // The lower bound is tested first, so with a negative areaWidth the result depends on
            // the order. With areaStart 10 and areaWidth -5, position 7 returns 10, while position
            // 12 passes this test and then returns 5 from the upper bound.
            return areaStart;
        }
        // areaStart + areaWidth is plain int addition. If the sum passes Integer.MAX_VALUE it
        // wraps to a negative number, and then any position at or above areaStart is replaced by
        // that wrapped value.
        if( currentPosition > areaStart + areaWidth ) {
            return areaStart + areaWidth;
        }
        // Reached only when areaStart <= currentPosition <= areaStart + areaWidth, so in-range
        // positions are returned exactly as given.
        return currentPosition;
    }

    /**
     * Get all children of a view.
     *
     * @param parent The view which children should return.
     * @return a array with all children of a view.
     */
    public static View[] getChildren( final BoxView parent ) {
        // The array length is the view count read once at call time, so the result is a snapshot.
        // Views added to or removed from the parent later do not show up in it, and a parent with
        // no children yields an empty array rather than null.
        final View[] children = new View[parent.getViewCount()];
        for( int i = 0; i < children.length; i++ ) {
            // The array holds the same view objects the parent holds, in the parent's index order.
            // Changing a view through the array therefore changes the child itself, while
            // reordering the array leaves the parent untouched.
            children[i] = parent.getView( i );
        }
        return children;
    }

    /**
     * Get a leaf {@link BoxView} of a {@link BlockView}
     *
     * @param parent view which leaf are searched
     * @param position position which leaf are searched
     * @param onlyInline if true only inline view are found, floating and absolute positioned view are ignored
     * @return leaf view or null
     */
    public static BoxView getLeafView( final BlockView parent, final int position, final boolean onlyInline ) {
        // The walk starts at the block itself, so the loop always runs at least once. The first
        // pass tests the parent's own floating and absolute flags, and its first lookup uses the
        // parent's own getViewIndex.
        BoxView curView = parent;
        // The descent continues while the current view is a block and stops at the first non-block
        // box. For example, block to block to inline box returns the inline box after two steps.
        while( curView instanceof BlockView ) {
            // With onlyInline set, a floating or absolutely positioned block is not entered. The
            // break leaves curView pointing at that block, so the block itself is returned rather
            // than null, and when the parent itself floats, the parent is returned.
            if( onlyInline && ( curView.isFloating() || curView.isAbsolutePositioned() ) ) {
                break;
            }
            // Swing's View.getViewIndex returns -1 when no child represents the position, so a
            // position outside the current block stops the whole search even if an outer block
            // contained it.
            final int index = curView.getViewIndex( position );
            if( index < 0 ) {
                // Returning null here tells the caller that no leaf was found, which is different
                // from the floating or absolute stop above, where a block is returned.
                return null;// no child view at this position
            }
            // The cast requires every child on the path to be a BoxView. A child of any other View
            // type throws ClassCastException here instead of ending the search.
            curView = (BoxView)curView.getView( index );
        }
        // Returns either the first non-block box on the path, or the block where an onlyInline
        // stop happened.
        return curView;
    }

    /**
     * Get a mirrored character, like '(' to ')'.
     *
     * @param c the character as input
     * @return the mirrored character, or the input character if it has no mirror
     */
    public static char getMirroredCharacter( final char c ) {
        // The switch compares one UTF-16 char against integer case constants that all fit in the
        // char range. Entries are written as pairs that map to each other, for example ')' to '('
        // and '(' back to ')', so looking up the result gives back the original character.
        switch( c ) {

            // The ASCII pairs come first. Each bracket maps to its opposite partner, whichever
            // side of the pair is given.
            case ')':
                return '(';
            case '(':
                return ')';

            case '<':
                return '>';
            case '>':
                return '<';

            case '[':
                return ']';
            case ']':
                return '[';

            case '{':
                return '}';
            case '}':
                return '{';

            // From here on the cases are given as hexadecimal code points and are left as numbers.
            // Some pairs sit in different blocks, for example 0x2215 maps to 0x29f5, whose own
            // case further down maps back to 0x2215.
            case 0x00ab:
                return 0x00bb;
            case 0x00bb:
                return 0x00ab;
            case 0x0f3a:
                return 0x0f3b;
            case 0x0f3b:
                return 0x0f3a;
            case 0x0f3c:
                return 0x0f3d;
            case 0x0f3d:
                return 0x0f3c;
            case 0x169b:
                return 0x169c;
            case 0x169c:
                return 0x169b;
            case 0x2039:
                return 0x203a;
            case 0x203a:
                return 0x2039;
            case 0x2045:
                return 0x2046;
            case 0x2046:
                return 0x2045;
            case 0x207d:
                return 0x207e;
            case 0x207e:
                return 0x207d;
            case 0x208d:
                return 0x208e;
            case 0x208e:
                return 0x208d;

            case 0x2208:
                return 0x220b;
            case 0x2209:
                return 0x220c;
            case 0x220a:
                return 0x220d;
            case 0x220b:
                return 0x2208;
            case 0x220c:
                return 0x2209;
            case 0x220d:
                return 0x220a;

            case 0x2215:
                return 0x29f5;
            case 0x223c:
                return 0x223d;
            case 0x223d:
                return 0x223c;

            case 0x2243:
                return 0x22cd;

            case 0x2252:
                return 0x2253;

            case 0x2253:
                return 0x2252;

            case 0x2254:
                return 0x2255;
            case 0x2255:
                return 0x2254;

            case 0x2264:
                return 0x2265;
            case 0x2265:
                return 0x2264;
            case 0x2266:
                return 0x2267;
            case 0x2267:
                return 0x2266;
            case 0x2268:
                return 0x2269;
            case 0x2269:
                return 0x2268;
            case 0x226a:
                return 0x226b;
            case 0x226b:
                return 0x226a;
            case 0x226e:
                return 0x226f;
            case 0x226f:
                return 0x226e;
            case 0x2270:
                return 0x2271;
            case 0x2271:
                return 0x2270;
            case 0x2272:
                return 0x2273;
            case 0x2273:
                return 0x2272;
            case 0x2274:
                return 0x2275;
            case 0x2275:
                return 0x2274;
            case 0x2276:
                return 0x2277;
            case 0x2277:
                return 0x2276;
            case 0x2278:
                return 0x2279;
            case 0x2279:
                return 0x2278;
            case 0x227a:
                return 0x227b;
            case 0x227b:
                return 0x227a;
            case 0x227c:
                return 0x227d;
            case 0x227d:
                return 0x227c;
            case 0x227e:
                return 0x227f;
            case 0x227f:
                return 0x227e;
            case 0x2280:
                return 0x2281;
            case 0x2281:
                return 0x2280;
            case 0x2282:
                return 0x2283;
            case 0x2283:
                return 0x2282;
            case 0x2284:
                return 0x2285;
            case 0x2285:
                return 0x2284;
            case 0x2286:
                return 0x2287;
            case 0x2287:
                return 0x2286;
            case 0x2288:
                return 0x2289;
            case 0x2289:
                return 0x2288;
            case 0x228a:
                return 0x228b;
            case 0x228b:
                return 0x228a;
            case 0x228f:
                return 0x2290;
            case 0x2290:
                return 0x228f;
            case 0x2291:
                return 0x2292;
            case 0x2292:
                return 0x2291;
            // This pair spans distant values; the reverse entry, 0x29b8 back to 0x2298, appears
            // much further down in numeric order.
            case 0x2298:
                return 0x29b8;
            case 0x22a2:
                return 0x22a3;
            case 0x22a3:
                return 0x22a2;
            // These four entries map to values in the 0x2ae3 to 0x2ade range, and their reverse
            // cases appear near the end of that range further down.
            case 0x22a6:
                return 0x2ade;
            case 0x22a8:
                return 0x2ae4;
            case 0x22a9:
                return 0x2ae3;
            case 0x22ab:
                return 0x2ae5;
            case 0x22b0:
                return 0x22b1;
            case 0x22b1:
                return 0x22b0;
            case 0x22b2:
                return 0x22b3;
            case 0x22b3:
                return 0x22b2;
            case 0x22b4:
                return 0x22b5;
            case 0x22b5:
                return 0x22b4;
            case 0x22b6:
                return 0x22b7;
            case 0x22b7:
                return 0x22b6;
            case 0x22c9:
                return 0x22ca;
            case 0x22ca:
                return 0x22c9;
            case 0x22cb:
                return 0x22cc;
            case 0x22cc:
                return 0x22cb;
            case 0x22cd:
                return 0x2243;
            case 0x22d0:
                return 0x22d1;
            case 0x22d1:
                return 0x22d0;
            case 0x22d6:
                return 0x22d7;
            case 0x22d7:
                return 0x22d6;
            case 0x22d8:
                return 0x22d9;
            case 0x22d9:
                return 0x22d8;
            case 0x22da:
                return 0x22db;
            case 0x22db:
                return 0x22da;
            case 0x22dc:
                return 0x22dd;
            case 0x22dd:
                return 0x22dc;
            case 0x22de:
                return 0x22df;
            case 0x22df:
                return 0x22de;
            case 0x22e0:
                return 0x22e1;
            case 0x22e1:
                return 0x22e0;
            case 0x22e2:
                return 0x22e3;
            case 0x22e3:
                return 0x22e2;
            case 0x22e4:
                return 0x22e5;
            case 0x22e5:
                return 0x22e4;
            case 0x22e6:
                return 0x22e7;
            case 0x22e7:
                return 0x22e6;
            case 0x22e8:
                return 0x22e9;
            case 0x22e9:
                return 0x22e8;
            case 0x22ea:
                return 0x22eb;
            case 0x22eb:
                return 0x22ea;
            case 0x22ec:
                return 0x22ed;
            case 0x22ed:
                return 0x22ec;
            case 0x22f0:
                return 0x22f1;
            case 0x22f1:
                return 0x22f0;
            // Several values in this run have no case of their own, for example 0x22f5 and 0x22f8,
            // so they fall through to the final return unchanged.
            case 0x22f2:
                return 0x22fa;
            case 0x22f3:
                return 0x22fb;
            case 0x22f4:
                return 0x22fc;
            case 0x22f6:
                return 0x22fd;
            case 0x22f7:
                return 0x22fe;
            case 0x22fa:
                return 0x22f2;
            case 0x22fb:
                return 0x22f3;
            case 0x22fc:
                return 0x22f4;
            case 0x22fd:
                return 0x22f6;
            case 0x22fe:
                return 0x22f7;
            case 0x2308:
                return 0x2309;
            case 0x2309:
                return 0x2308;
            case 0x230a:
                return 0x230b;
            case 0x230b:
                return 0x230a;
            case 0x2329:
                return 0x232a;
            case 0x232a:
                return 0x2329;
            case 0x2768:
                return 0x2769;
            case 0x2769:
                return 0x2768;
            case 0x276a:
                return 0x276b;
            case 0x276b:
                return 0x276a;
            case 0x276c:
                return 0x276d;
            case 0x276d:
                return 0x276c;
            case 0x276e:
                return 0x276f;
            case 0x276f:
                return 0x276e;
            case 0x2770:
                return 0x2771;
            case 0x2771:
                return 0x2770;
            case 0x2772:
                return 0x2773;
            case 0x2773:
                return 0x2772;
            case 0x2774:
                return 0x2775;
            case 0x2775:
                return 0x2774;
            case 0x27c3:
                return 0x27c4;
            case 0x27c4:
                return 0x27c3;
            case 0x27c5:
                return 0x27c6;
            case 0x27c6:
                return 0x27c5;
            case 0x27c8:
                return 0x27c9;
            case 0x27c9:
                return 0x27c8;
            case 0x27d5:
                return 0x27d6;
            case 0x27d6:
                return 0x27d5;
            case 0x27dd:
                return 0x27de;
            case 0x27de:
                return 0x27dd;
            case 0x27e2:
                return 0x27e3;
            case 0x27e3:
                return 0x27e2;
            case 0x27e4:
                return 0x27e5;
            case 0x27e5:
                return 0x27e4;
            case 0x27e6:
                return 0x27e7;
            case 0x27e7:
                return 0x27e6;
            case 0x27e8:
                return 0x27e9;
            case 0x27e9:
                return 0x27e8;
            case 0x27ea:
                return 0x27eb;
            case 0x27eb:
                return 0x27ea;
            case 0x27ec:
                return 0x27ed;
            case 0x27ed:
                return 0x27ec;
            case 0x27ee:
                return 0x27ef;
            case 0x27ef:
                return 0x27ee;
            case 0x2983:
                return 0x2984;
            case 0x2984:
                return 0x2983;
            case 0x2985:
                return 0x2986;
            case 0x2986:
                return 0x2985;
            case 0x2987:
                return 0x2988;
            case 0x2988:
                return 0x2987;
            case 0x2989:
                return 0x298a;
            case 0x298a:
                return 0x2989;
            case 0x298b:
                return 0x298c;
            case 0x298c:
                return 0x298b;
            // This pair is crossed: 0x298d maps to 0x2990 and 0x298e maps to 0x298f, rather than
            // each value mapping to its direct numeric neighbour.
            case 0x298d:
                return 0x2990;
            case 0x298e:
                return 0x298f;
            case 0x298f:
                return 0x298e;
            case 0x2990:
                return 0x298d;
            case 0x2991:
                return 0x2992;
            case 0x2992:
                return 0x2991;
            case 0x2993:
                return 0x2994;
            case 0x2994:
                return 0x2993;
            case 0x2995:
                return 0x2996;
            case 0x2996:
                return 0x2995;
            case 0x2997:
                return 0x2998;
            case 0x2998:
                return 0x2997;
            case 0x29b8:
                return 0x2298;

            case 0x29c0:
                return 0x29c1;
            case 0x29c1:
                return 0x29c0;
            case 0x29c4:
                return 0x29c5;
            case 0x29c5:
                return 0x29c4;

            case 0x29cf:
                return 0x29d0;
            case 0x29d0:
                return 0x29cf;
            case 0x29d1:
                return 0x29d2;
            case 0x29d2:
                return 0x29d1;
            case 0x29d4:
                return 0x29d5;
            case 0x29d5:
                return 0x29d4;
            case 0x29d8:
                return 0x29d9;
            case 0x29d9:
                return 0x29d8;
            case 0x29da:
                return 0x29db;
            case 0x29db:
                return 0x29da;

            case 0x29f5:
                return 0x2215;
            case 0x29f8:
                return 0x29f9;
            case 0x29f9:
                return 0x29f8;
            case 0x29fc:
                return 0x29fd;
            case 0x29fd:
                return 0x29fc;
            case 0x2a2b:
                return 0x2a2c;
            case 0x2a2c:
                return 0x2a2b;
            case 0x2a2d:
                return 0x2a2e;
            case 0x2a2e:
                return 0x2a2d;
            case 0x2a34:
                return 0x2a35;
            case 0x2a35:
                return 0x2a34;
            case 0x2a3c:
                return 0x2a3d;
            case 0x2a3d:
                return 0x2a3c;
            case 0x2a64:
                return 0x2a65;
            case 0x2a65:
                return 0x2a64;
            case 0x2a79:
                return 0x2a7a;
            case 0x2a7a:
                return 0x2a79;
            case 0x2a7d:
                return 0x2a7e;
            case 0x2a7e:
                return 0x2a7d;
            case 0x2a7f:
                return 0x2a80;
            case 0x2a80:
                return 0x2a7f;
            case 0x2a81:
                return 0x2a82;
            case 0x2a82:
                return 0x2a81;
            case 0x2a83:
                return 0x2a84;
            case 0x2a84:
                return 0x2a83;
            case 0x2a8b:
                return 0x2a8c;
            case 0x2a8c:
                return 0x2a8b;
            case 0x2a91:
                return 0x2a92;
            case 0x2a92:
                return 0x2a91;
            case 0x2a93:
                return 0x2a94;
            case 0x2a94:
                return 0x2a93;
            case 0x2a95:
                return 0x2a96;
            case 0x2a96:
                return 0x2a95;
            case 0x2a97:
                return 0x2a98;
            case 0x2a98:
                return 0x2a97;
            case 0x2a99:
                return 0x2a9a;
            case 0x2a9a:
                return 0x2a99;
            case 0x2a9b:
                return 0x2a9c;
            case 0x2a9c:
                return 0x2a9b;
            case 0x2aa1:
                return 0x2aa2;
            case 0x2aa2:
                return 0x2aa1;
            case 0x2aa6:
                return 0x2aa7;
            case 0x2aa7:
                return 0x2aa6;
            case 0x2aa8:
                return 0x2aa9;
            case 0x2aa9:
                return 0x2aa8;
            case 0x2aaa:
                return 0x2aab;
            case 0x2aab:
                return 0x2aaa;
            case 0x2aac:
                return 0x2aad;
            case 0x2aad:
                return 0x2aac;
            case 0x2aaf:
                return 0x2ab0;
            case 0x2ab0:
                return 0x2aaf;
            case 0x2ab3:
                return 0x2ab4;
            case 0x2ab4:
                return 0x2ab3;
            case 0x2abb:
                return 0x2abc;
            case 0x2abc:
                return 0x2abb;
            case 0x2abd:
                return 0x2abe;
            case 0x2abe:
                return 0x2abd;
            case 0x2abf:
                return 0x2ac0;
            case 0x2ac0:
                return 0x2abf;
            case 0x2ac1:
                return 0x2ac2;
            case 0x2ac2:
                return 0x2ac1;
            case 0x2ac3:
                return 0x2ac4;
            case 0x2ac4:
                return 0x2ac3;
            case 0x2ac5:
                return 0x2ac6;
            case 0x2ac6:
                return 0x2ac5;
            case 0x2acd:
                return 0x2ace;
            case 0x2ace:
                return 0x2acd;
            case 0x2acf:
                return 0x2ad0;
            case 0x2ad0:
                return 0x2acf;
            case 0x2ad1:
                return 0x2ad2;
            case 0x2ad2:
                return 0x2ad1;
            case 0x2ad3:
                return 0x2ad4;
            case 0x2ad4:
                return 0x2ad3;
            case 0x2ad5:
                return 0x2ad6;
            case 0x2ad6:
                return 0x2ad5;
            case 0x2ade:
                return 0x22a6;
            case 0x2ae3:
                return 0x22a9;
            case 0x2ae4:
                return 0x22a8;
            case 0x2ae5:
                return 0x22ab;

            case 0x2aec:
                return 0x2aed;
            case 0x2aed:
                return 0x2aec;

            case 0x2af7:
                return 0x2af8;
            case 0x2af8:
                return 0x2af7;
            case 0x2af9:
                return 0x2afa;
            case 0x2afa:
                return 0x2af9;

            case 0x2e02:
                return 0x2e03;
            case 0x2e03:
                return 0x2e02;
            case 0x2e04:
                return 0x2e05;
            case 0x2e05:
                return 0x2e04;
            case 0x2e09:
                return 0x2e0a;
            case 0x2e0a:
                return 0x2e09;
            case 0x2e0c:
                return 0x2e0d;
            case 0x2e0d:
                return 0x2e0c;
            case 0x2e1c:
                return 0x2e1d;
            case 0x2e1d:
                return 0x2e1c;
            case 0x2e20:
                return 0x2e21;
            case 0x2e21:
                return 0x2e20;
            case 0x2e22:
                return 0x2e23;
            case 0x2e23:
                return 0x2e22;
            case 0x2e24:
                return 0x2e25;
            case 0x2e25:
                return 0x2e24;
            case 0x2e26:
                return 0x2e27;
            case 0x2e27:
                return 0x2e26;
            case 0x2e28:
                return 0x2e29;
            case 0x2e29:
                return 0x2e28;
            case 0x3008:
                return 0x3009;
            case 0x3009:
                return 0x3008;
            case 0x300a:
                return 0x300b;
            case 0x300b:
                return 0x300a;
            case 0x300c:
                return 0x300d;
            case 0x300d:
                return 0x300c;
            case 0x300e:
                return 0x300f;
            case 0x300f:
                return 0x300e;
            case 0x3010:
                return 0x3011;
            case 0x3011:
                return 0x3010;
            case 0x3014:
                return 0x3015;
            case 0x3015:
                return 0x3014;
            case 0x3016:
                return 0x3017;
            case 0x3017:
                return 0x3016;
            case 0x3018:
                return 0x3019;
            case 0x3019:
                return 0x3018;
            case 0x301a:
                return 0x301b;
            case 0x301b:
                return 0x301a;
            case 0xfe59:
                return 0xfe5a;
            case 0xfe5a:
                return 0xfe59;
            case 0xfe5b:
                return 0xfe5c;
            case 0xfe5c:
                return 0xfe5b;
            case 0xfe5d:
                return 0xfe5e;
            case 0xfe5e:
                return 0xfe5d;
            case 0xfe64:
                return 0xfe65;
            case 0xfe65:
                return 0xfe64;
            case 0xff08:
                return 0xff09;
            case 0xff09:
                return 0xff08;
            case 0xff1c:
                return 0xff1e;
            case 0xff1e:
                return 0xff1c;
            case 0xff3b:
                return 0xff3d;
            case 0xff3d:
                return 0xff3b;
            case 0xff5b:
                return 0xff5d;
            case 0xff5d:
                return 0xff5b;
            case 0xff5f:
                return 0xff60;
            case 0xff60:
                return 0xff5f;
            case 0xff62:
                return 0xff63;
            case 0xff63:
                return 0xff62;
        }
        // Any char without a case comes back as it was. This includes letters, digits, unlisted
        // symbols and both halves of a surrogate pair, because no case lies in the surrogate
        // range, so supplementary characters are never mirrored.
        return c;
    }

    /**
     * Test a {@link FontRenderContext} do not have a changed that is relevant to the font size of the text. For
     * relevant changed the text layout cache need to be delete to recalc the text sizes.
     *
     * @param frc1 old {@link FontRenderContext}
     * @param frc2 new {@link FontRenderContext}
     * @return true if a bigger change of the text size is expected
     */
    public static boolean isFRCChangeRelevantToFontSizes( final FontRenderContext frc1, final FontRenderContext frc2 ) {
        // FontRenderContext.equals compares the transform together with the anti-aliasing and
        // fractional-metrics hints. Equal contexts end the check at once, and null for frc1 throws
        // a NullPointerException here.
        if( frc1.equals( frc2 ) ) {
            return false;// there is no change
        }
        if( frc1.usesFractionalMetrics() != frc2.usesFractionalMetrics() ) {
            // there is a change in fractional metrics, this also change the horizontal widths
            return true;
        }
        if( frc1.isAntiAliased() != frc2.isAntiAliased() ) {
            // anti-aliasing is on or off and all widths are change
            return true;
        }
        // Both transforms are fetched after the two hint checks have passed, so the code from here
        // on handles only contexts whose hints match but whose transforms differ.
        AffineTransform t1 = frc1.getTransform();
        AffineTransform t2 = frc2.getTransform();
        // The scale flag is true when the transform type has the uniform or general scale bit set.
        // An identity or translation-only transform gives false, and a null transform is also
        // treated as unscaled.
        final boolean frc1scale = t1 != null ? ( t1.getType() & ( AffineTransform.TYPE_UNIFORM_SCALE | AffineTransform.TYPE_GENERAL_SCALE ) ) != 0 : false;
        final boolean frc2scale = t2 != null ? ( t2.getType() & ( AffineTransform.TYPE_UNIFORM_SCALE | AffineTransform.TYPE_GENERAL_SCALE ) ) != 0 : false;
        // When both contexts have the same scale flag, only the scale factors decide. If both are
        // unscaled, translation-only differences yield false, for example two translations by
        // different offsets both have factors 1 and 1. If both are scaled, zooming from 1.0 to 1.5
        // yields true.
        if( frc1scale == frc2scale ) {
            // A missing transform counts as factor 1 on both axes, which matches the scale of an
            // identity transform.
            final double s1x = t1 != null ? t1.getScaleX() : 1;
            final double s1y = t1 != null ? t1.getScaleY() : 1;
            final double s2x = t2 != null ? t2.getScaleX() : 1;
            final double s2y = t2 != null ? t2.getScaleY() : 1;
            // The doubles are compared exactly, so even a tiny change such as 1.0 to 1.0000001 on
            // either axis counts as relevant.
            return s1x != s2x || s1y != s2y;// if the zooming has changed
        } else {
            // One context scales and the other does not, so the result is true without comparing
            // the factors.
            return true; // scaling was switched on or off
        }
    }

    /**
     * Get the start point of changed for an document
     *
     * @param e the DocumentEvent
     * @return the start point of a change in the document
     */
    public static int getOffset( final DocumentEvent e ) {
        // For the extended event, the start of the structure change is used instead of the event's
        // plain offset; any other DocumentEvent falls back to getOffset. A null event is not an
        // instance of the extended type, so it reaches e.getOffset() and throws a
        // NullPointerException.
        return e instanceof InetHtmlDocument.ExtendedDocuementEvent ? ( (InetHtmlDocument.ExtendedDocuementEvent)e ).getStructureChangeStart() : e.getOffset();
    }

    /**
     * Get the length of the changed for an document
     *
     * @param e the DocumentEvent
     * @return the length of a change in the document
     */
    public static int getLength( final DocumentEvent e ) {
        // This uses the same instanceof test as getOffset, so for a given event the start and the
        // length always come from the same source. Both describe the structure-change range for
        // extended events, or the plain offset and length otherwise.
        return e instanceof InetHtmlDocument.ExtendedDocuementEvent ? ( (InetHtmlDocument.ExtendedDocuementEvent)e ).getStructureChangeLen() : e.getLength();
    }
}
