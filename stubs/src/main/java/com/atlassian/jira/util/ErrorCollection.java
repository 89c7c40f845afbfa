// Stand-in for the Jira API type ErrorCollection (host API, not served by any registry).
package com.atlassian.jira.util;

import java.util.Map;

public interface ErrorCollection {
  void addError(String field, String message);

  Map<String, String> getErrors();

  boolean hasAnyErrors();
}
