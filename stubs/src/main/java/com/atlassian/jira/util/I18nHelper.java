// Stand-in for the Jira API type I18nHelper (host API, not served by any registry).
package com.atlassian.jira.util;

public interface I18nHelper {
  String getText(String key);

  String getText(String key, Object argument);

  String getText(String key, Object... arguments);
}
