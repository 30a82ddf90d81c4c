package com.torterio.androidcore.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 
 * @USES: 数据库不允许为空的标识，特别说明：当设计空数据库的时候，必须标记此标识，否则，将会抛出异常
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.FIELD })
public @interface HDNotNull {

}
