package com.inet.html.css;

import com.inet.html.parser.CssParser;
import com.inet.html.parser.converter.AttributeValue;
import com.inet.html.utils.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.text.AttributeSet;
import javax.swing.text.Element;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;

/**
 * This Class collects the CSS styles of the registered style sources.
 */
public class Styles implements Cloneable{

  /** An initial style sources identifier marker */
  private static final String INITIAL = "initial_styles";

  /** The default style inline source identifier */
  private static final String DEFAULT_INLINE = "default_inline";

  /** A class name pattern, which was supported as namespace */
  private static final Pattern CLASS_NAME_PATTERN = Pattern.compile( "-?[_a-zA-Z]+[_a-zA-Z0-9-]*");

  // the map with all style sources by its index:
  private StyleSourceMap sources = new StyleSourceMap();

  /** List of css selectors which are important */
  private final HashMap<CSS.Attribute, ArrayList<Selector>> importantSelectors = new HashMap<>();

  /** List of css selectors which are not important */
  private final HashMap<CSS.Attribute, ArrayList<Selector>> normalSelectors = new HashMap<>();

  /** The selector list for selectors with tags only */
  private final HashMap<HTML.Tag, ArrayList<Selector>> tagSelectors = new HashMap<>();

  /** The selector list for selectors with "*" only */
  private final ArrayList<Selector> allSelectors = new ArrayList<>();

  /** List of css selectors which are more complex then tag only, by their primary tag */
  private final HashMap<HTML.Tag, ArrayList<Selector>> otherSelectors = new HashMap<>();

  /** flag to indicate that this styles has been compiled */
  private boolean compiled = false;

  /**
   * The default map use to create a default AttributeSet.
   */
  private final HashMap<HTML.Tag, MutableAttributeSet> defaultAttributes = new HashMap<>();

  /**
   * The default base AttributeSet
   */
  private MutableAttributeSet baseSet = null;

  private int index;

  // the style ID generator to provide the name space for styles without identifier
  private ClassIDGenerator idGenerator = new ClassIDGenerator();

  /** Marker for the parsing process, that the style sheet can be ignored, because it was already successfully parsed. */
  public static final Object DONT_PARSE = new Object();

  // the number of initial styles:
  private int initialCount = 0;

  // flag to indicate that the initial styles are at least equal with the delivered styles
  private boolean dropInitials = true;

  // offset to identify how man initials are matched already
  private int dropOffset = 0;

  // the name of the style
  private String filename;

  // the resolver for additional handling of a processed CSS section
  private CSSChangeListener resolver;
  
  // the last previous index checked. This value is used for avoid doing the check more than ones
  private int indexChecked;

  /**
   * Use this to initialize the Styles.
   * To use primary the default values.
   *
   * @param filename
   *          the name of the style
   */
  public Styles( String filename ){
    this.filename = filename;
    // create the default inline style (the default/base style)
    sources.create( DEFAULT_INLINE, true, false );
  }

  /**
   * Use this to create a Style with initial _styles;
   *
   * @param filename
   *          the name of the style
   * @param base
   *          the current base styles will be add as initials
   */
  public Styles( String filename, Styles base ){
    this.filename = filename;
    // create the default inline style (the default/base style)
    sources.create( DEFAULT_INLINE, true, false );
    if(base != null && base.sources.get( DEFAULT_INLINE ) != null){
      initialCount = base.sources.get( DEFAULT_INLINE ).size();
      for( StyleSheetEntry entry : base.sources.get( DEFAULT_INLINE )){
        addInitialRule( entry.selector, entry.atts, INITIAL );
      }
      // Selector ranks for rules in this instance continue after the copied initial rules.
      index = initialCount;
    }
  }

  /**
   * Add a new default rule to this style.
   *
   * @param selectors
   *          the selector of this rule
   * @param attrs
   *          the attributes of this rule
   * @param fileName
   *          the source
   */
  public void addInitialRule( String selectors, AttributeSet attrs, String fileName ){
    // While this runs, dropping is off so that the addRule call below stores the rule instead of
    // matching it against the initials. Dropping is switched on again on every exit.
    dropInitials = false;
    if(sources.get( DEFAULT_INLINE ) != null && sources.get( DEFAULT_INLINE ).size() > 0) {
      dropInitials = true; // we are already dropped or finish the initials.
      return;
    }
    if(sources.get( INITIAL )==null ){
      sources.put( INITIAL, new StyleSource(INITIAL, true, false));
    }
    // Only appends while the INITIAL list is not longer than initialCount, so initialCount keeps
    // pace with the stored initial rules.
    if(initialCount >= sources.get( INITIAL ).size()){
      addRule( selectors, attrs, INITIAL, false );
      initialCount++;
    }
    dropInitials = true;
  }

