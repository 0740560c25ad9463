/*
 * Converts a set of links into one concatenated "*id=class*" string and back; an empty set is
 * stored as null, and null reads back as an empty set.
 */
package com.velvira.common.jtc.repository.type;

import com.velvira.common.jtc.repository.entity.Link;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

public class LinkTransformer implements Transformer<String,Set<Link>> {

  @Override
  public Set<Link> fromDbToTarget(String source) {

    if(source == null) return new HashSet<>();

    // Splitting on runs of "*" leaves an empty leading piece, which the filter drops: "*3=A**7=B*"
    // yields "3=A" and "7=B".
    return Arrays.stream(source.split("[*]+"))
      .map(String::trim)
      .filter(this::notEmpty)
      .map(Link::fromDb)
      .collect(Collectors.toSet());

  }

  @Override
  public String fromTargetToDb(Set<Link> links) {

    if(links.isEmpty()) return null;

    return links.stream()
      .map(Link::toDb)
      .reduce("", (accumulator, linkText) -> {
        return accumulator + linkText;
      });

  }

  private boolean notEmpty(String element) {
    return !element.isEmpty();
  }

}
