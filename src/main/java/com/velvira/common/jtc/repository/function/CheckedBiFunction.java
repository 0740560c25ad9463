/*
 * Two-argument function whose apply may throw any checked Exception.
 */
package com.velvira.common.jtc.repository.function;

@FunctionalInterface
public interface CheckedBiFunction<L,M,N> {
  
  N apply(L l, M m) throws Exception;

}
