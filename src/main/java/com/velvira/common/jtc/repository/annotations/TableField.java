/*
 * Runtime field annotation giving the stored column name for a field, as BaseEntity does with
 * "links" for its link set.
 */
package com.velvira.common.jtc.repository.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface TableField {
  
  String name();

}
