/*
 * Runtime-retained field annotation holding an int Id plus two arrays, listener names and listener
 * classes, none of which have defaults.
 */
package com.torterio.androidcore.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 绑定控件监听
 * 
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.FIELD })
public @interface HASetListener {
    int Id();

    String[] listeners();

    Class<?>[] listenersClass();
}
