// Stand-in for the Jira API type SimpleErrorCollection (host API, not served by any registry).
package com.atlassian.jira.util;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** One message per field; a later error for the same field replaces the earlier one. */
public class SimpleErrorCollection implements ErrorCollection {
  private final Map<String, String> myErrors = new LinkedHashMap<>();

  @Override
  public void addError(String field, String message) {
    myErrors.put(field, message);
  }

  @Override
  public Map<String, String> getErrors() {
    return Collections.unmodifiableMap(myErrors);
  }

  @Override
  public boolean hasAnyErrors() {
    return !myErrors.isEmpty();
  }

  @Override
  public String toString() {
    return myErrors.toString();
  }
}
