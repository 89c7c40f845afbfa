// Stand-in for the Jira API type IssueManager (host API, not served by any registry).
package com.atlassian.jira.issue;

public interface IssueManager {
  /** Null if unknown. */
  Issue getIssueObject(String key);

  /** Null if unknown. */
  Issue getIssueObject(Long id);
}