  /**
   * Register the style source with this source
   *
   * @param source
   *          the source identifier
   * @param isInline
   *          true if this style can not modified, false if it can be modified
   * @param isForeign
   *          false if the name space can be identified from the internal sources, or true if the style source is
   *          external.
   * @return the identifier to identify the name space or null if the style could not be registered or DONT_PARSE if
   *         the style was registered, but should ignored, because it is already parsed.
   */
  public Object register( Object source, boolean isInline, boolean isForeign ){
    if(source == null){
      return null;
    }
    // A source that is already registered is not created again. DONT_PARSE tells the caller to
    // skip parsing it.
    if(sources.get( source )==null){
      sources.create( source, isInline, isForeign );
      Object className = getClassName( source );
      if(Logger.doesLog(4)){
        Logger.debug( "Created CSS Namespace '"+className+"'  for source: "+ source );
      }
      return className;
    } else {
      if(Logger.doesLog(4)){
        Logger.debug( "Style source registered twice: "+source );
      }
      return DONT_PARSE;
    }
  }

  /**
   * Unregister a certain style source. The Rules that are associated will be added to the DEFAULT_INLINE entry.
   *
   * @param source the source to unregister
   */
  public void unregister( Object source ){
    StyleSource sourceStyle = sources.get( source );
    if(sourceStyle != null) {
      StyleSource defaultStyle = sources.get(DEFAULT_INLINE);
      if(defaultStyle == null) {
        defaultStyle = new StyleSource(DEFAULT_INLINE, true, false);
        sources.put( DEFAULT_INLINE, defaultStyle );
      }
      // add all entries from sc to sources[DEFAULT]
      defaultStyle.addAll(sourceStyle);
      // remove the entry
      sources.remove(source);
    }
  }

  /**
   * Update the index with the current content of DEFAULT_INLINE. The class IDs of the not yet checked entries
   * are registered at the ID generator.
   */
  public void updateIndex(){
    StyleSource defaultStyle = sources.get( DEFAULT_INLINE );
    // Only the entries added since the last call are scanned, and jwe-style ids found in their
    // selectors are reserved at the generator so new generated ids do not collide with them.
    if(defaultStyle.size() > indexChecked) {
      for(int i=indexChecked;i<defaultStyle.size(); i++){
        StyleSheetEntry entry = defaultStyle.get(i);
        if(entry.selector != null && entry.selector.contains( "jwe-style" )) {
          Matcher m = ClassIDGenerator.WEBENGINE_PREFIX_PATTERN.matcher( entry.selector );
          if(m.matches()){
            try {
              idGenerator.register(Integer.parseInt( m.group(1) ));
            } catch (NumberFormatException ignore){}
          }
        }
      }
    }
    indexChecked = defaultStyle.size();
  }

