package com.inet.html;

import com.inet.html.css.HTML;

/**
 *  This class holds the configuration parameters for an inetHTML Rendering session.
 */
public class InetHtmlConfiguration implements Cloneable {

    /**
     *  Defines if inline box compatible mode should be used.
     */
    private boolean inlineBoxCompatible = false;

    /**
     *  Defines if inline images are allowed.
     */
    private boolean allowInternalImages = true;

    /**
     *  Default block element one of P, DIV.
     */
    private HTML.Tag defaultBlock = HTML.Tag.P;

    /**
     * Defines if empty blocks should be transformed so that a minimum cursor
     * location is available.
     */
    private boolean transformEmptyBlocks = true;

    /**
     * Defines if all <br> should always cause a break.
     */
    private boolean doAlwaysBreak = true;

    /**
     * Defines if the editable flag will be honored or not.
     */
    private boolean shouldBeEditable = true;

    /**
     *  Sets up a new InetHtml Configuration
     *
     * @param inlineBoxCompatible    defines if Inline boxes should be printed
     *      compatible to other layout engine
     * @param allowInternalImages    defines if internal images are allowed to
     *      be loaded
     * @param transformEmptyBlocks   allows to transform empty blocks so that all
     *      block elements have a minimum height e.g. for cursor locations.
     * @param doAlwaysBreak          always break if a &lt;br&gt; element occurs.
     * @param shouldBeEditable       defines if editable tags will be honered
     *      or not
     * @param defaultBlock           default block to insert e.g. for a new line.
     *      One of P, DIV.
     */
    public InetHtmlConfiguration(boolean inlineBoxCompatible, boolean allowInternalImages, boolean transformEmptyBlocks, boolean doAlwaysBreak, boolean shouldBeEditable, HTML.Tag defaultBlock) {
        // Assigns every flag from the arguments, so the field initializers above only matter for
        // how the fields are declared; the boolean order here is the order the static presets and
        // clone pass them in.
        super();
        this.inlineBoxCompatible = inlineBoxCompatible;
        this.allowInternalImages = allowInternalImages;
        this.transformEmptyBlocks = transformEmptyBlocks;
        this.doAlwaysBreak = doAlwaysBreak;
        this.shouldBeEditable = shouldBeEditable;
        this.defaultBlock = defaultBlock;
    }

    /**
     *{@inheritDoc}
     */
    @Override
    public String toString() {
        // The initial capacity of 140 is only a sizing hint; longer output still grows the buffer.
        StringBuffer toString = new StringBuffer(140);
        toString.append("InlineBoxCompatibleMode    : ").append(inlineBoxCompatible).append("\n");
        toString.append("Allows to paste images     : ").append(allowInternalImages).append("\n");
        toString.append("Empty Block transformation : ").append(transformEmptyBlocks).append("\n");
        toString.append("Do always break on BR      : ").append(doAlwaysBreak).append("\n");
        toString.append("Should be editable         : ").append(shouldBeEditable).append("\n");
        // A null default block is appended as the text "null" rather than failing.
        toString.append("Default block element type : ").append(defaultBlock).append("\n");
        return toString.toString();
    }

    /**
     * Default configuration for a normal browser. 
     *
     * @return the browser configuration
     */
    public static InetHtmlConfiguration getBrowserConfig() {
        // Browser preset: every flag is off, so no internal images, no empty block transformation,
        // no forced breaks and editable tags are ignored; new blocks still default to P.
        return new InetHtmlConfiguration(false, false, false, false, false, HTML.Tag.P);
    }

    /**
     * Default configuration for an HTML editor.
     *
     * @return the editor configuration
     */
    public static InetHtmlConfiguration getHtmlEditorConfig() {
        // Editor preset: differs from the mail editor preset only in doAlwaysBreak, which stays
        // false here.
        return new InetHtmlConfiguration(false, true, true, false, true, HTML.Tag.P);
    }

    /**
     * @return configuration for a mail HTML editor.
     */
    public static InetHtmlConfiguration getMailEditorConfig() {
        // Mail editor preset: same as the HTML editor preset but with doAlwaysBreak enabled.
        return new InetHtmlConfiguration(false, true, true, true, true, HTML.Tag.P);
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        // Builds a new instance through the constructor instead of calling super.clone(), so every
        // current flag value is carried over; the defaultBlock tag reference is shared with the
        // original.
        return new InetHtmlConfiguration(inlineBoxCompatible, allowInternalImages, transformEmptyBlocks, doAlwaysBreak, shouldBeEditable, defaultBlock);
    }

    /**
     * @return the inlineBoxCompatible
     */
    public boolean isInlineBoxCompatible() {
        return inlineBoxCompatible;
    }

    /**
     * @param inlineBoxCompatible the inlineBoxCompatible to set
     */
    public void setInlineBoxCompatible(boolean inlineBoxCompatible) {
        this.inlineBoxCompatible = inlineBoxCompatible;
    }

    /**
     * @return the allowInternalImages
     */
    public boolean isAllowInternalImages() {
        return allowInternalImages;
    }

    /**
     * @param allowInternalImages the allowInternalImages to set
     */
    public void setAllowInternalImages(boolean allowInternalImages) {
        this.allowInternalImages = allowInternalImages;
    }

    /**
     * @return the default block element
     */
    public HTML.Tag getDefaultBlock() {
        return defaultBlock;
    }

    /**
     * @param defaultBlock the default block element to set
     */
    public void setDefaultBlock(HTML.Tag defaultBlock) {
        this.defaultBlock = defaultBlock;
    }

    /**
     * @return the transformEmptyBlocks
     */
    public boolean isTransformEmptyBlocks() {
        return transformEmptyBlocks;
    }

    /**
     * @param transformEmptyBlocks the transformEmptyBlocks to set
     */
    public void setTransformEmptyBlocks(boolean transformEmptyBlocks) {
        this.transformEmptyBlocks = transformEmptyBlocks;
    }

    /**
     * @return the doAlwaysBreak
     */
    public boolean isDoAlwaysBreak() {
        return doAlwaysBreak;
    }

    /**
     * @param doAlwaysBreak the doAlwaysBreak to set
     */
    public void setDoAlwaysBreak(boolean doAlwaysBreak) {
        this.doAlwaysBreak = doAlwaysBreak;
    }

    /**
     * @return the shouldBeEditable
     */
    public boolean isShouldBeEditable() {
        return shouldBeEditable;
    }

    /**
     * @param shouldBeEditable the shouldBeEditable to set
     */
    public void setShouldBeEditable(boolean shouldBeEditable) {
        this.shouldBeEditable = shouldBeEditable;
    }
}
