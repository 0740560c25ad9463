/*
 * Two-argument consumer whose accept may throw any checked Exception.
 */
package com.velvira.common.jtc.repository.function;

@FunctionalInterface
public interface CheckedBiConsumer<L,M> {
  
  void accept(L l, M m) throws Exception;

}
