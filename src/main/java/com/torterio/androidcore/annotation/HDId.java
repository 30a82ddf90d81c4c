/*
 * Runtime-retained field annotation with one boolean flag that stays true unless a use sets it to
 * false.
 */
package com.torterio.androidcore.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 
 * @USES: 数据库的id
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.FIELD })
public @interface HDId {
	boolean auoIncreateMent() default true;
}
