// Stand-in for the Structure API type JiraChangeEvent (host API, not served by any registry).
package com.almworks.jira.structure.api.event;

public abstract class JiraChangeEvent {
  private final JiraChangeType myChangeType;

  public JiraChangeEvent(JiraChangeType changeType) {
    myChangeType = changeType;
  }

  public JiraChangeType getChangeType() {
    return myChangeType;
  }
}
