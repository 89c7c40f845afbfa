// Stand-in for the Structure API type AbstractGenerator (host API, not served by any registry).
package com.almworks.jira.structure.api.generator.util;

import com.almworks.jira.structure.api.generator.StructureGenerator;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class AbstractGenerator implements StructureGenerator {
  /** mapOf("a", 1, "b", 2) gives {a=1, b=2}; keys must be strings. */
  protected static Map<String, Object> mapOf(Object... keyValues) {
    if (keyValues.length % 2 != 0) throw new IllegalArgumentException("odd number of arguments: " + keyValues.length);
    Map<String, Object> r = new LinkedHashMap<>();
    for (int i = 0; i < keyValues.length; i += 2) {
      r.put((String) keyValues[i], keyValues[i + 1]);
    }
    return r;
  }

  public abstract static class Filter extends AbstractGenerator implements StructureGenerator.Filter {
  }
}
