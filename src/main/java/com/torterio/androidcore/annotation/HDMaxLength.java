/*
 * Runtime-retained field annotation holding one int limit, which is 64 when a use writes the
 * annotation with no value.
 */
package com.torterio.androidcore.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 
 * @USES: 字符串类型的字段最大长度，当用户绑定控件后，将会自动绑定最大长度过滤器
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.FIELD })
public @interface HDMaxLength {
	int value() default 64;
}
