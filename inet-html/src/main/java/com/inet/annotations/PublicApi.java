package com.inet.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Marks a type as part of the public API of the library. Its public members are meant to be used by applications.
 */
@Documented
@Target( ElementType.TYPE )
public @interface PublicApi {
}
