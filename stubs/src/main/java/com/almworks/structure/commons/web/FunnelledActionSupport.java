// Stand-in for the structure-commons API type FunnelledActionSupport (host API, not served by any registry).
package com.almworks.structure.commons.web;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.user.ApplicationUser;

import webwork.action.ActionSupport;
import webwork.action.ResultException;

/** Funnels execution into action(); a ResultException thrown there selects its result. */
public abstract class FunnelledActionSupport extends ActionSupport {
  private String myReturnUrl;

  protected abstract String action() throws ResultException;

  @Override
  protected String doExecute() throws Exception {
    try {
      return action();
    } catch (ResultException e) {
      return e.getResult();
    }
  }

  protected void checkAdmin() throws ResultException {
    ApplicationUser user = ComponentAccessor.getJiraAuthenticationContext().getUser();
    if (user == null || !ComponentAccessor.getGlobalPermissionManager().hasPermission(GlobalPermissionKey.ADMINISTER, user))
      throw new ResultException("securitybreach");
  }

  public String getReturnUrl() {
    return myReturnUrl;
  }

  public void setReturnUrl(String returnUrl) {
    myReturnUrl = returnUrl;
  }
}
