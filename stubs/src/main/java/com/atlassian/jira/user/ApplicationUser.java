// Stand-in for the Jira API type ApplicationUser (host API, not served by any registry).
package com.atlassian.jira.user;

public interface ApplicationUser {
  String getKey();

  String getName();

  String getDisplayName();
}
