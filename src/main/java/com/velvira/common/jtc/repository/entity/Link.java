/*
 * Pairs an entity id with its entity class and gives the pair a text form "*id=className*" for
 * storage. toDb writes that form, and fromDb reads the inner "id=className" part back, loading the
 * class by name. Equality and hashing compare the id and the class name, so links built separately
 * for the same entity match inside a HashSet.
 */
package com.velvira.common.jtc.repository.entity;

import com.velvira.common.jtc.repository.exception.JtcRepositoryException;

import java.util.Objects;

public final class Link {

  private static final String LINK_SEPARATOR = "*";
  private static final String FIELD_SEPARATOR = "=";

  private Long id;

  private Class<? extends BaseEntity> type;

  public static String toDb(Link link) {
    return LINK_SEPARATOR + link.getId() + FIELD_SEPARATOR + link.getType().getName() + LINK_SEPARATOR;
  }

  @SuppressWarnings("unchecked")
  public static Link fromDb(String string) {

    Link link = new Link();

    // Input such as "5=SomeClass" gives id 5 and that class name; the surrounding "*" must already
    // be removed, as LinkTransformer does.
    String[] data = string.trim().split(FIELD_SEPARATOR);

    link.setId(Long.parseLong(data[0]));

    try {

      link.setType((Class<? extends BaseEntity>) Class.forName(data[1]));

      return link;

    } catch(ClassNotFoundException exception) {

      throw new JtcRepositoryException(exception);

    }

  }

  @Override
  public int hashCode() {
    
    int hash = 7;
    hash = 83 * hash + Objects.hashCode(this.id);
    // Hashes the class name rather than the Class object, matching what equals compares.
    hash = 83 * hash + Objects.hashCode(this.type.getName());

    return hash;
    
  }

  @Override
  public boolean equals(Object obj) {

    if(this == obj) return true;
    if(obj == null) return false;

    if(!this.getClass().getName().equals(obj.getClass().getName())) return false;

    final Link other = (Link) obj;

    if(!Objects.equals(this.id, other.id)) return false;
    
    if(!Objects.equals(this.type.getName(), other.type.getName())) return false;

    return true;
    
  }

  public Long getId() {
    return this.id;
  }

  public Class<? extends BaseEntity> getType() {
    return this.type;
  }

  public void setId(Long id) {
    this.id = id;
  }

  public void setType(Class<? extends BaseEntity> type) {
    this.type = type;
  }

  @Override
  public String toString() {
    return "Link(id=" + this.getId() + ", type=" + this.getType() + ")";
  }

}
