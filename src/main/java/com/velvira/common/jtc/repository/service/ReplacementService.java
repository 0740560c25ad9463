/*
 * Fills each "?" in a template with the given values in order, scanning one character at a time.
 * When asked, it first turns strings, characters and enum constants into single-quoted SQL
 * literals.
 */
package com.velvira.common.jtc.repository.service;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.Queue;
import java.util.stream.Collectors;

public class ReplacementService {

  private static final String REPLACEMENT_PATTERN = "?";

  public String fillTemplate(String template, boolean reformatValues, Object... variables) {

    Queue<Object> objects = Arrays.stream(variables)
      .map(value -> {

        if(reformatValues) return reformatValue(value);

        return value;
      
      })
      .collect(Collectors.toCollection(LinkedList::new));

    // Splitting on "" yields one string per character, so each "?" is matched on its own.
    String[] symbols = template.split("");
    StringBuilder templateBuilder = new StringBuilder();

    for(String currentSymbol : symbols) {

      if(REPLACEMENT_PATTERN.equals(currentSymbol)) {

        // Once the values run out, poll returns null, so any further "?" becomes the text "null";
        // leftover values are ignored.
        templateBuilder.append(objects.poll());

      } else {

        templateBuilder.append(currentSymbol);
      
      }

    }

    return templateBuilder.toString();

  }

  public Object reformatValue(Object value) {

    if(value instanceof String) {

      String stringValue = (String) value;

      // Doubling single quotes keeps the literal intact: it's becomes 'it''s'.
      String replacement = (stringValue.contains("'")) ? stringValue.replace("'", "''") : stringValue;

      value = "'" + replacement + "'";

    } else if(value instanceof Character) {

      value = "'" + value + "'";

    } else if(value instanceof Enum<?>) {

      value = "'" + ((Enum<?>) value).name() + "'";

    }

    // Numbers and other types pass through unquoted and are appended through their toString.
    return value;

  }

}
