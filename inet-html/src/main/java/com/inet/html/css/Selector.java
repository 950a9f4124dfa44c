/*
 * Parses a CSS selector string into a chain of simple parts and tests whether a Swing document
 * Element satisfies that chain. The constructor first splits the string into parts at whitespace,
 * '+' and '>', then parses each part with a character state machine into a tag name, id, class
 * names, pseudo-classes and one attribute condition. The parts are stored in reverse order, so
 * matching starts at the target element and walks outward through its parents or earlier siblings.
 * The constructor also sums a specificity value from the parts. The comparator uses that value,
 * and then the stylesheet position, to order selectors.
 */
package com.inet.html.css;

import com.inet.html.InetHtmlDocument;
import com.inet.html.parser.converter.ClassValue;
import com.inet.html.utils.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.Element;
import javax.swing.text.StyleConstants;
import javax.swing.tree.TreeNode;

/**
 * This class represents a selector. The selector itself contains a list of tags
 * that describe the Elements the selector may apply. This class implements the
 * logic to identify whether a given Element matches the selector or not. And
 * this is needed for the method getAttributes(Element) of the StyleSheet class.
 *
 */
public class Selector implements Comparable<Selector> {

  public static final Comparator COMPARATOR = new Comparator();
  /**
   * Maps each supported pseudo-class name to its constant. Entries are added by the enum
   * constructors, so the map is filled as soon as PSEUDO_CLASS is initialized, which happens
   * before get can run.
   */
  private static final Map<String, PSEUDO_CLASS> pseudoClasses = new HashMap<String, PSEUDO_CLASS>();

  /**
   * The pseudo-classes that matching handles by name. Any other pseudo-class is kept as a plain
   * string in Tag.pseudoClasses and makes that part never match.
   */
  enum PSEUDO_CLASS {
    active("active"),
    hover("hover"),
    link("link"),
    firstChild("first-child"),
    lastChild("last-child");

    private String matchString;

    private PSEUDO_CLASS(String matchString) {
      this.matchString = matchString;
      pseudoClasses.put(matchString, this);
    }

    public String toString() {
      return matchString;
    }

    /**
     * Lowercases the name first, so ":First-Child" finds firstChild. Returns null for names not in
     * the map.
     */
    public static PSEUDO_CLASS get(String className) {
      return pseudoClasses.get(className.toLowerCase());
    }
  }

  /**
   * Parts in reverse source order: index 0 is the rightmost part, which must match the target
   * element itself. It stays null when the constructor gets a null selector string.
   */
  private List<Tag> tagList;

  // selector
  private int levelTag;

  private int levelClass;

  private int levelID;

  /**
   * Weighted sum of the three level counters, set once by the constructor and used only for
   * ordering.
   */
  private int levelTotal;

  // position in stypesheet
  private int index;

  /**
   * The attributes for this selector
   */
  private AttributeSet rule;

  /**
   * One simple selector between combinators, for example ">div#main.box:first-child[title]". Its
   * fields are filled once by parseTagString.
   */
  private class Tag {

    /**
     * Defaults to TYPE_DESCENDANT. A leading '+' or '>' in the part string sets it, and it
     * describes how this part relates to the next entry of the reversed tagList, which is the part
     * written to its left.
     */
    private int modifier; // TYPE_DESCENDANT, TYPE_CHILD or TYPE_ADJACENT

    /**
     * Null when the part names no tag. It holds the object returned by HTML.getTag when that call
     * finds one; otherwise it holds the lowercased name as a string.
     */
    private Object tagName;

    /**
     * Inside Tag this list hides the outer name-to-constant map. Any entry here makes matches
     * return false.
     */
    private List<String> pseudoClasses;

    private List<PSEUDO_CLASS> namedPseudoClasses;

    /**
     * Kept in the case written, unlike tag and class names, and compared by reference in matches.
     */
    private Object id;

    /**
     * Lowercased class names. The list also receives the value of a "[class=...]" condition, and
     * setSourceClass may insert an entry at its front.
     */
    private List<Object> classNames;

    /**
     * Either the attribute key returned by HTML.getAttributeKey or the lowercased attribute name
     * as a string.
     */
    private Object attrib;

    private String attribValue;

    private int eqType;

    /**
     * Set when the part has no tag name or names "*". The element's tag name is then not compared.
     */
    private boolean isUniversal;

    /**
     * True only when a tag name is present and the part has no id, class, pseudo-class or
     * attribute condition.
     */
    private boolean isTagOnly;

    // constant to parse the selector tag string
    private static final int STATE_PREFIX = 0;

    private static final int STATE_TAG = 1;

    private static final int STATE_ID = 2;

    private static final int STATE_PSEUDOCLASS = 3;

    private static final int STATE_CLASS = 4;

    private static final int STATE_ATTRIB = 5;

    private static final int STATE_COMPSIGN = 6;

    private static final int STATE_ATTRIBVALUES = 7;

    private static final int STATE_DONE = 8;

