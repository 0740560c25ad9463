/*
 * Runtime field annotation naming the Transformer class that converts the field between its stored
 * value and its Java value, as BaseEntity does with LinkTransformer.
 */
package com.velvira.common.jtc.repository.annotations;

import com.velvira.common.jtc.repository.type.Transformer;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface TransformType {

  Class<? extends Transformer> value();

}
