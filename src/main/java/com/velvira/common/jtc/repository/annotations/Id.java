/*
 * Runtime marker for an entity's id field, which BaseEntity locates by reflection; the element
 * records how that id is generated.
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
public @interface Id {

  GenerationType idGeneration();

}