    // modifier
    private static final int TYPE_DESCENDANT = 0;

    /**
     * TYPE_CHILD requires the next part to match the direct parent. TYPE_ADJACENT requires it to
     * match the preceding sibling element.
     */
    private static final int TYPE_CHILD = 1;

    private static final int TYPE_ADJACENT = 2;

    /**
     * A SelectorLevel, which describes the usage level of class etc. the
     * selector is using.
     */
    public static final int LEVEL_ID = 3;

    /**
     * A SelectorLevel, which describes the usage level of class etc. the
     * selector is using.
     */
    public static final int LEVEL_CLASS = 2;

    /**
     * A SelectorLevel, which describes the usage level of class etc. the
     * selector is using.
     */
    public static final int LEVEL_TAG = 1;

    // constants for atributes
    private static final int COMP_EQUAL = 1;

    /**
     * COMP_EQUALS_ONE is "~=", a whole word in a space-separated value. COMP_EQUALS_ONEH is "|=",
     * the exact value or that value followed by '-'.
     */
    private static final int COMP_EQUALS_ONE = 2;

    private static final int COMP_EQUALS_ONEH = 3;

    /**
     * Create a new Tag from String.
     *
     * @param tagString the string to parse.
     */
    public Tag(String tagString) {
      isUniversal = false;
      isTagOnly = false;
      // The offset is only added to the positions reported in error messages.
      parseTagString(tagString, 0);
    }

