// Stand-in for the Structure API type IssueEventBridge (host API, not served by any registry).
package com.almworks.jira.structure.api.event;

public interface IssueEventBridge {
  void addListener(IssueListener listener);

  void removeListener(IssueListener listener);
}
