package com.inet.html;

import com.inet.html.css.HTML;
import com.inet.html.css.StyleResolver;
import com.inet.html.finder.AttributeFinder;
import com.inet.html.parser.converter.DisplayValue;
import com.inet.html.parser.converter.FloatValue;
import com.inet.html.parser.converter.ListStyleType;
import com.inet.html.parser.converter.Position;
import com.inet.html.parser.converter.UriValue;
import com.inet.html.utils.CSSRules;
import com.inet.html.views.BlockView;
import com.inet.html.views.BoxView;
import com.inet.html.views.BulletView;
import com.inet.html.views.ContentView;
import com.inet.html.views.ControlView;
import com.inet.html.views.HRuleView;
import com.inet.html.views.HtmlRootView;
import com.inet.html.views.ImageView;
import com.inet.html.views.InlineView;
import com.inet.html.views.InsertedContentView;
import com.inet.html.views.ObjectView;
import com.inet.html.views.TableView;
import com.inet.html.views.VariableSpaceView;

import java.awt.Font;

import javax.swing.text.Element;
import javax.swing.text.StyleConstants;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;

/**
 * A factory for generating the different views of the HTML elements and the definition of the used PainterFactory and
 * InetHtmlFontFactory.
 */
public class InetHtmlFactory implements ViewFactory {

    private final PainterFactory factory;
    private final InetHtmlFontFactory fontFactory;

    /**
     * Read only when the root HTML view is built, so a change after that view exists does not
     * reach it.
     */
    private boolean useTextAntiAlias = true;

    /**
     * Read when an image view is created, so a change reaches only image views created later.
     */
    private boolean autoScaleImages;

    /**
     * A default PainterFactory that creates no painters
     */
    private class DefaultPainterFactory implements PainterFactory {

        @Override
        public ViewPainter createInstance() {
            return null;
        }

    }

    /**
     * A default InetHtmlFontFactory that creates plain AWT fonts
     */
    public static class DefaultFontFactory implements InetHtmlFontFactory {

        @Override
        public boolean requiresText() {
            return false;
        }

        @Override
        public Font getFont( String face, int weight, int pointSize, String text ) {
            return new Font( face, weight, pointSize );
        }

    }

    /**
     * create a simple HTML view factory with no font customization and the default painter factory
     */
    public InetHtmlFactory() {
        // No font factory is kept here, so the root view gets null as its font factory.
        factory = new DefaultPainterFactory();
        fontFactory = null;
    }

    /**
     * create HTML view factory
     * @param painterFactory a PainterFactory for the painters for the views
     * @param fontFactory the display context for fonts
     */
    public InetHtmlFactory( PainterFactory painterFactory, InetHtmlFontFactory fontFactory ) {
        // A null painter factory falls back to one whose createInstance always returns null, so
        // every view below still gets called with a painter argument.
        if( painterFactory == null ) {
            this.factory = new DefaultPainterFactory();
        } else {
            this.factory = painterFactory;
        }
        if( fontFactory != null ) {
            this.fontFactory = fontFactory;
        } else {
            this.fontFactory = null;
        }
    }

    /**
     * Defines if the text should be rendered with anti-alias. The default setting is anti alias. When the
     * InetHtmlFactory create a HTML view the render hint will be set for all HTML contents.
     * @param useTextAntiAlias If true then anti alias will be used on text rendering
     */
    public void setUseTextAntiAlias( boolean useTextAntiAlias ) {
        this.useTextAntiAlias = useTextAntiAlias;
    }

    /**
     * Defines if images are limited to the available width. The default is off. The setting applies to the image
     * views that the InetHtmlFactory creates afterwards.
     * @param autoScaleImages If true then the image width is limited to 100% of the available width
     */
    public void setAutoScaleImages( boolean autoScaleImages ) {
        this.autoScaleImages = autoScaleImages;
    }

