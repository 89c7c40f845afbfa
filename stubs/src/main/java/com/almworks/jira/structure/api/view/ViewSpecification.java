// Stand-in for the Structure API type ViewSpecification (host API, not served by any registry).
package com.almworks.jira.structure.api.view;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class ViewSpecification {
  public static class Column {
    private final String myKey;
    private final String myName;
    private final Map<String, Object> myParameters;

    public Column(String key, String name, Map<String, Object> parameters) {
      myKey = key;
      myName = name;
      myParameters = parameters == null ? Collections.emptyMap() : Collections.unmodifiableMap(new LinkedHashMap<>(parameters));
    }

    public String getKey() {
      return myKey;
    }

    public String getName() {
      return myName;
    }

    /** Never null. */
    public Map<String, Object> getParameters() {
      return myParameters;
    }

    @Override
    public String toString() {
      return myKey + "(" + myName + ")" + myParameters;
    }
  }
}
