/*
 * Runtime field annotation giving the GATT characteristic UUID that CharacteristicMeta binds the
 * field to.
 */
package com.pridarix.ble.common.protocol;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Characteristic {
    String uuid();
}