    /**
     * Creates a view from an element. This will be used for the root and all HTML elements.
     * @param elem the element to create a view for
     * @return the view object
     */
    @Override
    public View create( Element elem ) {
        // Tags are compared by identity against the HTML.Tag constants, not with equals.
        Object elementName = elem.getAttributes().getAttribute( StyleConstants.NameAttribute );
        BoxView root;
        // Script elements get no view at all, before any style is resolved.
        if( elementName == HTML.Tag.SCRIPT ) {
            // don't process <SCRIPT>
            return null;
        }
        // These start values are what content views are preset with; content elements skip all
        // style lookups below.
        byte fFloat = FloatValue.NONE;
        byte iDisplay = DisplayValue.INLINE;
        byte iPosition = Position.STATIC;
        if( elementName == HTML.Tag.CONTENT ) {
            final ContentView contentRoot;
            // A defined "CR" attribute makes the content a breakable variable space instead of
            // plain content.
            if( elem.getAttributes().isDefined( "CR" ) ) {
                contentRoot = new VariableSpaceView( elem, factory.createInstance() );
                ((VariableSpaceView)contentRoot).setBreakable( true );
            } else {
                contentRoot = new ContentView( elem, factory.createInstance() );
            }
            contentRoot.factoryPreset( fFloat, iDisplay, iPosition );

            return contentRoot;
        }

        final DisplayValue dv = StyleResolver.getAttributeValue( elem, AttributeFinder.DISPLAY );
        if( dv != null ) {
            iDisplay = dv.getDisplay();
        }

        // Display none means no view is created for the element or its children.
        if( iDisplay == DisplayValue.NONE ) {
            return null;
        }

        final FloatValue fv = StyleResolver.getAttributeValue( elem, AttributeFinder.FLOAT );
        if( fv != null ) {
            fFloat = fv.getFloat();
        }
        // The align-based float is consulted only when no CSS float was found, and only for images
        // or table display.
        if( fFloat == FloatValue.NONE && (iDisplay == DisplayValue.TABLE || elementName == HTML.Tag.IMG) ) {
            final FloatValue fa = StyleResolver.getAttributeValue( elem, AttributeFinder.FLOAT_ALIGN );
            if( fa != null ) {
                fFloat = fa.getFloat();
            }
        }

        final Position pos = StyleResolver.getAttributeValue( elem, AttributeFinder.POSITION );
        if( pos != null ) {
            iPosition = pos.getPosition();
        }
        // A centered image is forced to block display before the non-flow conversion below.
        if( elementName == HTML.Tag.IMG && fFloat == FloatValue.CENTER ) {
            iDisplay = DisplayValue.BLOCK;
        }
        // Out-of-flow elements have their display converted by CSSRules; the order matters because
        // the image override above feeds into it.
        if( !CSSRules.isInFlow( iPosition, fFloat ) ) {
            iDisplay = CSSRules.convertDisplayOnNonFlow( iDisplay );
        }

        // Form controls win over every display value, so they never become inline views.
        if( elementName == HTML.Tag.INPUT || elementName == HTML.Tag.SELECT || elementName == HTML.Tag.OPTION
            || elementName == HTML.Tag.TEXTAREA ) {
            root = new ControlView( elem, factory.createInstance() );
        } else if( iDisplay == DisplayValue.INLINE && elem.getElementCount() > 0 ) {
            // Inline containers with children return at once and are not preset with float,
            // display or position.
            return new InlineView( elem );
        } else if( elementName == HTML.Tag.OBJECT || elementName == HTML.Tag.APPLET ) {
            final ObjectView objView = new ObjectView( elem );
            // Objects and applets that cannot load fall back to a plain block view.
            if( objView.canLoad() ) {
                root = objView;
            } else {
                root = new BlockView( elem, factory.createInstance() );
            }
        } else if( elementName == HTML.Tag.BR ) {
            // A line break is a fixed space one unit wide.
            VariableSpaceView space = new VariableSpaceView( elem, factory.createInstance() );
            space.setFixed( true );
            space.setWidth( 1 );
            root = space;
        } else if( elementName == HTML.Tag.CONTENT ) {
            root = new ContentView( elem, factory.createInstance() );
        } else if( elementName == HTML.Tag.TABLE || iDisplay == DisplayValue.TABLE ) {
            root = new TableView( elem, factory.createInstance() );
        } else if( elementName == HTML.Tag.HR ) {
            root = new HRuleView( elem, factory.createInstance() );
        } else if( elementName == HTML.Tag.IMG ) {
            root = createImage( elem );
        } else if( elementName == HTML.Tag.SCRIPT ) {
            return null;
        } else if( elementName == HTML.Tag.HEAD ) {
            return null;
        } else if( elementName == HTML.Tag.HTML && elem.getParentElement() == null ) {
            HtmlRootView rootView = new HtmlRootView( elem, factory.createInstance(), fontFactory );
            // The anti-alias flag is copied into the render context once, here.
            rootView.getRenderContext().setTextAntiAlias( useTextAntiAlias );
            root = rootView;
        } else {
            root = new BlockView( elem, factory.createInstance() );
        }
        // Every box view built above is preset with the resolved float, display and position.
        root.factoryPreset( fFloat, iDisplay, iPosition );
        return root;
    }

