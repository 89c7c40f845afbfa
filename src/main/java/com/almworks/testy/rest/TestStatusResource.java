/*
 * Exposes creation, reading, update, deletion and reordering of test statuses as a JSON REST
 * resource under /status. Each handler calls the status data service, which answers with an Option
 * or a Result, and turns that outcome into a Response through AbstractResource helpers. NOT_FOUND
 * errors become 404 and other failures become 400. Every endpoint that changes data first checks
 * the configuration's editing permission for the current user, then rejects a null body where one
 * is expected, before touching data. Each returned status carries a self link built by statusUri.
 */
package com.almworks.testy.rest;

import com.almworks.jira.structure.api.util.La;
import com.almworks.testy.ao.Result;
import com.almworks.testy.data.TestStatus;
import com.almworks.testy.data.TestStatusDataService;
import com.almworks.testy.rest.data.RestNewTestStatus;
import com.almworks.testy.rest.data.RestTestStatus;
import com.almworks.testy.services.TestyConfiguration;
import com.atlassian.fugue.Option;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.webcohesion.enunciate.metadata.Label;
import com.webcohesion.enunciate.metadata.rs.ResponseCode;
import com.webcohesion.enunciate.metadata.rs.ResponseHeader;
import com.webcohesion.enunciate.metadata.rs.ResponseHeaders;
import com.webcohesion.enunciate.metadata.rs.StatusCodes;
import com.webcohesion.enunciate.metadata.rs.TypeHint;

import java.net.URI;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.jetbrains.annotations.NotNull;

@Path("/status")
@Produces("application/json")
@Consumes("application/json")
@Label("Statuses")
public class TestStatusResource {
  /**
   * Source of every status read and write; each Option or Result it returns is translated into an
   * HTTP response here.
   */
  private final TestStatusDataService myTestStatusDataService;
  /**
   * Supplies both the current user for the permission check and the I18nHelper behind every
   * localized error message.
   */
  private final JiraAuthenticationContext myAuthenticationContext;
  private final TestyConfiguration myTestyConfiguration;

  public TestStatusResource(
      TestStatusDataService testStatusDataService,
      JiraAuthenticationContext authenticationContext,
      TestyConfiguration testyConfiguration) {
    myTestStatusDataService = testStatusDataService;
    myAuthenticationContext = authenticationContext;
    myTestyConfiguration = testyConfiguration;
  }

  /**
   * Builds the model-to-JSON conversion bound to this request's UriInfo, so each converted status
   * gets a self link resolved from the request's base URI; getAll, get, create and update all
   * reuse it.
   */
  @NotNull
  private static La<TestStatus, RestTestStatus> restTestStatus(UriInfo uriInfo) {
    return new La<TestStatus, RestTestStatus>() {
      @Override
      public RestTestStatus la(TestStatus status) {
        return RestTestStatus.fromModel(uriInfo, status);
      }
    };
  }

  @TypeHint(RestTestStatus[].class)
  @GET
  @StatusCodes({
      @ResponseCode(code = 200, condition = "Status successfully retrieved")
  })
  @AnonymousAllowed
  public Response getAll(@Context UriInfo uriInfo) {
    // Reachable anonymously; the whole list is converted in the order the service returns it, with
    // no filtering here.
    return AbstractResource.ok(restTestStatus(uriInfo).arrayList(myTestStatusDataService.getAllTestStatuses()));
  }

  @GET
  @Path("/{id}")
  @TypeHint(RestTestStatus.class)
  @StatusCodes({
      @ResponseCode(code = 200, condition = "Status successfully retrieved"),
      @ResponseCode(code = 404, condition = "Test status with the specified ID does not exist")
  })
  public Response get(@Context UriInfo uriInfo, @PathParam("id") int statusId) {
    Option<TestStatus> statusById = myTestStatusDataService.getStatusById(statusId);
    // An empty Option means no status has this id; the 404 body is a localized message that
    // includes the id.
    if (statusById.isEmpty()) {
      return AbstractResource.notFound(getI18n().getText("testy.status.by.id.does.not.exist", statusId));
    } else {
      return AbstractResource.ok(restTestStatus(uriInfo).apply(statusById.get()));
    }
  }

  @POST
  @TypeHint(RestTestStatus.class)
  @ResponseHeaders(
      @ResponseHeader(name = "Location", description = "URI of new status")
      )
  @StatusCodes({
      @ResponseCode(code = 201, condition = "Status successfully created"),
      @ResponseCode(code = 400, condition = "Provided values for new status are wrong or not unique (when required)"),
      @ResponseCode(code = 403, condition = "Logged-in user has no permission to edit statuses")
  })
  public Response create(@Context UriInfo uriInfo, RestNewTestStatus status) {
    // The permission check runs before the body check, so a user without edit rights gets 403 even
    // when the body is empty.
    if (!isStatusEditingAllowed()) {
      return editingForbidden();
    }
    if (status == null) {
      return emptyRequest();
    }
    // Validation, including any uniqueness rule, is left to the service; its error text is passed
    // to the 400 response.
    Result<TestStatus> result = myTestStatusDataService.createTestStatus(status.name, status.colorSet, status.suggestingNotes);
    if (!result.isValid()) {
      return AbstractResource.badRequest(result.getError());
    }
    TestStatus newStatus = result.getResult();
    // The Location URI is relative and holds only the new id, e.g. id 7 gives "7"; the body is the
    // converted new status.
    return AbstractResource.created(URI.create(String.valueOf(newStatus.getId())), restTestStatus(uriInfo).apply(newStatus));
  }

