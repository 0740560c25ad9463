/*
 * Runtime annotation placed on a type, holding the BaseEntity subclass that the annotated type is
 * tied to.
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
@Target(ElementType.TYPE)
public @interface LinkedEntity {

  Class<? extends BaseEntity> entityType();

}
