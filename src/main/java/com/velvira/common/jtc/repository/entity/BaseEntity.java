/*
 * Base class for entities that keeps a set of Link values, each an id plus an entity class,
 * pointing at other entities. addLink and removeLink build a Link from the target's first declared
 * Id field by reflection, so adding the same entity twice leaves one link. initializeLinks takes
 * the stored links of one repository type, fetches those entities through the repository and
 * writes the list into this class's matching LinkedCollection field. The set is stored under the
 * "links" column through LinkTransformer.
 */
package com.velvira.common.jtc.repository.entity;

import com.velvira.common.jtc.repository.JtcRepository;
import com.velvira.common.jtc.repository.annotations.Id;
import com.velvira.common.jtc.repository.annotations.LinkedCollection;
import com.velvira.common.jtc.repository.annotations.TableField;
import com.velvira.common.jtc.repository.annotations.TransformType;
import com.velvira.common.jtc.repository.exception.JtcRepositoryException;
import com.velvira.common.jtc.repository.exception.LinkInitializationException;
import com.velvira.common.jtc.repository.type.LinkTransformer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class BaseEntity {

  @TableField(name = "links")
  @TransformType(LinkTransformer.class)
  protected Set<Link> links = new HashSet<>();

  protected void addLink(BaseEntity entity) {

    Link link = createLinkInstance(entity);

    this.links.add(link);

  }

  protected void removeLink(BaseEntity entity) {

    Link link = createLinkInstance(entity);

    this.links.remove(link);

  }

  protected boolean isLinksEmpty() {

    return this.links.isEmpty();

  }

  /**
   * True when no link's class has the same name as type; a link to a subclass of type does not
   * count as a match.
   */
  protected boolean isLinksEmptyByType(Class<?> type) {

    return this.links.stream()
      .filter(link -> link.getType().getName().equals(type.getName()))
      .findFirst()
      .orElse(null) == null;

  }

  @SuppressWarnings("unchecked")
  protected <E extends BaseEntity,T extends JtcRepository<E>> void initializeLinks(T repository) {

    try {
      
      Class<E> type = repository.type();
      
      String joinedLinks = this.links.stream()
        .filter(link -> link.getType().getName().equals(type.getName()))
        .map(Link::getId)
        .map(String::valueOf)
        .collect(Collectors.joining(","));

      // With ids 3 and 7 this becomes "WHERE id IN(3,7)"; with no matching links nothing is fetched.
      String conditions = String.format("WHERE id IN(%s)",joinedLinks);

      // Skipping the fetch avoids running "WHERE id IN()"; the field then still receives an empty
      // list.
      List<?> objects = joinedLinks.isEmpty() ? new ArrayList<>() : repository.fetch(conditions);

      Field initializingField = Arrays.stream(this.getClass().getDeclaredFields())
          .filter(field -> field.isAnnotationPresent(LinkedCollection.class))
          .filter(field -> field.getAnnotation(LinkedCollection.class)
            .entityType()
            .getName()
            .equals(type.getName())
          )
          .findFirst()
          .orElseThrow();

      initializingField.setAccessible(true);
      initializingField.set(this, objects);

    } catch(IllegalAccessException exception) {

      throw new LinkInitializationException(exception);

    }

  }

  private Link createLinkInstance(BaseEntity entity) {

    Field id = findId(entity);

    try {

      Object idValue = id.get(entity);

      Link link = new Link();
      // The cast needs the id field to hold a Long or null; any other type throws
      // ClassCastException.
      link.setId((Long) idValue);
      link.setType(entity.getClass());

      return link;

    } catch(IllegalAccessException exception) {

      throw new JtcRepositoryException(exception);

    }

  }

  private Field findId(BaseEntity entity) {

    // Inherited fields are not searched, so the Id field must be declared on the entity's own
    // class or orElseThrow fails.
    Field id = Arrays.stream(entity.getClass().getDeclaredFields())
      .filter(field -> field.isAnnotationPresent(Id.class))
      .findFirst()
      .orElseThrow();

    id.setAccessible(true);

    return id;

  }

}
