/*
 * Runtime-retained type annotation whose only member, tableName, has no default and so must be
 * given on every use.
 */
package com.torterio.androidcore.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 
 * @USES: 用户表示该类为一个表，要说明表名
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE })
public @interface HDEntity {
	String tableName();
}
