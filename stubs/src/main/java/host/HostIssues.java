// Part of the stand-in Jira host: issues from the host data, their deletion and the issue event bridge.
package host;

import com.almworks.jira.structure.api.event.IssueChangeEvent;
import com.almworks.jira.structure.api.event.IssueEventBridge;
import com.almworks.jira.structure.api.event.IssueListener;
import com.almworks.jira.structure.api.event.JiraChangeType;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class HostIssues implements IssueManager, IssueEventBridge {
  private final HostData myData;
  private final List<IssueListener> myListeners = new CopyOnWriteArrayList<>();

  public HostIssues(HostData data) {
    myData = data;
  }

  public Issue getIssueObject(String key) {
    return key == null ? null : myData.getIssueByKey(key);
  }

  public Issue getIssueObject(Long id) {
    return id == null ? null : myData.getIssue(id);
  }

  /** Removes the issue and tells the listeners, as Jira does when an issue is deleted. */
  public boolean deleteIssue(long issueId) {
    if (!myData.removeIssue(issueId)) return false;
    IssueChangeEvent event = new IssueChangeEvent(JiraChangeType.ISSUE_DELETED, issueId);
    for (IssueListener listener : myListeners) listener.onIssueChanged(event);
    return true;
  }

  public void addListener(IssueListener listener) {
    myListeners.add(listener);
  }

  public void removeListener(IssueListener listener) {
    myListeners.remove(listener);
  }
}
