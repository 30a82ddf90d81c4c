/*
 * Runtime-retained field annotation with a required name and a BundleType that falls back to
 * STRING; its members match HABundle exactly.
 */
package com.torterio.androidcore.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 绑定数据到InstanceState
 * 
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.FIELD })
public @interface HAInstanceState {
    String name();

    BundleType type() default BundleType.STRING;

}
