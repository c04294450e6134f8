/*
 * Class-level marker whose group and version must match the invoked Dubbo service key before
 * purchase checks run, and whose moduleFlag is the fallback module flag.
 */
package com.zalmevel.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Inherited
public @interface WeaverSentinel {

    String group() default "";

    String version() default "";

    String moduleFlag() default "";
}
