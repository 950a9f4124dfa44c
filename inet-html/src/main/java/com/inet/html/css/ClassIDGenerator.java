package com.inet.html.css;

import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.SuppressFBWarnings;

/**
 * This class generates new class IDs for HTML tags at runtime to create unique elements, so no known element was overwritten.
 */
public class ClassIDGenerator {

    /**
     * The prefix of generated class identifiers.
     */
    public static final String            WEBENGINE_PREFIX         = "jwe-style";

    /**
     * The Regex pattern to detect numbers after the prefix.
     */
    public static final Pattern           WEBENGINE_PREFIX_PATTERN = Pattern.compile( ".*" + WEBENGINE_PREFIX + "(\\d+).*" );

    /**
     * The list of known identifiers to exclude already used numbers.
     */
    private Set<Integer>                  knownIDs                 = null;

    /**
     * Add the given String of a class identifier to the list of known numbers.
     * <p>
     * If the given String does not contain {@link #WEBENGINE_PREFIX} followed by a number the identifier is ignored.
     *
     * @param id A String of css classname. If the classname is contained in the css rules and there was any styling, it will have some effect.
     */
    public void register( String id ) {
        // The pattern must match the whole string, so the leading and trailing ".*" let the prefix
        // appear anywhere, e.g. "x jwe-style42 y" registers 42.
        Matcher m = WEBENGINE_PREFIX_PATTERN.matcher( id );
        if( m.matches() ) {
            try {
                // A digit run too long for an int throws NumberFormatException, and such ids are
                // ignored.
                getIDs().add( Integer.valueOf( m.group( 1 ) ) );
            } catch( NumberFormatException e ) {
                //ignore this number since it is not that we are looking for
            }
        }
    }

    /**
     * Add the given number of a class identifier to the list of known numbers.
     *
     * @param id A number, if the classID is contained in the css rules and there was any styling, it will have some effect.
     */
    public void register( int id ) {
        getIDs().add( id );
    }

    /**
     * Generate a new classID for the given object.
     *
     * @param classID The object to set the new classID.
     */
    @SuppressFBWarnings(value = "PREDICTABLE_RANDOM", justification = "Method generates a CSS class ID which will be public in the output HTML. So there is no threat if it can be predicted.")
    public void generateID( ClassID classID ) {
        if( knownIDs == null ) {
            knownIDs = new TreeSet<Integer>();
        }
        Integer id = null;
        do {
            // Produces a value in 0 to 0x98967E (9,999,998), at most seven decimal digits; the
            // loop retries until the value is not yet known.
            id = Integer.valueOf( (int)( Math.random() * 0x98967F ) );//so there are 7 digits
        } while( knownIDs.contains( id ) );
        // Recording the id keeps later generated or registered ids from reusing it.
        knownIDs.add( id );
        classID.setId( id );
    }

    /**
     * Create a new ClassID object.
     *
     * @param preset whether a unique id is generated for the new object right away
     * @return a new ClassID object
     */
    public ClassID getClassID( boolean preset ) {
        ClassID id = new ClassID();
        if( preset ) {
            generateID( id );
        }
        return id;
    }

    /**
     * Lazily creates the set; generateID creates it the same way, so both paths share one TreeSet.
     */
    private Set<Integer> getIDs() {
        if( knownIDs == null ) {
            knownIDs = new TreeSet<Integer>();
        }
        return knownIDs;
    }

    /**
     * The ClassID object which can create it own generated identifier like {@link #WEBENGINE_PREFIX} + a unique number.
     * The advantage is that this object know it generated id and can return it if it is asked for it. If no id was
     * set, one is generated on first request.
     */
    public class ClassID {

        private Integer id;

        /**
         * Set the given id as generated id.
         *
         * @param id the generated id
         */
        public void setId( Integer id ) {
            this.id = id;
        }

        /**
         * Returns the identifier for this class, generating an id first if none was set.
         */
        @Override
        public String toString() {
            // The id is generated lazily, so an unpreset ClassID gets its unique number only when
            // first rendered.
            if( id == null ) {
                generateID( this );
            }
            return WEBENGINE_PREFIX + id;
        }

    }

}
