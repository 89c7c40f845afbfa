// Part of the stand-in Jira host: Jira's issue deletion endpoint.
package host.rest;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.security.JiraAuthenticationContext;

import host.HostIssues;

import javax.ws.rs.DELETE;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Response;

/** DELETE removes the issue (by id or key) and tells the issue listeners: 204; 404 unknown; 401 anonymous. */
@Path("rest/api/2/issue/{idOrKey}")
public class IssueResource {
  private final HostIssues myIssues;
  private final JiraAuthenticationContext myAuthenticationContext;

  public IssueResource(HostIssues issues, JiraAuthenticationContext authenticationContext) {
    myIssues = issues;
    myAuthenticationContext = authenticationContext;
  }

  @DELETE
  public Response delete(@PathParam("idOrKey") String idOrKey) {
    // Any logged-in user may delete here, and subtasks never block the delete; Jira checks delete
    // permission and wants deleteSubtasks for them.
    if (!myAuthenticationContext.isLoggedInUser()) return Response.status(Response.Status.UNAUTHORIZED).build();
    Issue issue = idOrKey.matches("\\d+") ? myIssues.getIssueObject(Long.valueOf(idOrKey)) : myIssues.getIssueObject(idOrKey);
    if (issue == null || !myIssues.deleteIssue(issue.getId())) return Response.status(Response.Status.NOT_FOUND).build();
    return Response.noContent().build();
  }
}
