package javax.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * The annotated value, return value or parameter is never <code>null</code>.
 */
@Documented
@Target( { ElementType.METHOD, ElementType.PARAMETER, ElementType.FIELD, ElementType.TYPE_USE } )
public @interface Nonnull {
}
