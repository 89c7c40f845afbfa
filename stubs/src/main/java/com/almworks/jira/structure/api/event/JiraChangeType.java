// Stand-in for the Structure API type JiraChangeType (host API, not served by any registry).
package com.almworks.jira.structure.api.event;

public enum JiraChangeType {
  ISSUE_CREATED, ISSUE_UPDATED, ISSUE_DELETED
}
