/*
 * Runtime-retained field annotation with two optional strings, value and key, each falling back to
 * an empty string when not given.
 */
package com.torterio.androidcore.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 绑定控件值，Key为bundle种的key值，如有多个，请使用|区分
 * 
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.FIELD })
public @interface HASetTextViewValue {
    String value() default "";

    String key() default "";
}
