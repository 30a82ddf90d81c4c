/*
 * Runtime-retained field annotation pairing a required name with a BundleType, so both stay
 * readable through reflection at run time.
 */
package com.torterio.androidcore.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 绑定数据到Bundle
 * 
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.FIELD })
public @interface HABundle {
    String name();

    BundleType type() default BundleType.STRING;
}