  @PUT
  @Path("/{id}")
  @TypeHint(RestTestStatus.class)
  @StatusCodes({
      @ResponseCode(code = 200, condition = "Status successfully updated"),
      @ResponseCode(code = 400, condition = "When editing a system status, not unique value provided or other failure"),
      @ResponseCode(code = 403, condition = "Logged-in user has no permission to edit statuses"),
      @ResponseCode(code = 404, condition = "If status with the ID does not exist"),
  })
  public Response update(@Context UriInfo uriInfo, @PathParam("id") int statusId, RestTestStatus status) {
    if (!isStatusEditingAllowed()) {
      return editingForbidden();
    }
    if (status == null) {
      return emptyRequest();
    }
    // The id comes from the path and any id in the body is ignored; only the name, the color set
    // and the notes flag reach the service.
    Result<TestStatus> result = myTestStatusDataService.updateStatus(statusId, status.name,
        status.colorSet, status.suggestingNotes);
    if (!result.isValid()) {
      // Only the NOT_FOUND error type becomes 404 with a localized message; every other failure,
      // such as a non-unique value, becomes 400 with the service's error text.
      return result.getErrorType() == Result.ErrorType.NOT_FOUND
          ? AbstractResource.notFound(getI18n().getText("testy.status.by.id.does.not.exist", statusId))
          : AbstractResource.badRequest(result.getError());
    } else {
      return AbstractResource.ok(restTestStatus(uriInfo).apply(result.getResult()));
    }
  }

  @POST
  @Path("/reorder")
  @StatusCodes({
      @ResponseCode(code = 204, condition = "If statuses are successfully reordered"),
      @ResponseCode(code = 400, condition = "Not all statuses are mentioned or other failure"),
      @ResponseCode(code = 403, condition = "Logged-in user has no permission to edit statuses")
  })
  public Response reorder(List<Integer> statusIds) {
    if (!isStatusEditingAllowed()) {
      return editingForbidden();
    }
    if (statusIds == null) {
      return emptyRequest();
    }
    // Whether the list names every status and is otherwise valid is decided by the service;
    // success answers 204 with no body.
    Result<Void> result = myTestStatusDataService.reorderStatuses(statusIds);
    if (!result.isValid()) {
      return AbstractResource.badRequest(result.getError());
    } else {
      return AbstractResource.noContent();
    }
  }

  @DELETE
  @Path("/{id}")
  @StatusCodes({
      @ResponseCode(code = 204, condition = "Status has been successfully deleted"),
      @ResponseCode(code = 400, condition = "If the request failed"),
      @ResponseCode(code = 403, condition = "Logged-in user has no permission to edit statuses"),
      @ResponseCode(code = 404, condition = "If status with the ID does not exist"),
  })
  public Response delete(@PathParam("id") int statusId) {
    if (!isStatusEditingAllowed()) {
      return editingForbidden();
    }
    // Deletion takes no request body, so there is no empty-request check; errors map to 404 or 400
    // the same way as in update.
    Result<Void> result = myTestStatusDataService.deleteStatus(statusId);
    if (!result.isValid()) {
      return result.getErrorType() == Result.ErrorType.NOT_FOUND
          ? AbstractResource.notFound(getI18n().getText("testy.status.by.id.does.not.exist", statusId))
          : AbstractResource.badRequest(result.getError());
    } else {
      return AbstractResource.noContent();
    }
  }

  private I18nHelper getI18n() {
    return myAuthenticationContext.getI18nHelper();
  }

  /**
   * Whether the current user may edit statuses is decided wholly by the configuration; this
   * resource adds no rule of its own.
   */
  private boolean isStatusEditingAllowed() {
    return myTestyConfiguration.isStatusEditingAllowed(myAuthenticationContext.getUser());
  }

  private Response editingForbidden() {
    return AbstractResource.forbidden(getI18n().getText("testy.status.user.cannot.edit.statuses"));
  }

  private Response emptyRequest() {
    return AbstractResource.badRequest(getI18n().getText("testy.error.rest.empty.request"));
  }

  /**
   * Resolves by standard URI reference rules, which replace the last segment of the base path, so
   * for id 7 a base path /a/b/ yields /a/2/status/7. RestTestStatus.fromModel uses this for its
   * self field.
   */
  public static URI statusUri(UriInfo uriInfo, int id) {
    return uriInfo.getBaseUri().resolve("../2/status/" + id);
  }

}
