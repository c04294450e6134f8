/*
 * Marks a method or class for Sentinel handling; an empty moduleFlag falls back to the class-level
 * WeaverSentinel flag, and the default ALL turns on the purchase check.
 */
package com.zalmevel.annotation;

import com.zalmevel.enums.SentinelExceptionEnum;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Inherited
public @interface AddSentinel {

    String moduleFlag() default "";

    SentinelExceptionEnum[] exception() default SentinelExceptionEnum.ALL;
}
