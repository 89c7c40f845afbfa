/*
 * Turns an issue key into the issue's numeric id through Jira's IssueManager. It returns null for
 * a null key or a key that matches no issue.
 */
package com.almworks.testy.rest3;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;

import org.jetbrains.annotations.Nullable;

/**
 * Looks issues up by key for the public API.
 */
public class SearchServiceWrapper {
  private final IssueManager myIssueManager;

  public SearchServiceWrapper(IssueManager issueManager) {
    myIssueManager = issueManager;
  }

  @Nullable
  public Long findIssueIdByKey(String issueKey) {
    // A null key skips the lookup completely.
    Issue issue = issueKey == null ? null : myIssueManager.getIssueObject(issueKey);
    return issue == null ? null : issue.getId();
  }
}
