/*
 * Runtime-retained type annotation carrying an optional table name, empty unless set.
 */
package com.pridarix.framework.orm;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface DatabaseTable {
  String name() default "";
}