  /**
   * Add a new rule to this style. The rule applies to all tags specified in the
   * selector. For example giving a selector "H1,H2,H3" will cause the same rule to
   * be added to H1, H2 and H3.
   *
   * @param selectors
   *          the selector for which these attributes apply
   * @param attrs
   *          the properties for the given selector
   * @param source
   *          the StyleSource identifier
   * @param skipIfKnown
   *          not used
   * @return false if a selector got the name space class of the source, true otherwise
   */
  public boolean addRule( String selectors, AttributeSet attrs, Object source, boolean skipIfKnown ){
    // Initial-rule dropping: while the incoming rules repeat the INITIAL rules one by one in the
    // same order, each repeated rule is swallowed instead of being added again. The first
    // mismatch, or running past the end of the initial list, turns dropping off for good.
    if(dropInitials && initialCount > 0 && dropOffset < initialCount){
      // Position in INITIAL of the next rule expected to repeat. index starts at initialCount when
      // a base was given, so with no rules added yet this is dropOffset itself; for example,
      // initialCount 5 and dropOffset 2 give idx 2.
      int idx = index-initialCount+dropOffset;
      StyleSource ss = sources.get( INITIAL );
      if(ss != null){
        if(idx<ss.size()){
          StyleSheetEntry entry = ss.get(idx);
          // A repeat counts if the selector text is equal, or if the stored selector in lower case
          // equals the new selector with "." and the source name appended, and the attribute sets
          // are equal as well.
          if((entry.selector.equals( selectors ) || (source instanceof String && entry.selector.toLowerCase().equals( selectors +"."+source) )) && entry.atts.equals( attrs )){
            dropOffset++;
            // Returns false when the match needed the appended source class, in line with the
            // contract that false means a selector got the source's name space class.
            return !(source instanceof String && entry.selector.toLowerCase().equals( selectors +"."+source));
          } else {
            dropInitials = false;
          }
        } else {
          dropInitials = false;
        }
      }
    }
    // Every rule that reaches this point ends dropping, so a later rule can never be matched
    // against the initials again.
    dropInitials = false;
    StyleSheetEntry entry = new StyleSheetEntry(attrs, selectors);
    // A null source goes to DEFAULT_INLINE. The returned name space is null for sources created
    // with isForeign false and for unknown sources, which add logs and ignores.
    Object className = sources.add( entry, source == null ? DEFAULT_INLINE : source );
    // is it the inline style of the current file or the base style, then the add function will return
    // its name space identifier. This means that we have new style class and its the style namespace of the current
    // file. Then we have to create an explicit selector for this style.
    if(className instanceof CssParser.MediaSelector){ // check it media selector is matching, if no, then return
      // we do the check here because we have to add the MediaSelector as source
      CssParser.MediaSelector mediaSelector = (CssParser.MediaSelector)className;
      // For a media rule whose media does not apply, the selectors are only kept on the entry,
      // tagged with the source class so the text can be written out again. They are never added to
      // the lookup lists, so they affect no element.
      boolean useSelector = mediaSelector.isUseStyles();
      className = mediaSelector.getSourceID();
      if(!useSelector){ // don't use this style
        // only add the selectors with the source class to the entry
        if(className != null && className != DEFAULT_INLINE) {
          String[] parts = selectors.split(",");
          for(String part: parts){
            try {
              String partTrim = part.trim();
              if(partTrim.length()!=0){
                // index grows by one per selector part, including skipped media parts, and gives
                // each Selector its own rank. The lists sorted by Selector ordering depend on this
                // rank.
                Selector sel = new Selector(partTrim, attrs, index++);
                sel.setSourceClass( className );
                entry.addSelector( sel );
              }
            } catch(IllegalArgumentException ex){
              if(Logger.doesLog(4)){
                Logger.debug( ex.getMessage() );
              }
            }
          }
        }
        return true;
      }
    }
    boolean hasGeneratedStyle = true;
    String[] parts = selectors.split(",");
    for(String part: parts){
      try {
        String partTrim = part.trim();
        if(partTrim.length()!=0){
          Selector sel = new Selector(partTrim, attrs, index++);
          // Selectors that already carry a jwe class keep their text. Only those without one get
          // the source class, and only these clear hasGeneratedStyle.
          if(className != null && source != null && !sel.hasJWEclass()){
            sel.setSourceClass( className );
            entry.addSelector( sel );
            hasGeneratedStyle = false;
          }
          addToSplittedLists( sel );
          if(resolver != null){
            resolver.handleNewCSSEntry( sel );
          }
          @SuppressWarnings("unchecked")
          Enumeration<Object> atts = (Enumeration<Object>) attrs.getAttributeNames();
          while(atts.hasMoreElements()){
            Object name = atts.nextElement();
            if(name instanceof CSS.Attribute){
              // Every CSS.Attribute value is cast to AttributeValue. A value of another type ends
              // in a ClassCastException here, which the IllegalArgumentException handler below
              // does not catch.
              AttributeValue value = (AttributeValue) attrs.getAttribute(name);
              addSelector( sel, (CSS.Attribute)name, value.isImportant() );
            } else {
              if(Logger.doesLog(2)){
                Logger.warning( "Unknown CSS attribute: "+name );
              }
            }
          }
        }
      } catch(IllegalArgumentException ex){
        if(Logger.doesLog(4)){
          Logger.debug( ex.getMessage() );
        }
      }
    }
    return hasGeneratedStyle;
  }
  