    /*
     * Parses a tag part of a selector. It uses a fast char based way to detect the tag sub parts like tagname, id, classes and attributes.
     * The detected subparts are stored as fields of the Tag. The method also resolves the tagnames to corresponding HTML.Tags.
     */
    private void parseTagString(String tagString, int offset) {
      // Collects the characters of the sub part being read. It is replaced at each transition, and
      // set to null once an attribute value is finished, so later characters are dropped.
      StringBuilder buf = new StringBuilder();
      // True between '(' and ')' of a pseudo-class, so spaces and commas in an argument list such
      // as ":not(a, b)" stay in the name.
      boolean inArguments = false;

      if (tagString != null) {

        // States: 0=prefix;1=tag;2=id, 3=pseudoclass, 4=class, 5=attribute, 6=attriubte comp, 7=attribute values, 8=done
        int state = 0;
        for (int i = 0; i < tagString.length(); i++) {
          char c = tagString.charAt(i);
          switch (state) {
            case STATE_PREFIX:
              // A combinator may only appear as the first character. After it the state advances
              // to STATE_TAG.
              if (c == '+') {
                modifier = TYPE_ADJACENT;
                state++;
                break;
              }
              if (c == '>') {
                modifier = TYPE_CHILD;
                state++;
                break;
              }
              // Without a case break the same character runs through the tag case below, so "div"
              // keeps its 'd'.
              state = STATE_TAG;
              // no prefix, the char belongs to the tag
            case STATE_TAG:
              // OR-ing 0x20 folds ASCII uppercase letters onto lowercase, so one range test
              // accepts both cases; digits, '*' and '-' are also valid in a tag name.
              if ((c | 0x20) >= 'a' && (c | 0x20) <= 'z' || (c == '*') || (c >= '0' && c <= '9') || (c == '-')) {
                buf.append(c);
              } else if (c == '#') {
                // A '#', ':', '.' or '[' ends the tag name. The name is stored only if characters
                // were collected, so ".x" leaves tagName null.
                if (buf.length() > 0) {
                  tagName = InetHtmlDocument.getCachedString(buf.toString().toLowerCase());
                }
                buf = new StringBuilder();
                classNames = new ArrayList<Object>();
                state = 2;
              } else if (c == ':') {
                if (buf.length() > 0) {
                  tagName = InetHtmlDocument.getCachedString(buf.toString().toLowerCase());
                }
                buf = new StringBuilder();
                state = 3;
              } else if (c == '.') {
                if (buf.length() > 0) {
                  tagName = InetHtmlDocument.getCachedString(buf.toString().toLowerCase());
                }
                buf = new StringBuilder();
                classNames = new ArrayList<Object>();
                state = 4;
              } else if (c == '[') {
                if (buf.length() > 0) {
                  tagName = InetHtmlDocument.getCachedString(buf.toString().toLowerCase());
                }
                buf = new StringBuilder();
                state = 5;
              } else {
                throw new IllegalArgumentException(
                  "Illegal character '" + c + "' in selector part '" + tagString + "' at position " + (i + offset));
              }
              break;
            case STATE_ID:
              // The id runs until a class, pseudo-class or attribute begins; any other character,
              // '#' included, becomes part of the id.
              if (c == '.' || c == ':' || c == '[') {
                if (c == ':') {
                  id = InetHtmlDocument.getCachedString(buf.toString());
                  buf = new StringBuilder();
                  state = 3;
                } else if (c == '.') {
                  id = InetHtmlDocument.getCachedString(buf.toString());
                  buf = new StringBuilder();
                  classNames = new ArrayList<Object>();
                  state = 4;
                } else if (c == '[') {
                  id = InetHtmlDocument.getCachedString(buf.toString());
                  buf = new StringBuilder();
                  state = 5;
                }
              } else {
                buf.append(c);
              }
              break;
            case STATE_PSEUDOCLASS:
              if (Character.isLetterOrDigit(c) || c == '(' || c == ')' | c == '-' || c == '_') {
                if (c == '(') {
                  inArguments = true;
                }
                if (c == ')') {
                  inArguments = false;
                }
                buf.append(c);
              } else {
                // Any other character ends the pseudo-class.
                if (inArguments && (c == ' ' || c == ',')) {
                  buf.append(c);
                } else if (c == '[') {
                  tagName = InetHtmlDocument.getCachedString(buf.toString().toLowerCase());
                  buf = new StringBuilder();
                  state = 5;
                } else {
                  // The terminating character is handed back by stepping i back and returning to
                  // the prefix state. For "a:hover.x" the '.' is re-read there and starts a class.
                  addPseudoClass(buf.toString());
                  buf = new StringBuilder();
                  state = 0;
                  i--;
                }
              }
              break;
            case STATE_CLASS:
              // Each '.', '[', ':' or '#' stores the finished class name; '.' starts the next
              // class, so ".a.b" yields two entries.
              if (c == '.' || c == '[' || c == ':' || c == '#') {
                if (c == '.') {
                  classNames.add(InetHtmlDocument.getCachedString(buf.toString()).toLowerCase());
                  buf = new StringBuilder();
                  state = 4;
                } else if (c == '[') {
                  classNames.add(InetHtmlDocument.getCachedString(buf.toString()).toLowerCase());
                  buf = new StringBuilder();
                  state = 5;
                } else if (c == ':') {
                  classNames.add(InetHtmlDocument.getCachedString(buf.toString()).toLowerCase());
                  buf = new StringBuilder();
                  state = 3;
                } else if (c == '#') {
                  classNames.add(InetHtmlDocument.getCachedString(buf.toString()).toLowerCase());
                  buf = new StringBuilder();
                  state = 2;
                }
              } else {
                buf.append(c);
              }
              break;
            case STATE_ATTRIB:
              // A plain '=' goes straight to value reading with exact comparison.
              if (c == '=') {
                attrib = getAttribute(buf.toString());
                eqType = COMP_EQUAL;
                buf = new StringBuilder();
                state = 7;
              } else if (c == '|' || c == '~') {
                attrib = getAttribute(buf.toString());
                buf = new StringBuilder();
                buf.append(c);
                state = STATE_COMPSIGN;
              } else if (c == ']') {
                // A bare "[name]" is a presence test with no value, and parsing moves to the
                // closed state.
                attrib = getAttribute(buf.toString());
                buf = null;
                state = 8;
              } else {
                buf.append(c);
              }
              break;
            case STATE_COMPSIGN:
              if (c == '=') {
                // Only '=' may follow the sign character, so "[lang|=en]" sets COMP_EQUALS_ONEH.
                if (buf.charAt(0) == '~') {
                  eqType = COMP_EQUALS_ONE;
                }
                if (buf.charAt(0) == '|') {
                  eqType = COMP_EQUALS_ONEH;
                }
                buf = new StringBuilder();
                state = 7;
              } else {
                throw new IllegalArgumentException(
                  "Syntax error in selector part '" + tagString + "' at position " + (i + offset) + ". Expected '='");
              }
              break;
            case STATE_ATTRIBVALUES:
              // The buffer is rebuilt only if no value has been stored, so characters after a
              // closing quote are not collected again.
              if (attribValue == null && buf == null) {
                buf = new StringBuilder();
              }
              // A quote seen before any value character opens the value and is dropped. For
              // [title="a b"] the value is read as: a b.
              if ((c == '"' || c == '\'') && attribValue == null && buf.length() == 0) {
                // opening quote, skip, no append
              } else if (c == '"' || c == '\'') {
                // The second quote closes the value. Dropping the buffer makes the remaining
                // characters up to ']' be ignored.
                attribValue = InetHtmlDocument.getCachedString(buf.toString());
                buf = null;
              } else if (c == ']') {
                if (attribValue == null) {
                  attribValue = InetHtmlDocument.getCachedString(buf.toString());
                  buf = null;
                }
                state = 8;
                if (c != ']') {
                  throw new IllegalArgumentException(
                    "Syntax error in selector part '" + tagString + "' at position " + (i + offset));
                }
              } else if (buf != null) {
                buf.append(c);
              }
              break;
            case STATE_DONE:
              // Once the attribute is closed only further ']' characters are accepted, so an
              // attribute condition must end the part.
              if (c != ']') {
                throw new IllegalArgumentException(
                  "Syntax error in selector part '" + tagString + "' at position " + (i + offset));
              }
              break;
          }
        }

        // Cleanup
        switch (state) {
          case STATE_PREFIX:
            throw new IllegalArgumentException("Syntax error : tag is empty at position " + offset);
          case STATE_TAG:
            tagName = InetHtmlDocument.getCachedString(buf.toString().toLowerCase());
            break;
          case STATE_PSEUDOCLASS:
            addPseudoClass(buf.toString());
            break;
          case STATE_ID:
            id = InetHtmlDocument.getCachedString(buf.toString());
            break;
          case STATE_CLASS:
            classNames.add(InetHtmlDocument.getCachedString(buf.toString()).toLowerCase());
            break;
          case STATE_ATTRIB:
            throw new IllegalArgumentException("Syntax error in selector part '" + tagString + "' at position "
              + (tagString.length() + offset) + ". Exprected ']'");
          case STATE_COMPSIGN:
            throw new IllegalArgumentException("Syntax error in selector part '" + tagString + "' at position "
              + (tagString.length() + offset) + ". Exprected '='");
          case STATE_ATTRIBVALUES:
            throw new IllegalArgumentException("Syntax error in selector part '" + tagString + "' at position "
              + (tagString.length() + offset) + ". Exprected '\"'");
        }

        // Try to resolve the tag
        if (tagName == null || tagName.equals("*")) {
          isUniversal = true;
        } else {
          Object tag = HTML.getTag((String)tagName);
          if (tag != null) {
            tagName = tag;
          }
        }

        // ":link" is not checked as a pseudo-class. It becomes a required HREF attribute unless
        // the part already has an attribute condition, so "a:link" behaves like "a[href]".
        if (namedPseudoClasses != null && namedPseudoClasses.contains(PSEUDO_CLASS.link)) {
          namedPseudoClasses.remove(PSEUDO_CLASS.link);
          if (namedPseudoClasses.size() == 0) {
            namedPseudoClasses = null;
          }
          if (attrib == null) {
            attrib = HTML.Attribute.HREF;
          }
        }

        // A condition on the class attribute is turned into a class name so it uses the ClassValue
        // matching path. For "[class=note]", classNames gains "note" and attrib is cleared.
        if (HTML.Attribute.CLASS.equals(attrib)) {
          // transform attribute to class
          attrib = null;
          if (classNames == null) {
            classNames = new ArrayList<Object>();
          }
          classNames.add(attribValue);
          attribValue = null;
        }

        // Runs after the two rewrites above, so "a:link" is not counted as tag-only.
        if (tagName != null
            && (pseudoClasses == null && namedPseudoClasses == null && id == null
              && attrib == null && attribValue == null && classNames == null)) {
          isTagOnly = true;
        }
      }
    }

