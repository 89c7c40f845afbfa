/*
 * REST endpoints under /run for creating, reading, renaming, deleting and searching test runs, and
 * for asking whether a run may be created. Each request passes the base-class checks and calls the
 * Testy data service. Any run that comes back is turned into its REST form by the myToRestLa
 * converter, which uses the Structure manager and the caller's login state. Read endpoints allow
 * anonymous callers but require Structure to be available to the current user. Write endpoints
 * rely on canCreateTestRun or canEditTestRun, and search results may be ordered by one of a fixed
 * set of properties before conversion.
 */
package com.almworks.testy.rest;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.structure.StructureManager;
import com.almworks.jira.structure.api.util.La;
import com.almworks.testy.ao.Result;
import com.almworks.testy.data.ReadOnlyTestRun;
import com.almworks.testy.data.TestyDataService;
import com.almworks.testy.rest.data.RestNewTestRun;
import com.almworks.testy.rest.data.RestTestRun;
import com.almworks.testy.web.Sort;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.google.common.collect.ImmutableMap;
import com.webcohesion.enunciate.metadata.Label;
import com.webcohesion.enunciate.metadata.rs.ResponseCode;
import com.webcohesion.enunciate.metadata.rs.ResponseHeader;
import com.webcohesion.enunciate.metadata.rs.ResponseHeaders;
import com.webcohesion.enunciate.metadata.rs.StatusCodes;
import com.webcohesion.enunciate.metadata.rs.TypeHint;

import java.net.URI;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/run")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@Label("Test Runs")
public class TestRunResource extends AbstractResource {

  /**
   * Converts one stored run to its REST form. It calls isLoggedInUser on every conversion, so the
   * output reflects the current request's user.
   */
  private final La<ReadOnlyTestRun, RestTestRun> myToRestLa = new La<ReadOnlyTestRun, RestTestRun>() {
    @Override
    public RestTestRun la(ReadOnlyTestRun run) {
      return RestTestRun.fromModel(run, getStructureManager(), isLoggedInUser());
    }
  };
  /**
   * The only property names the sort query parameter accepts. Any other name makes sort throw
   * IllegalArgumentException, which search turns into 400.
   */
  private final Map<String, Comparator<ReadOnlyTestRun>> myTestRunSortingFields = ImmutableMap.of(
    "id", Comparator.comparing(ReadOnlyTestRun::getId),
    "name", Comparator.comparing(ReadOnlyTestRun::getName),
    "modifiedDate", Comparator.comparing(ReadOnlyTestRun::getModifiedDate)
  );

  public TestRunResource(TestyDataService dataService, StructureManager structureManager,
    JiraAuthenticationContext authenticationContext, StructurePluginHelper helper)
  {
    super(dataService, structureManager, authenticationContext, helper);
  }

  @POST
  @TypeHint(RestTestRun.class)
  @ResponseHeaders({
    @ResponseHeader(name = "Location", description = "URI of the new test run"),
  })
  @StatusCodes({
    @ResponseCode(code = 201, condition = "New test run successfully created"),
    @ResponseCode(code = 400, condition = "Invalid test run values"),
    @ResponseCode(code = 403, condition = "User has no edit permission")
  })
  public Response create(RestNewTestRun request) {
    if (request == null)
      return emptyRequest();

    // A missing structure id becomes 0, meaning the run is not tied to a structure, and such a run
    // skips the permission check. Any other id needs EDIT permission on that structure, or the
    // reply is 403.
    Long structureId = request.structureId;
    if (structureId == null)
      structureId = 0l;

    if (structureId != 0 && !canCreateTestRun(structureId))
      return forbidden(getI18n().getText("testy.testrun.user.no.edit"));

    Result<ReadOnlyTestRun> result = getDataService().createTestRun(request.name, structureId);
    if (!result.isValid())
      return badRequest(result.getError());
    ReadOnlyTestRun newTestRun = result.getResult();
    // The Location URI is relative and holds only the new id; for example, run 42 gives "42".
    return created(URI.create(String.valueOf(newTestRun.getId())), myToRestLa.apply(newTestRun));
  }

  @GET
  @Path("/{id}")
  @TypeHint(RestTestRun.class)
  @StatusCodes({
    @ResponseCode(code = 200, condition = "Test run successfully retrieved"),
    @ResponseCode(code = 403, condition = "The current user is not allowed to work with Structure add-on"),
    @ResponseCode(code = 404, condition = "Test run with the specified ID does not exist")
  })
  @AnonymousAllowed
  public Response get(@PathParam("id") int testRunId) {
    if (!isStructureAvailable())
      return forbidden("The current user is not allowed to work with Structure add-on");

    ReadOnlyTestRun run = getDataService().getTestRunById(testRunId);
    // An unknown id returns 404 with an empty body.
    return run != null ? ok(myToRestLa.apply(run)) : error(Response.Status.NOT_FOUND, "");
  }