  private void addToSplittedLists( Selector sel ) {
    // Three buckets: selectors that match by tag alone, a bare "*", and everything else filed by
    // its primary tag, with CSSALL used when there is none. createMatchList reads these buckets in
    // the same way.
    HTML.Tag tag = sel.getMatchedTag();
    ArrayList<Selector> selectorList;
    if(tag != null) {
      selectorList = tagSelectors.get(tag);
      if(selectorList == null) {
        selectorList = new ArrayList<>();
        tagSelectors.put( tag, selectorList );
      }
      selectorList.add( sel );
    } else if((sel.isUnversalTagOnly())) {
      allSelectors.add( sel );
    } else {
      tag = sel.getPrimaryTag();
      if(tag == null) {
        tag = HTML.Tag.CSSALL;
      }
      selectorList = otherSelectors.get(tag);
      if(selectorList == null) {
        selectorList = new ArrayList<>();
        otherSelectors.put( tag, selectorList );
      }
      selectorList.add( sel );
    }
  }
  
  /**
   * Returns the number of rules loaded by this parser.
   *
   * @return number of rules loaded
   */
  public int getRuleCount(){
    // This is the total number of entries over all sources, because StyleSourceMap overrides size
    // to count them.
    return sources.size();
  }


  /**
   * Returns the sources used by this parser.
   *
   * @return the source identifiers, the initial styles first
   */
  public List<Object> getSourceIdentifiers(){
    List<Object> list = new ArrayList<>();
    for(Object id : sources.keySet()){
      // Identity comparison works because the INITIAL key is always this same constant instance.
      if(id == INITIAL){
        list.add(0, id);
      } else {
        list.add(id);
      }
    }
    return list;
  }


  public boolean isExternal( Object identifier) {
    StyleSource source = sources.get(identifier);
    return source != null && !source.isInline();
  }


  public List<StyleSheetEntry> getEntries( Object sourceIdentifier ) {
    return sources.get( sourceIdentifier );
  }


  private void addSelector( Selector selector, CSS.Attribute attribName, boolean important ){
    HashMap<CSS.Attribute, ArrayList<Selector>> selectors = important ? importantSelectors : normalSelectors;
      ArrayList<Selector> tree = selectors.get( attribName );
      if(tree == null){
        tree = new ArrayList<>();
        selectors.put( attribName, tree );
      }
      // The list stays sorted by Selector ordering, so binarySearch can be used in getCssAttribute
      // and removeSelectorFromMatchList. A miss gives -(insertion point)-1, which is turned back
      // into the position. If an equal selector is already present, idx is non-negative and -idx-1
      // would be a negative position.
      int idx = Collections.binarySearch(tree, selector);
      tree.add(-idx-1, selector );
  }


  /**
   * Find a CSS Attribute for a given Element
   *
   * @param elemAttrs
   *          the element attributes. The method use for this Element the CSS.Attribute.ID,
   *          CSS.Attribute.CLASS, CSS.Attribute.NAME and all Attribut.* of the CSS selectors
   * @param searchAttr
   *          the attribute that should find
   * @param important
   *          true to search the important selectors, false to search the normal selectors
   * @return the hit or null if no CSS found
   */
  public AttributeValue getCssAttribute( Element elemAttrs, CSS.Attribute searchAttr, boolean important ){
    ArrayList<Selector> selectors;
    if(important){
      selectors = importantSelectors.get( searchAttr );
    } else {
      selectors = normalSelectors.get( searchAttr );
    }
    if(selectors == null){
      return null;
    }
    // The first selector in sorted order that matches wins, so that ordering has to put the
    // highest priority first.
    for(int i=0; i<selectors.size(); i++){
      Selector selector = selectors.get(i);
      if(selector.matches( elemAttrs )){
        return (AttributeValue)selector.getRule().getAttribute( searchAttr );
      }
    }
    return null;
  }