    /**
     * Create a space view.
     * @param elem the element to create a view for
     * @param fixed passed on to the space view
     * @return the space view
     */
    public VariableSpaceView createSpace( Element elem, boolean fixed ) {
        return new VariableSpaceView( elem, fixed, factory.createInstance() );
    }

    /**
     * Create a space view.
     * @param elem the element to create a view for
     * @param width the space width
     * @return the space view
     */
    public VariableSpaceView createSpace( Element elem, int width ) {
        return new VariableSpaceView( elem, width, factory.createInstance() );
    }

    /**
     * create the image view.
     * @param elem the element to create a view for
     * @return the image view
     */
    public ImageView createImage( Element elem ) {
        ImageView image = new ImageView( elem, factory.createInstance() );
        image.setAutoScaleMode( autoScaleImages );
        return image;
    }

    /**
     * Create a view for an assigned element and a display type.
     * @param elem the element to create a view for
     * @param iDisplay the display type
     * @return the new view
     */
    public BoxView create( final Element elem, final int iDisplay ) {
        // Block and table display bypass the tag checks in create(Element), so a table tag with
        // block display still gets a block view.
        switch( iDisplay ) {
            case DisplayValue.BLOCK:
                return new BlockView( elem, factory.createInstance() );
            case DisplayValue.TABLE:
                return new TableView( elem, factory.createInstance() );
            default:
                return (BoxView)create( elem );
        }
    }

    /**
     * create the list item view.
     * @param listItemView the list item view to create a marker view for
     * @param idx the index of the item in the list, used when a text representation should be used
     * @return the new marker view for a list item
     */
    public BoxView createListItem( BoxView listItemView, int idx ) {
        // if the style for the marker is an image, the image should be create
        UriValue imageValue = AttributeFinder.LIST_STYLE_IMAGE.getAttributeValue( listItemView );
        // An image marker keeps a text or bullet marker as its fallback, built now with the same
        // index.
        if( imageValue != null ) {
            ImageView img = createImage( listItemView.getElement() );
            img.predictSource( imageValue );
            img.setMarker( true );
            img.setListItemFallback( createNonImageListItem( listItemView, idx ) );
            return img;
        }
        return createNonImageListItem( listItemView, idx );
    }

    private BoxView createNonImageListItem( BoxView listItemView, int idx ) {
        // The list style type is expected to resolve; a null result here would throw.
        int type = AttributeFinder.LIST_STYLE_TYPE.getAttributeValue( listItemView ).getType();
        // Disc, circle and square are drawn as bullet views; every other type becomes inserted text
        // from getListValue.
        switch( type ) {
            case ListStyleType.DISC:
            case ListStyleType.CIRCLE:
            case ListStyleType.SQUARE:
                return new BulletView( listItemView.getElement(), type, factory.createInstance() );
            default:
                final InsertedContentView bullet2 =
                    new InsertedContentView( listItemView.getElement(), factory.createInstance() );
                bullet2.setNewContent( getListValue( idx, type ) );
                bullet2.setMarker( true );
                return bullet2;
        }
    }

