// Stand-in for the Jira API type ComponentAccessor (host API, not served by any registry).
package com.atlassian.jira.component;

import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.JiraAuthenticationContext;

/** Static access to Jira components; the host calls initialise() on start. */
public final class ComponentAccessor {
  private static volatile JiraAuthenticationContext ourAuthenticationContext;
  private static volatile GlobalPermissionManager ourGlobalPermissionManager;

  private ComponentAccessor() {}

  /**
   * Jira's ComponentAccessor is set up via initialiseWorker, not two components.
   */
  public static void initialise(JiraAuthenticationContext authenticationContext, GlobalPermissionManager globalPermissionManager) {
    ourAuthenticationContext = authenticationContext;
    ourGlobalPermissionManager = globalPermissionManager;
  }

  public static JiraAuthenticationContext getJiraAuthenticationContext() {
    return check(ourAuthenticationContext);
  }

  public static GlobalPermissionManager getGlobalPermissionManager() {
    return check(ourGlobalPermissionManager);
  }

  private static <T> T check(T component) {
    if (component == null) throw new IllegalStateException("ComponentAccessor is not initialised");
    return component;
  }
}