    /**
     * Known names go into namedPseudoClasses without duplicates. Unknown names go into
     * pseudoClasses lowercased and may repeat.
     */
    private void addPseudoClass(String nameString) {
      PSEUDO_CLASS className = PSEUDO_CLASS.get(nameString);
      if (className != null) {
        if (namedPseudoClasses == null) {
          namedPseudoClasses = new ArrayList<>();
        }
        if (!namedPseudoClasses.contains(className)) {
          namedPseudoClasses.add(className);
        }
      } else {
        if (pseudoClasses == null) {
          pseudoClasses = new ArrayList<>();
        }
        pseudoClasses.add(InetHtmlDocument.getCachedString(nameString.toLowerCase()));
      }
    }

    /**
     * Prefers the attribute key object so it can be looked up in element attribute sets; otherwise
     * it falls back to the lowercased name.
     */
    private Object getAttribute(String newAttrib) {
      Object key = HTML.getAttributeKey(newAttrib);
      if (key != null) {
        return key;
      }
      return InetHtmlDocument.getCachedString(newAttrib.toLowerCase());
    }

    /**
     * Rebuilds the part in source syntax, with prefix, tag, id, pseudo-classes, classes and a
     * quoted attribute value in that order. This order can differ from the input, for example
     * ".x:hover" prints as ":hover.x".
     */
    public String toString() {
      StringBuffer buf = new StringBuffer();
      if (modifier == TYPE_CHILD) {
        buf.append('>');
      }
      if (modifier == TYPE_ADJACENT) {
        buf.append('+');
      }
      if (tagName != null) {
        buf.append(tagName);
      }
      if (id != null) {
        buf.append('#').append(id);
      }
      if (pseudoClasses != null) {
        buf.append(':').append(pseudoClasses.stream().collect(Collectors.joining(":")));
      }
      if (namedPseudoClasses != null) {
        buf.append(':')
          .append(namedPseudoClasses.stream().map(x -> x.toString()).collect(Collectors.joining(":")));
      }
      if (classNames != null) {
        for (Object name : classNames) {
          buf.append('.').append(name);
        }
      }
      if (attrib != null) {
        buf.append('[').append(attrib);
        if (attribValue != null) {
          if (eqType == COMP_EQUAL) {
            buf.append('=');
          }
          if (eqType == COMP_EQUALS_ONE) {
            buf.append("~=");
          }
          if (eqType == COMP_EQUALS_ONEH) {
            buf.append("|=");
          }
          buf.append('"');
          buf.append(attribValue);
          buf.append('"');
        }
        buf.append(']');
      }
      return buf.toString();
    }