    /**
     * Counters of zero or below are always shown as plain numbers with a trailing dot.
     */
    private static final String getListValue( int value, int type ) {
        switch( type ) {
            case ListStyleType.DISC:
                return "\u2022";
            case ListStyleType.CIRCLE:
                return "\u25e6";
            case ListStyleType.SQUARE:
                return "\u25aa";
            case ListStyleType.LOWER_LATIN: {
                String text = "";
                if( value <= 0 ) {
                    return value + ".";
                }
                // Letters use base 26 with digits 1 to 26: 3 gives "c.", 27 gives "aa.".
                while( value > 0 ) {
                    text = (char)(97 + ( value - 1 ) % 26) + text;
                    value = ( value - 1 ) / 26;
                }
                return text + ".";
            }
            case ListStyleType.LOWER_ROMAN: {
                if( value <= 0 ) {
                    return value + ".";
                }
                return calculateRomanNumerals( value ).toLowerCase() + ".";
            }
            case ListStyleType.UPPER_LATIN: {
                String text = "";
                if( value <= 0 ) {
                    return value + ".";
                }
                // Same as the lowercase case but starting at 'A': 28 gives "AB.".
                while( value > 0 ) {
                    text = (char)(65 + ( value - 1 ) % 26) + text;
                    value = ( value - 1 ) / 26;
                }
                return text + ".";
            }
            case ListStyleType.UPPER_ROMAN: {
                if( value <= 0 ) {
                    return value + ".";
                }
                return calculateRomanNumerals( value ) + ".";
            }
            default:
                break;
        }
        return value + ".";
    }

    private static final String calculateRomanNumerals( int number ) {
        String roman = "IVXLCDM";
        String romanNumber = "";
        int divisor = 1000;

        // Make sure the number is in range of roman numerals: 1 - 4999
        if( number < 1 || number > 4999 ) {
            return "0";
        }

        // Values 4000 to 4999 get one extra 'M' up front, then the rest is converted as 1000 less;
        // 4999 gives "MMMMCMXCIX".
        if( number > 3999 ) {
            romanNumber += roman.charAt( 6 );
            number -= 1000;
        }

        // Go through the thousands (3), hundreds(2), tens(1) and ones(0)
        for( int ten = 3; ten >= 0; ten-- ) {
            // The divisor goes 1000, 100, 10, 1 while ten goes 3 to 0, so ten*2 picks the
            // one-symbol of each place: 'M', 'C', 'X', 'I'.
            int digit = number / divisor;
            number %= divisor;

            switch( digit ) {
                case 4:
                    // A digit 4 is the one-symbol followed by the five-symbol, as in "IV" or "XL".
                    romanNumber = romanNumber + roman.charAt( ten * 2 ) + roman.charAt( ten * 2 + 1 );
                    break;
                case 5:
                    romanNumber += roman.charAt( ten * 2 + 1 );
                    break;
                case 9:
                    // A digit 9 is the one-symbol followed by the next place's one-symbol; 1994
                    // gives "M", "CM", "XC", "IV", so "MCMXCIV". In the thousands place ten*2+2
                    // would run past the table, but the number is always at most 3999 here, so the
                    // digit is at most 3.
                    romanNumber = romanNumber + roman.charAt( ten * 2 ) + roman.charAt( ten * 2 + 2 );
                    break;
                default:
                    // Digits 6 to 8 are the five-symbol plus repeats; digits 0 to 3 are repeats
                    // only.
                    if( digit > 5 ) {
                        romanNumber += roman.charAt( ten * 2 + 1 );
                        digit -= 5;
                    }
                    for( int k = 0; k < digit; k++ ) {
                        romanNumber += roman.charAt( ten * 2 );
                    }
                    break;
            }
            divisor /= 10;
        }
        return romanNumber;
    }

}
