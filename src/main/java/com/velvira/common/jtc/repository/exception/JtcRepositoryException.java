/*
 * Unchecked wrapper for checked reflection and class-loading failures.
 */
package com.velvira.common.jtc.repository.exception;

public class JtcRepositoryException extends RuntimeException {

  public JtcRepositoryException(Throwable exception) {
    super(exception);
  }

}
