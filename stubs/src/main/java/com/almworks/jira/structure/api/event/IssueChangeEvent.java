// Stand-in for the Structure API type IssueChangeEvent (host API, not served by any registry).
package com.almworks.jira.structure.api.event;

public class IssueChangeEvent extends JiraChangeEvent {
  private final long myIssueId;

  public IssueChangeEvent(JiraChangeType changeType, long issueId) {
    super(changeType);
    myIssueId = issueId;
  }

  public long getIssueId() {
    return myIssueId;
  }

  @Override
  public String toString() {
    return getChangeType() + "(" + myIssueId + ")";
  }
}
