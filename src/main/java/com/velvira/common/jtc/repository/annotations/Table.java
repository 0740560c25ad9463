/*
 * Runtime type-level annotation that carries the table name for an entity class, so it can be read
 * by reflection.
 */
package com.velvira.common.jtc.repository.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Table {

  String name();

}