  @DELETE
  @Path("/{id}")
  @StatusCodes({
    @ResponseCode(code = 204, condition = "the test run successfully deleted"),
    @ResponseCode(code = 400, condition = "if failed for any reason")
  })
  public Response delete(@PathParam("id") int testRunId) {
    // canEditTestRun also refuses unknown run ids, so deleting a missing run gives 400, not 404.
    if (!canEditTestRun(testRunId))
      return badRequest("Cannot change the test run");
    Result<Void> result = getDataService().deleteTestRun(testRunId);
    if (!result.isValid())
      return badRequest(result.getError());
    return noContent();
  }

  @Deprecated // use PUT
  @POST
  @Path("/{id}")
  @TypeHint(RestTestRun.class)
  public Response updatePOST(@PathParam("id") int testRunId, RestTestRun request) {
    return update(testRunId, request);
  }

  @PUT
  @Path("/{id}")
  @TypeHint(RestTestRun.class)
  @StatusCodes({
    @ResponseCode(code = 200, condition = "Test run successfully updated"),
    @ResponseCode(code = 400, condition = "Update failed")
  })
  public Response update(@PathParam("id") int testRunId, RestTestRun request) {
    if (request == null)
      return emptyRequest();
    // Only the name is taken from the request body; the other fields of the RestTestRun are not
    // passed to the data service.
    ReadOnlyTestRun existing = getDataService().getTestRunById(testRunId);
    if (existing == null || !canEditTestRun(testRunId))
      return badRequest("Cannot change the test run");
    Result<ReadOnlyTestRun> result = getDataService().updateTestRun(testRunId, request.name);
    if (!result.isValid())
      return badRequest(result.getError());
    return ok(myToRestLa.apply(result.getResult()));
  }

  @GET
  @Path("/canCreate")
  @TypeHint(Boolean.class)
  @StatusCodes({
    @ResponseCode(code = 200, condition = "Permission check done"),
    @ResponseCode(code = 403, condition = "The current user is not allowed to work with Structure add-on")
  })
  @AnonymousAllowed
  public Response getCreatePermission(@QueryParam("structure") long structureId) {
    if (!isStructureAvailable())
      return forbidden("The current user is not allowed to work with Structure add-on");

    return ok(canCreateTestRun(structureId));
  }

  @GET
  @Path("/search")
  @TypeHint(RestTestRun[].class)
  @StatusCodes({
    @ResponseCode(code = 200, condition = "Test runs collected"),
    @ResponseCode(code = 400, condition = "If both name and structure are specified, or if neither is specified"),
    @ResponseCode(code = 403, condition = "The current user is not allowed to work with Structure add-on")
  })
  @AnonymousAllowed
  public Response search(
    @QueryParam("name") String name, @QueryParam("structure") Long structureId,
    @QueryParam("maxResults") int maxResults, @QueryParam("sort") String sort)
  {
    if (!isStructureAvailable())
      return forbidden("The current user is not allowed to work with Structure add-on");

    // Exactly one of name and structure must be given; both or neither give 400.
    List<ReadOnlyTestRun> runs;
    if (structureId != null) {
      if (name != null)
        return badRequest("can only search either by name or by structure");
      runs = getDataService().getTestRunsByStructure(structureId);
      // For structure searches the limit is applied here by truncating the list. A maxResults of 0
      // or less, which includes an absent parameter, keeps every run. Name searches pass the limit
      // to the data service instead.
      if (maxResults > 0 && runs.size() > maxResults) {
        runs = runs.subList(0, maxResults);
      }
    } else {
      if (name == null)
        return badRequest("search for what?");
      runs = getDataService().searchTestRunsByName(name, maxResults);
    }
    try {
      // Sorting runs inside this try, so an unknown sort property, or any IllegalArgumentException
      // from parsing the sort, is reported as 400 with the exception's message.
      return ok(myToRestLa.arrayList(sort(runs, Sort.fromString(sort))));
    } catch (IllegalArgumentException e) {
      return badRequest(e.getMessage());
    }
  }

  /**
   * Returns the same list it was given, either untouched when sort is null or reordered by the
   * named property. For DESC the property comparator is reversed; for example, sorting by name
   * descending puts "b" before "a".
   */
  private List<ReadOnlyTestRun> sort(List<ReadOnlyTestRun> readOnlyTestRuns, Sort sort) {
    if (sort == null)
      return readOnlyTestRuns;

    Comparator<ReadOnlyTestRun> comparator = myTestRunSortingFields.get(sort.getProperty());
    if (comparator == null) {
      throw new IllegalArgumentException("Can't sort by '" + sort.getProperty() + "'");
    }

    if (sort.getDirection() == Sort.Direction.DESC) {
      comparator = comparator.reversed();
    }
    // Sorts in place, so the list passed in must be modifiable. For structure searches it may be a
    // subList view of the list the service returned.
    readOnlyTestRuns.sort(comparator);
    return readOnlyTestRuns;
  }
}