    /**
     * Returns the Number of times of this tag contains a certain selectorlevel.
     *
     * @param level the selectorlevel you wan't to know.
     * @return the number of times the level occurs.
     */
    public int getLevelCount(int level) {
      // The universal tag counts 0. Every class counts 1, and all pseudo-classes together count 1.
      // For "li.a.b:first-child:hover" the counts are tag 1, class 3, id 0.
      switch (level) {
        case LEVEL_TAG:
          return tagName != null ? (isUniversal ? 0 : 1) : 0;
        case LEVEL_CLASS:
          int classLevel = classNames != null ? classNames.size() : 0;
          int pseudoClassLevel = (pseudoClasses == null && namedPseudoClasses == null ? 0 : 1);
          return (classLevel + pseudoClassLevel);
        case LEVEL_ID:
          return id != null ? 1 : 0;
      }
      return 0;
    }

    /**
     * Checks if the Tag Matches the given Element.
     */
    public boolean matches(Element element) {
      // A part only matches if at least one of its conditions actually held. A part whose only
      // conditions are skipped therefore does not match.
      boolean somethingMatched = false;
      AttributeSet node = element.getAttributes();

      // The element's NameAttribute is compared by reference with the resolved tag object.
      if (!isUniversal) {
        Object tagObj = node.getAttribute(StyleConstants.NameAttribute);
        if (tagObj != tagName) {
          return false;
        }
        somethingMatched = true;
      } else {
        // An explicit "*" counts as a match by itself.
        if (tagName != null) {
          somethingMatched = true;
        }
      }

      if (id != null) {
        Object id;
        if (node.isDefined(HTML.Attribute.ID)) {
          id = node.getAttribute(HTML.Attribute.ID);
        } else {
          id = null;
        }
        if (this.id != id) {
          return false;
        }
        somethingMatched = true;
      }

      // Pseudo-classes with no handling here, and :active or :hover, can never be true for a
      // static element.
      if (pseudoClasses != null) {
        return false;
      }
      if (namedPseudoClasses != null) {
        for (PSEUDO_CLASS c : namedPseudoClasses) {
          switch (c) {
            case active:
            case hover:
            case link:
              return false;
            case firstChild:
            case lastChild:
              Element parent = element.getParentElement();
              if (parent == null) {
                return false;
              }
              // first-child compares the element with child 0 of its parent, and last-child with
              // the last child. Every child counts in the index, whatever its kind.
              int index = c == PSEUDO_CLASS.firstChild ? 0 : parent.getElementCount() - 1;
              if (parent.getElement(index) != element) {
                return false;
              }
              break;
          }
        }
      }

      // The element's class attribute must be a ClassValue, and every class of the part must be
      // among its names. For ".a.b" on class="b a c" both are found and the check passes.
      if (classNames != null && classNames.size() > 0) {
        boolean defined = node.isDefined(HTML.Attribute.CLASS);
        List<Object> tagClasses;
        try {
          Object classObject = node.getAttribute(HTML.Attribute.CLASS);
          tagClasses = defined && (classObject != null)
            && (classObject instanceof ClassValue)
              ? ((ClassValue)classObject).getClassNames() : null;
        } catch (Exception e) {
          // A failure while reading the classes is logged and treated as an element without
          // classes, so the part fails.
          tagClasses = null;
          if (Logger.doesLog(1)) {
            Logger.error(e);
          }
        }
        int matches = 0;
        if (tagClasses != null) {
          for (Object cn : classNames) {
            if (tagClasses.contains(cn)) {
              matches++;
            }
          }
        }
        if (matches < classNames.size()) {
          return false;
        }
        somethingMatched = true;
      }

      // The attribute must be defined, not the empty string and not null on the element before any
      // value test. This is why "[href]" rejects href="".
      if (attrib != null) {
        String att = null;

        if (!node.isDefined(attrib)) {
          return false;
        }
        if ("".equals(node.getAttribute(attrib))) {
          return false;
        }
        Object attObj = node.getAttribute(attrib);
        if (attObj == null) {
          return false;
        }
        att = attObj.toString();
        somethingMatched = true;

        if (attribValue != null) {
          boolean matched = false;
          switch (eqType) {
            case COMP_EQUAL:
              matched = attribValue == att;
              break;
            // For [class~=b] against "a b c", find locates "b" at index 2 with spaces on both
            // sides and returns true.
            case COMP_EQUALS_ONE:
              if (att == attribValue) {
                matched = true;
              } else {
                matched = find(att, attribValue);
              }
              break;
            // For [lang|=en], "en" matches and so does "en-US", because the character after the
            // prefix is '-'. "english" fails because the next character is 'g'.
            case COMP_EQUALS_ONEH:
              if (att == attribValue) {
                matched = true;
              } else if (att.startsWith(attribValue)) {
                if (att.length() == attribValue.length()) {
                  matched = true;
                } else if (att.charAt(attribValue.length()) == '-') {
                  matched = true;
                }
              }
              break;
          }

          if (!matched) {
            return false;
          }
        }
      }
      return somethingMatched;
    }

