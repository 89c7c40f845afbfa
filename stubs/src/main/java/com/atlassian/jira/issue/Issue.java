// Stand-in for the Jira API type Issue (host API, not served by any registry).
package com.atlassian.jira.issue;

public interface Issue {
  Long getId();

  String getKey();
}