  /**
   * Find a CSS Attribute for a given Element using the matchList.
   * Used when many CSS Attributes are evaluated.
   *
   * @param elemAttrs
   *          the element attributes. The method use for this Element the CSS.Attribute.ID,
   *          CSS.Attribute.CLASS, CSS.Attribute.NAME and all Attribut.* of the CSS selectors
   * @param searchAttr
   *          the attribute that should find
   * @param important
   *          true to search the important selectors, false to search the normal selectors
   * @param matchList
   *          a matchlist to find this element
   * @return the hit or null if no CSS found
   */
  public AttributeValue getCssAttribute( Element elemAttrs, CSS.Attribute searchAttr, boolean important, List<Selector> matchList ){
    ArrayList<Selector> selectors;
    if(important){
      selectors = importantSelectors.get( searchAttr );
    } else {
      selectors = normalSelectors.get( searchAttr );
    }
    if(selectors == null){
      return null;
    }
    // Both lists must be sorted by the same ordering that binarySearch uses here. The loop runs
    // over the shorter list and binary-searches the longer one. The first hit found in the order
    // of the scanned list is returned.
    if(matchList.size()<selectors.size()){
      for(int i=0; i<matchList.size(); i++){
        Selector selector = matchList.get(i);
        int pos = Collections.binarySearch( selectors, selector );
        if(pos>=0) {
          return (AttributeValue)selectors.get(pos).getRule().getAttribute( searchAttr );
        }
      }
    } else {
      for(int i=0; i<selectors.size(); i++){
        Selector selector = selectors.get(i);
        int pos = Collections.binarySearch( matchList, selector );
        if(pos>=0) {
          return (AttributeValue)matchList.get(pos).getRule().getAttribute( searchAttr );
        }
      }
    }
    return null;
  }


  /**
   * Creates the matchList for the given Element and the base match list.
   *
   * @param targetElement
   *          the element that get the CSS Attribute for.
   * @param tag
   *          the tag of the element
   * @return the matchList
   */
  public List<Selector> createMatchList(Element targetElement, HTML.Tag tag){
    List<Selector> matches = new ArrayList<>();
    // After compile, the tag-only and "*" selectors are folded into the default sets and their
    // lists are cleared, so only the complex selectors are collected from then on.
    if(!compiled){
      if(tag!=null){
        ArrayList<Selector> list = tagSelectors.get(tag);
        if(list!=null){
          matches.addAll( list );
        }
      }
      if(allSelectors != null){
        matches.addAll( allSelectors );
      }
    }
    Selector current = null;
    if(tag!=null){
      ArrayList<Selector> list = otherSelectors.get(tag);
      if(list!=null){
        int size = list.size();
        for(int i=0; i<size; i++){
          current = list.get(i);
          if(current.matches(targetElement)){
            matches.add(current);
          }
        }
      }
    }
    ArrayList<Selector> list = otherSelectors.get(HTML.Tag.CSSALL);
    if(list!=null){
      int size = list.size();
      for(int i=0; i<size; i++){
        current = list.get(i);
        if(current.matches(targetElement)){
          matches.add(current);
        }
      }
    }
    // Sorted so that it can be passed to the matchList overload of getCssAttribute, which uses
    // binary search on it.
    Collections.sort( matches, Selector.COMPARATOR );
    return matches;
  }


  /**
   * Reset the Style
   */
  public void clear(){
    // tagSelectors, allSelectors, otherSelectors, the default sets and the compiled flag are
    // reset here as well.
    sources.clear();
    importantSelectors.clear();
    normalSelectors.clear();
    tagSelectors.clear();
    allSelectors.clear();
    otherSelectors.clear();
    defaultAttributes.clear();
    baseSet = null;
    compiled = false;
    index = 0;
    sources.create( DEFAULT_INLINE, true, false );

  }


  /**
   * @return the name of this style
   */
  public String getName(){
    return filename;
  }

  /**
   * @return the number of initial styles
   */
  public int getInitialCount(){
    return initialCount;
  }

  /**
   * Set the resolver that can be used for additional handling during parsing.
   * @param resolver the resolver
   */
  public void setResolver( CSSChangeListener resolver ) {
    this.resolver = resolver;
  }

