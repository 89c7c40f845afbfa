/*
 * Serves an admin page that accepts only GET requests: it checks admin rights, sets its return
 * URL, then reports success.
 */
package com.almworks.testy.web;

import com.almworks.structure.commons.web.FunnelledActionSupport;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;

import webwork.action.ResultException;

@SupportedMethods(RequestMethod.GET)
public class StructureTestyStatuses extends FunnelledActionSupport {

    protected String action() throws ResultException {
        checkAdmin();
        // The return URL points back to this same action's page.
        setReturnUrl("/secure/admin/StructureTestyStatuses.jspa");
        return SUCCESS;
    }
}
