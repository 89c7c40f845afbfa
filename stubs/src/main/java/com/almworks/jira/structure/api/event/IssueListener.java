// Stand-in for the Structure API type IssueListener (host API, not served by any registry).
package com.almworks.jira.structure.api.event;

public interface IssueListener {
  void onIssueChanged(JiraChangeEvent event);
}