  /**
   * Check the current base CSS AttributeSet for entries which can be used as base. The entries which are
   * used for creating the base sets are also removed.
   */
  public void compile(){
    baseSet = new SimpleAttributeSet();
    // "*" rules are folded into baseSet in list order, so a later rule overwrites an earlier value
    // of the same property. Each selector is then removed from the attribute lists so it is not
    // applied a second time through lookup.
    for( Selector sel : allSelectors ) {
      convertToTemp(sel.getRule(), baseSet );
      // remove the selector for futher run:
      removeSelectorFromMatchList( sel, importantSelectors );
      removeSelectorFromMatchList( sel, normalSelectors );
    }

    // Every tag gets its own copy of the base set, so tag rules added to one tag do not leak into
    // the others.
    for(HTML.Tag tag : HTML.Tag.values()){
      SimpleAttributeSet attSet = new SimpleAttributeSet(baseSet);
      defaultAttributes.put( tag, attSet );
    }
    for(Map.Entry<HTML.Tag, ArrayList<Selector>> entry : tagSelectors.entrySet()){
      MutableAttributeSet set = defaultAttributes.get(entry.getKey());
      for( Selector sel : entry.getValue() ) {
        convertToTemp(sel.getRule(), set );
        // remove the selector for futher run:
        removeSelectorFromMatchList( sel, importantSelectors );
        removeSelectorFromMatchList( sel, normalSelectors );
      }
    }
    compiled = true;

    // Cleared after folding. From now on createMatchList skips these lists.
    allSelectors.clear();
    tagSelectors.clear();
  }


  private void convertToTemp(AttributeSet set, MutableAttributeSet target){
    if(set == null || target == null){
      return;
    }
    Enumeration<?> names =set.getAttributeNames();
    while(names.hasMoreElements()){
      Object name = names.nextElement();
      if(name instanceof CSS.Attribute){
        Object value = set.getAttribute(name);
        // The values are stored under TemporaryStyle keys instead of CSS keys.
        TemporaryStyle.Attribute temp = TemporaryStyle.getAttribute((CSS.Attribute)name);
        target.addAttribute( temp, value );
      }
    }
  }


  private void removeSelectorFromMatchList( Selector s, HashMap<CSS.Attribute, ArrayList<Selector>> matchList ) {
    ArrayList<CSS.Attribute> emptyKeys = new ArrayList<>();
    for(Map.Entry<CSS.Attribute, ArrayList<Selector>> entry : matchList.entrySet()) {
      ArrayList<Selector> list = entry.getValue();
      // A binary search is only valid here because addSelector keeps every list sorted.
      int pos = Collections.binarySearch(list, s);
      if(pos >= 0) {
        list.remove(pos);
      }
      // Keys whose lists became empty are collected first and removed after the loop, because
      // removing during the iteration would break the entry iterator.
      if(list.size() == 0){
        emptyKeys.add(entry.getKey());
      }
    }
    for(CSS.Attribute key : emptyKeys){
      matchList.remove(key);
    }
  }


  /**
   * Returns true if this style has been compiled, false otherwise
   *
   * @return tru if compiled, false otherwise
   */
  public boolean isCompiled(){
    return compiled;
  }


  /**
   * returns a list of all supported Attributes
   *
   * @return the supported Attributes
   */
  public Set<CSS.Attribute> getDescribedAttributes(){
    TreeSet<CSS.Attribute> set = new TreeSet<>();
    set.addAll( importantSelectors.keySet() );
    set.addAll( normalSelectors.keySet() );
    return set;
  }


  /**
   * Get the default for a given tag.
   *
   * @param tag
   *          the tag that called this set, if all tags should use the same, then can be left empty
   * @return the default attribute set
   */
  public MutableAttributeSet getDefaultSet( Object tag ){
    if(compiled){
      // An unknown tag falls back to the shared base set. Before compile this returns null.
      MutableAttributeSet set = defaultAttributes.get( tag );
      if(set == null){
        return baseSet;
      } else {
        return set;
      }
    }
    return null;
  }


  /**
   * Returns the class name to the give source.
   *
   * @param identifier
   *          the identifier of the source
   * @return the class name created for this identifier
   */
  public Object getClassName( Object identifier ){
    StyleSource set = sources.get( identifier );
    if(set != null){
      return set.getNameSpace();
    }
    return null;
  }


  /**
   * A map for StyleSource entries. The StyleSource object contains the classes associated with
   * a certain registered source.
   *
   * This is a helper class to make the managing of the sources easier. Style can be added by the identifier
   * @see Styles#addRule(String, AttributeSet, Object, boolean)
   */
  private class StyleSourceMap extends LinkedHashMap<Object, StyleSource>{

    /** The ID */
    private static final long serialVersionUID = 1L;


