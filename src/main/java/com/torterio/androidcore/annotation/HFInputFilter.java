/*
 * Runtime-retained field annotation with two int limits, 9 and 2 by default, matching
 * HAInputFilter member for member.
 */
package com.torterio.androidcore.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 绑定自定义数字输入过滤规则
 * 
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.FIELD })
public @interface HFInputFilter {
    int beforeZero() default 9;

    int afterZero() default 2;
}
