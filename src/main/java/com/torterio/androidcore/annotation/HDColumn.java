/*
 * Runtime-retained field annotation with one optional name, which is an empty string when a use
 * gives no name.
 */
package com.torterio.androidcore.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 
 * @USES: 表示该字段为表字段，特别为说明表字段名可为""
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.FIELD })
public @interface HDColumn {
	String name() default "";
}