    /**
     * Checks only the first occurrence of toFind. It must start the string or follow a space, and
     * it must end the string or be followed by a space.
     */
    private boolean find(String line, String toFind) {
      if (line == null || toFind == null || line.length() < toFind.length()) {
        return false;
      }

      int start = line.indexOf(toFind);
      if (start < 0) {
        return false;
      }
      if (start > 0) {
        if (line.charAt(start - 1) != ' ') {
          return false; // not a start of a word
        }
      }
      if (start + toFind.length() < line.length()) {
        if (line.charAt(start + toFind.length()) != ' ') {
          return false; // not the end of a word
        }
      }
      return true;
    }

    /**
     * Returns a tag only for a tag-only part whose name was resolved to an HTML tag object;
     * unknown tag names give null.
     */
    private HTML.Tag getMatchedTag() {
      if (isTagOnly) {
        if (tagName instanceof HTML.Tag) {
          return (HTML.Tag)tagName;
        }
      }
      return null;
    }

    private boolean isUnversalTagOnly() {
      return isTagOnly && isUniversal;
    }
  }

  /**
   * A simple comparator for selectors. It compares for levels, then for position in the styles.sheet.
   */
  private static class Comparator implements java.util.Comparator<Selector> {

    /**
     * Orders higher specificity first and, among equal values, later stylesheet positions first;
     * null selectors sort last. For example "#a" (65536) comes before ".b.c" (512).
     */
    public int compare(Selector o1, Selector o2) {
      if (o1 == null && o2 == null) {
        return 0;
      }
      if (o1 == null) {
        return 1;
      }
      if (o2 == null) {
        return -1;
      }
      int levelO1 = o1.getLevelTotal();
      int levelO2 = o2.getLevelTotal();
      if (levelO1 != levelO2) {
        // Both values are built from small counts, so the subtraction stays well inside int range.
        return levelO2 - levelO1;
      }
      return o2.getIndex() - o1.getIndex();
    }
  }

  /**
   * Set by the constructor when the selector has exactly one part and that part is tag-only.
   * setSourceClass clears it.
   */
  private boolean isAbsolutByTag = false;

  /**
   * Set by the constructor when the selector has exactly one part, so no ancestor or sibling needs
   * checking.
   */
  private boolean isAbsolutByElement = false;

  /**
   * Creates a new Selector.
   *
   * @param selectorString the selector string.
   * @param rule           the rule.
   * @param index          the position in the stylesheet.
   */
  public Selector(String selectorString, AttributeSet rule,
      int index) {
    List<String> l = splitSelector(selectorString);
    // With a null string the selector keeps a null tagList and null rule.
    if (l == null) {
      return;
    }
    this.index = index;
    this.rule = rule;
    tagList = new ArrayList<>();
    for (String tag : l) {
      Tag t = new Tag(tag);
      tagList.add(t);
      // The levels are summed over all parts before the reverse, which does not affect the sums.
      levelTag += t.getLevelCount(Tag.LEVEL_TAG);
      levelClass += t.getLevelCount(Tag.LEVEL_CLASS);
      levelID += t.getLevelCount(Tag.LEVEL_ID);
    }
    // Reversing puts the rightmost part first, which matches() needs because it starts at the
    // target element.
    Collections.reverse(tagList);
    if (tagList.size() == 1) {
      isAbsolutByElement = true;
      if (tagList.get(0).isTagOnly) {
        isAbsolutByTag = true;
      }
    }
    // The weights keep ids above classes above tags while each count stays below 256. For
    // "div#main .item:hover" the sums are id 1, class 2, tag 1, giving 65536 + 512 + 1 = 66049.
    levelTotal = levelID * 65536 + (levelClass * 256) + levelTag;
  }

