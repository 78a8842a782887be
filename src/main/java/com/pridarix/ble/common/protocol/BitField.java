/*
 * Marks a field for byte-buffer encoding at runtime. It supplies offset and length, an msb..lsb
 * bit range, byte swapping, charset and a pair-skip flag, which BitFieldMeta copies in its
 * constructor.
 */
package com.pridarix.ble.common.protocol;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface BitField {
    Class<?> as() default byte.class;

    String charset() default "UTF-8";

    int len() default 0;

    int lsb() default 0;

    /**
     * BitFieldMeta clamps values above 63 down to 63.
     */
    int msb() default 63;

    int offset() default 0;

    boolean readonly() default false;

    boolean swap() default false;

    boolean utf8() default false;

    boolean word() default true;
}
