/*
 * Two-way conversion between a stored value of type S and a field value of type T.
 */
package com.velvira.common.jtc.repository.type;

public interface Transformer<S,T> {
  
  T fromDbToTarget(S source);

  S fromTargetToDb(T target);

}
