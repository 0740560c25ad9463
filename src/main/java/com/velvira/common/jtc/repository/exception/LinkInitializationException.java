/*
 * Unchecked wrapper for access failures while a linked collection field is filled.
 */
package com.velvira.common.jtc.repository.exception;

public class LinkInitializationException extends RuntimeException {

  public LinkInitializationException(Throwable exception) {
    super(exception);
  }

}
