/*
 * Lists the two choices for how an entity id is produced.
 */
package com.velvira.common.jtc.repository.annotations;

public enum GenerationType {

  AUTO, MANUAL;

}
