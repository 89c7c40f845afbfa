// Stand-in for the Jira API type JiraAuthenticationContext (host API, not served by any registry).
package com.atlassian.jira.security;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;

public interface JiraAuthenticationContext {
  /** Null for an anonymous user. */
  ApplicationUser getUser();

  boolean isLoggedInUser();

  I18nHelper getI18nHelper();
}
