package javax.annotation;

/**
 * Suppresses the named warnings of the static code analysis (SpotBugs) for the annotated element.
 */
public @interface SuppressFBWarnings {

    /**
     * The names of the suppressed warnings.
     *
     * @return the warning names
     */
    String[] value();

    /**
     * The reason why the warnings do not apply.
     *
     * @return the justification, empty if none is given
     */
    String justification() default "";
}
