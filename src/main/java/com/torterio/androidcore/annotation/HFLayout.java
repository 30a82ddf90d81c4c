/*
 * Runtime-retained type annotation with a required int layout and a name that is empty when
 * omitted; it mirrors HALayout.
 */
package com.torterio.androidcore.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 绑定Fragment的Layout文件
 * 
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE })
public @interface HFLayout {
    int layout();

    String name() default "";
}
