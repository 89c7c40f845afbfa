// Stand-in for the Jira API type ApplicationProperties (host API, not served by any registry).
package com.atlassian.jira.config.properties;

public interface ApplicationProperties {
  String getString(String key);

  void setString(String key, String value);
}
