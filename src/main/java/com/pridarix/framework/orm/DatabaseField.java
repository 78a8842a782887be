package com.pridarix.framework.orm;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface DatabaseField {

    boolean nested() default false; // go thru the reflection deep as you can
    /**
     * A nested field is not a column itself; its own annotated fields become columns.
     */
    boolean key() default false; // primary key, only honoured for integer types
    boolean unique() default false;
    String defaultValue() default ""; // default value
    /**
     * Overrides the Java field name as the column name; empty keeps the field name.
     */
    String name() default "";

}