  /**
   * Split the selector into its parts. The parts are seperated by the selector modifier ('ancestor', 'descendant', ' ', '+', '>').
   *
   * @param selector the Selector to parse.
   * @return the List, that contains the parts.
   */
  @SuppressWarnings("unused")
  private List<String> splitSelector(String selector) {
    // Walks the string once, splitting outside brackets, parentheses and quotes. A combinator
    // character stays at the front of the following part, so "ul > li" and "ul>li" both give "ul"
    // and ">li".
    if (selector == null) {
      return null;
    }
    boolean isBracket = false, isBrace = false, isString = false, wasBracket = false, wasBrace = false,
      wasString = false, wasPrefixed = false;
    ArrayList<String> selectors = new ArrayList<String>();
    StringBuffer buf = new StringBuffer();
    for (int i = 0; i < selector.length(); i++) {
      char c = selector.charAt(i);
      // wasPrefixed is set when a part begins with '+' or '>'. Spaces between the combinator and
      // the tag then do not cut the part off.
      if (wasPrefixed && c != ' ') {
        wasPrefixed = false;
      }
      // A space, '+' or '>' after collected text ends the current part. A space is then dropped,
      // while '+' and '>' fall through so they start the next part.
      if (!isBracket && !isBrace && !isString && !wasPrefixed && (c == ' ' || c == '+' || c == '>')
        && buf.length() > 0) {
        selectors.add(buf.toString());
        buf = new StringBuffer();
        wasBracket = false;
        wasBrace = false;
        wasString = false;
        if (c != '+' && c != '>') {
          continue;
        }
      }
      if (isString || c != ' ') {
        if (buf.length() == 0 && (c == '>' || c == '+')) {
          wasPrefixed = true;
        } else {
          wasPrefixed = false;
        }
        buf.append(c);
      }
      // Tracks one quoted string per part. A second quoted string before the next split is a
      // syntax error.
      if (c == '"') {
        if (wasString) {
          throw new IllegalArgumentException("Syntax Error in Selector '" + selector + "' at position " + i);
        }
        if (!isString) {
          isString = true;
        } else {
          isString = false;
          wasString = true;
        }
      }
      // Each part may hold at most one bracketed attribute and one parenthesized group. Nesting,
      // reopening or closing without an opener raises an error.
      if (c == '[') {
        if (wasBracket || isBracket) {
          throw new IllegalArgumentException("Syntax Error in Selector '" + selector + "' at position " + i);
        }
        isBracket = true;
      }
      if (c == '(') {
        if (wasBrace || isBrace) {
          throw new IllegalArgumentException("Syntax Error in Selector '" + selector + "' at position " + i);
        }
        isBrace = true;
      }
      if (c == ']') {
        if (wasBracket || !isBracket) {
          throw new IllegalArgumentException("Syntax Error in Selector '" + selector + "' at position " + i);
        }
        isBracket = false;
        wasBracket = true;
      }
      if (c == ')') {
        if (wasBrace || !isBrace) {
          throw new IllegalArgumentException("Syntax Error in Selector '" + selector + "' at position " + i);
        }
        isBrace = false;
        wasBrace = true;
      }
    }

    // An unclosed parenthesis is not reported here.
    if (isBracket) {
      throw new IllegalArgumentException("Syntax Error in Selector '" + selector + "', missing closing bracket.");
    }
    if (isString) {
      throw new IllegalArgumentException("Syntax Error in Selector '" + selector + "', missing closing quote.");
    }

    // Adds the last part, which no separator follows.
    if (buf.length() > 0) {
      selectors.add(buf.toString());
    }
    return selectors;
  }

  /**
   * Return the levels total, which was set in the constructor.
   *
   * @return the level.
   */
  public int getLevelTotal() {
    return levelTotal;
  }

  /**
   * Return the index of the Selector. The index is the position of the selelctor in the Stylesheet.
   *
   * @return the index.
   */
  public int getIndex() {
    return index;
  }

  /**
   * Non-null only for a single-part selector that is just a known tag, such as "p".
   */
  public HTML.Tag getMatchedTag() {
    if (isAbsolutByTag) {
      return tagList.get(0).getMatchedTag();
    }
    return null;
  }

  /**
   * True only for a single-part selector that is just a tag and is universal, such as "*".
   */
  public boolean isUnversalTagOnly() {
    if (isAbsolutByTag) {
      return tagList.get(0).isUnversalTagOnly();
    }
    return false;
  }

  /**
   * Checks if the Selector matches the given Element.
   *
   * @param targetElement the element to check if the selecor matches its attributes.
   * @return false, if the element does not match the selector; otherwise true.
   */
  public boolean matches(Element targetElement) {
    // Walks from the target element up through its ancestors while advancing through tagList. The
    // target itself must match the first part, and the selector matches once every part has
    // matched.
    int posInTags = 0;
    // While true, a node that fails the current part ends the test. It starts true for the target
    // and is set again after a part with a child combinator, so the parent then must match.
    boolean childFlag = true;
    // A selector with no parts matches every element.
    if (tagList.size() == 0) {
      return true;
    }
    Tag currentTag = tagList.get(posInTags++);
    for (Element node = targetElement; node != null; node = node.getParentElement()) {
      if (currentTag.matches(node)) {
        // After a match the next part may, by default, be satisfied by any later ancestor, as the
        // descendant combinator requires.
        childFlag = false;
        if (posInTags == tagList.size()) {
          return true;
        }
        if (currentTag.modifier == Tag.TYPE_CHILD) {
          childFlag = true;
        }
        // For "h1 + p" the list is [p(+), h1], so after p matches, h1 must match the sibling
        // element just before it. Preceding siblings named CONTENT are stepped over, so text
        // between the two does not break adjacency.
        if (currentTag.modifier == Tag.TYPE_ADJACENT) {
          // dabei ist es egal, ob dazwioschen text oder commentare liegen !
          Element parent = node.getParentElement();
          if(parent == null) {
            return false;
          }
          AbstractDocument.BranchElement parentNode;
          if (parent instanceof AbstractDocument.BranchElement) {
            parentNode = (AbstractDocument.BranchElement)parent;
          } else {
            return false;
          }
          // A parent with one child leaves no earlier sibling to check.
          if (parentNode.getChildCount() <= 1) {
            return false;
          }
          // Repeats for chains such as "h1 + h2 + p", moving node to each matched sibling. The
          // outer loop later continues from that sibling's parent.
          while (currentTag.modifier == Tag.TYPE_ADJACENT) {
            int nodeIndex = parentNode.getIndex((TreeNode)node);
            // Bruder suchen
            if (nodeIndex <= 0) {
              return false;
            }
            // The sibling is tested against the next part, so posInTags advances before the test.
            currentTag = tagList.get(posInTags++);
            Element prevNode = parentNode.getElement(nodeIndex - 1);
            while (prevNode.getAttributes().getAttribute(StyleConstants.NameAttribute) == HTML.Tag.CONTENT
              && nodeIndex > 0) {
              nodeIndex--;
              prevNode = parentNode.getElement(nodeIndex);
            }
            if (!currentTag.matches(prevNode)) {
              return false;
            }
            node = prevNode;
            if (posInTags == tagList.size()) {
              return true;
            }
          }
        }
        // Also ends the walk when an adjacent chain used up the last part.
        if (posInTags == tagList.size()) {
          return true;
        }
        currentTag = tagList.get(posInTags++);
      } else { // Tag does not match
        // Outside a child relation, ancestors that do not match are skipped.
        if (childFlag) {
          return false;
        }
      }
    }
    return false;
  }

