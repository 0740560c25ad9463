/*
 * Runtime field annotation naming an entity type; BaseEntity.initializeLinks writes the fetched
 * linked entities of that type into the field carrying it.
 */
package com.velvira.common.jtc.repository.annotations;

import com.velvira.common.jtc.repository.entity.BaseEntity;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface LinkedCollection {

  Class<? extends BaseEntity> entityType();
  
}