    /**
     * Create a new source.
     *
     * @param identifier
     *          the identifier of the source
     * @param isInline
     *          true if it is a inline style which can not combined with other styles.
     * @param external
     *          flag to indicate that the content is external and the name space of this style have to created.
     */
    public void create( Object identifier, boolean isInline, boolean external ){
      put( identifier, new StyleSource( identifier, isInline, external ) );
    }


    /**
     * Add a new entry for a selected identifier
     *
     * @param entry
     *          the entry to add
     * @param identifier
     *          the identifier of the entry
     * @return the class name, if the source should get a new class which should be added to the selector.
     *          This inform also that the source has been added.
     */
    public Object add( Styles.StyleSheetEntry entry, Object identifier ){
      StyleSource source = get( identifier );
      if(source != null){
        source.add( entry );
        return source.getNameSpace();
      } else {
        if(Logger.doesLog(1)){
          Logger.error( "No source CSS found for '" + entry.selector+"', style will be ignored" );
        }
        return null;
      }
    }


    @Override
    public int size(){
      int size = 0;
      for(StyleSource source : values()){
        size += source.size();
      }
      return size;
    }
  }


  /**
   * A list of StyleSheetEntry for a certain loaded source.
   *
   * @see Styles#sources
   */
  private class StyleSource extends ArrayList<StyleSheetEntry>{

    /** The ID */
    private static final long serialVersionUID = 1L;
    // if this entry is allowed the add entries
    private boolean isInline = true;
    // the identifier of this entry
    private Object identifier;
    // a class id that can be used as unique part of the class name.
    private Object nameSpace;


    /**
     * Create a new Style
     *
     * @param identifier
     *          the identifier of this entry
     * @param isInline
     *          true if it is a inline style which can not combined with other styles.
     * @param external
     *          flag to indicate that the content is external and the name space of this style have to created.
     */
    public StyleSource( Object identifier, boolean isInline, boolean external ){
      this.identifier = identifier;
      this.isInline = isInline;
      if(external){
        // The name space is the identifier itself if it is a valid class-name-like string or a
        // MediaSelector. Otherwise a generated class id is used. Non-external sources get no name
        // space at all.
        if(identifier instanceof String && CLASS_NAME_PATTERN.matcher( (String)identifier ).matches()){
          nameSpace = identifier;
        } else if (identifier instanceof CssParser.MediaSelector){
          nameSpace = identifier;
        } else {
          nameSpace = idGenerator.getClassID( false );
        }
      }
    }


    /**
     * If it is a inline style which can not combined with other styles.
     *
     * @return true if this style is inline.
     */
    public boolean isInline(){
      return isInline;
    }


    /**
     * Returns the name space for this style. If this style can be overwritten we created one.
     *
     * @return the name space to this selector
     */
    public Object getNameSpace(){
      return nameSpace;
    }


    /** {@inheritDoc} */
    @Override
    public int hashCode(){
      // Equality and hashing use only the identifier, and equals compares the identifier against
      // the other object as given, not against that object's identifier.
      return identifier.hashCode();
    }


    /** {@inheritDoc} */
    @Override
    public boolean equals( Object obj ){
      return identifier.equals( obj );
    }
  }

  /**
   * An entry of the styles
   */
  public static class StyleSheetEntry {
    
    private AttributeSet atts;
    private String selector;
    private List<Selector> selectors;
    
    /**
     * Create a new entry
     * @param atts attribute set of the style
     * @param selector the selector
     */
    public StyleSheetEntry( AttributeSet atts, String selector ) {
      this.atts = atts;
      this.selector = selector;
    }

    /**
     * @return the attributes
     */
    public AttributeSet getAttributess(){
      return atts;
    }


    /**
     * Returns the selector as text.
     * @return the selector as text
     */
    public String getSelector(){
      // Once selectors have been attached, the text is rebuilt from them, including the added
      // source classes, instead of returning the original string.
      if(selectors == null){
        return selector;
      }
      StringBuilder b = new StringBuilder();
      for(Selector sel : selectors){
        if(b.length()>0){
          b.append( ", ");
        }
        b.append( sel.toExternal());
      }
      return b.toString();
    }


    public void addSelector( Selector selector ) {
      if(selectors == null){
        selectors = new ArrayList<>(1);
      }
      selectors.add( selector );
    }
  }
}
