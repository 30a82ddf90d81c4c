/*
 * Runtime-retained type annotation, placed on classes, holding a required int layout and an
 * optional name that is empty when omitted.
 */
package com.torterio.androidcore.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 绑定Activity的Layout文件
 * 
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE })
public @interface HALayout {
    int layout();

    String name() default "";
}