  /*
   * (non-Javadoc)
   *
   * @see java.lang.Object#toString()
   */
  public String toString() {
    // Reverses a copy back into source order so the stored order is left unchanged.
    List<Tag> list = new ArrayList<>();
    list.addAll(tagList);
    Collections.reverse(list);
    return list.toString();
  }

  /**
   * Get the String representation for external serialization.
   * @return the representation.
   */
  public String toExternal() {
    // Joins the parts with single spaces. Combinators come from each part's own prefix, so "ul>li"
    // is written as "ul >li".
    List<Tag> list = new ArrayList<>();
    list.addAll(tagList);
    Collections.reverse(list);
    StringBuilder b = new StringBuilder();
    for(Tag tag : list) {
      if(b.length() > 0) {
        b.append(' ');
      }
      b.append(tag.toString());
    }
    return b.toString();
  }

  /**
   * Get the value of <code>rule</code>.
   *
   * @return the value of <code>rule</code>.
   */
  public AttributeSet getRule() {
    return rule;
  }

  /**
   * If the Selector matches for an absolut Element, but not necessary for a single tag.
   *
   */
  public boolean isAbsolutByElement() {
    return isAbsolutByElement;
  }

  /**
   * If the Selector matches for an absolut Tag, but not necessary for a single element.
   *
   */
  public boolean isAbsolutByTag() {
    return isAbsolutByTag;
  }

  /*
   * (non-Javadoc)
   *
   * @see java.lang.Comparable#compareTo(java.lang.Object)
   */
  @Override
  public int compareTo(Selector o) {
    return COMPARATOR.compare(this, o);
  }

  /**
   * Sets the source class as first class of the html documents element.
   * @param className the class name to set.
   */
  public void setSourceClass(Object className) {
    // Adds a class requirement to the rightmost part, the one matched against the target element,
    // ahead of its existing classes.
    if (className == null || tagList.size() == 0) {
      return;
    }
    Tag tag = tagList.get(0);
    if (tag.classNames == null) {
      tag.classNames = new ArrayList<>();
      tag.classNames.add(className);
    } else {
      tag.classNames.add(0, className);
    }
    // A class now restricts the part, so it can no longer be looked up by tag alone. The
    // specificity computed in the constructor is left as it was.
    tag.isTagOnly = false;
    isAbsolutByTag = false;
  }

  /**
   * Returns the rightmost part's tag when it was resolved to an HTML tag object, even if that part
   * has further conditions.
   */
  public HTML.Tag getPrimaryTag() {
    if(tagList.size() > 0) {
      Object tagName = tagList.get(0).tagName;
      return tagName instanceof HTML.Tag ? (HTML.Tag)tagName : null;
    }
    return null;
  }

  /**
   * True when a class of the rightmost part starts with "jwe-style" and fully matches
   * ClassIDGenerator.WEBENGINE_PREFIX_PATTERN. Entries that are not strings are skipped.
   */
  boolean hasJWEclass() {
    if(tagList != null && tagList.size() > 0) {
      Tag tag = tagList.get(0);
      if(tag.classNames == null || tag.classNames.size() == 0) {
        return false;
      }
      for(Object className : tag.classNames) {
        if(className instanceof String
          && (((String)className).startsWith("jwe-style") && ClassIDGenerator.WEBENGINE_PREFIX_PATTERN.matcher((String)className).matches())) {
          return true;
        }
      }
    }
    return false;
  }
}
