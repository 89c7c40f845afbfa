/*
 * Exposes REST endpoints that read or change one item's test state in a test run, where the run is
 * chosen by an inquiry (run id or name, plus structure id or name) instead of a path id. The GET
 * form of retrieve copies its query parameters into a RetrieveRequest and calls the POST form, so
 * both share one path. That path checks Structure access, resolves the item through resolveItemId
 * and the run through TestRunInquiry.resolve, checks view permission and reads the row state.
 * Update resolves in the same order, checks edit permission, applies the status and notes changes,
 * then reads the state back. Resolution failures arrive as InvalidInquireException and become
 * badRequest responses.
 */
package com.almworks.testy.rest3;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.structure.StructureManager;
import com.almworks.testy.ao.Result;
import com.almworks.testy.data.ReadOnlyTestRun;
import com.almworks.testy.data.TestStatus;
import com.almworks.testy.data.TestyDataService;
import com.almworks.testy.data.TestyRowState;
import com.almworks.testy.rest3.TestyApiUtil.CheckPermission;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.webcohesion.enunciate.metadata.Label;
import com.webcohesion.enunciate.metadata.rs.ResponseCode;
import com.webcohesion.enunciate.metadata.rs.StatusCodes;
import com.webcohesion.enunciate.metadata.rs.TypeHint;

import java.text.ParseException;

import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;
import javax.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.NotNull;

import static com.almworks.testy.rest3.TestyApiUtil.badRequest;
import static com.almworks.testy.rest3.TestyApiUtil.forbidden;
import static com.almworks.testy.rest3.TestyApiUtil.parseItemIdentity;
import static com.almworks.testy.rest3.TestyApiUtil.resolveIssueKey;

@Produces("application/json")
@Consumes("application/json")
@Path("/")
@Label("High Level API")
public class ConvenientResource {
  /**
   * One checker shared by retrieve and update, constructed with BAD_REQUEST, unlike the
   * DEFAULT_CHECK_PERMISSION used by the item-state resource.
   */
  private static final CheckPermission CHECK_PERMISSION =
      new CheckPermission(Response.Status.BAD_REQUEST);

  /**
   * Collaborators set once in the constructor: issue-key lookup, test data storage, structure
   * permissions and the Structure availability check.
   */
  private final SearchServiceWrapper mySearchService;
  private final TestyDataService myDataService;
  private final StructureManager myStructureManager;
  private final StructurePluginHelper myStructurePluginHelper;

  public ConvenientResource(SearchServiceWrapper searchService, TestyDataService dataService,
      StructureManager structureManager, StructurePluginHelper structurePluginHelper) {
    mySearchService = searchService;
    myDataService = dataService;
    myStructureManager = structureManager;
    myStructurePluginHelper = structurePluginHelper;
  }

  @POST
  @Path("/retrieve")
  @TypeHint(RestPubItemTestState.class)
  @StatusCodes({
      @ResponseCode(code = 200, condition = "Test state successfully retrieved (even if the status is not set)"),
      @ResponseCode(code = 400, condition = "Retrieve request cannot be resolved: some entity not found or not unique"),
      @ResponseCode(code = 403, condition = "The current user is not allowed to work with Structure add-on"),
  })
  @AnonymousAllowed
  public Response retrieve(@Context final UriInfo uriInfo, RetrieveRequest request) {
    final TestRunInquiry testRunRef = request.testRun;
    try {
      // Availability is checked before any input validation, so a user without Structure access
      // gets forbidden even for a malformed request.
      if (!myStructurePluginHelper.isStructureAvailableToCurrentUser()) {
        return forbidden("The current user is not allowed to work with Structure add-on");
      }
      // A missing testRun goes through the same exception path as failed lookups, so it yields
      // badRequest with this message.
      if (testRunRef == null) throw new InvalidInquireException("<testRun> is not specified");
      // The item is resolved before the run, so when both are wrong the item's error message is
      // the one returned.
      final ItemIdentity itemIdentity = resolveItemId(request.item);
      final ReadOnlyTestRun testRun = testRunRef.resolve(myDataService, myStructureManager);
      // View permission can only be checked after the run is resolved, because the structure id
      // comes from the run.
      CHECK_PERMISSION.ensureView(myStructureManager, testRun.getStructureId());
      final int testRunId = testRun.getId();
      final TestyRowState itemState = myDataService.getItemState(itemIdentity, testRunId);
      return Response.ok(RestPubItemTestState.create(uriInfo, itemIdentity, testRun, itemState)).build();
    } catch (InvalidInquireException e) {
      return badRequest(e.getMessage());
    }
  }

  @GET
  @Path("/retrieve")
  @TypeHint(RestPubItemTestState.class)
  @StatusCodes({
      @ResponseCode(code = 200, condition = "Test state successfully retrieved (even if the status is not set)"),
      @ResponseCode(code = 400, condition = "Retrieve request cannot be resolved: some entity not found or not unique"),
      @ResponseCode(code = 403, condition = "The current user is not allowed to work with Structure add-on"),
  })
  @AnonymousAllowed
  public Response retrieveGet(@Context final UriInfo uriInfo,
      @QueryParam("item") String item,
      @QueryParam("runId") Integer runId, @QueryParam("runName") @DefaultValue("") String runName,
      @QueryParam("strId") Long structureId, @QueryParam("strName") @DefaultValue("") String structureName) {
    final RetrieveRequest request = new RetrieveRequest();
    // The item is normalised by parsing and printing it when it parses as an ItemIdentity;
    // otherwise the raw text is kept so resolveItemId can still treat it as a numeric id or an
    // issue key.
    try {
      request.item = ItemIdentity.parse(item).toString();
    } catch (ParseException e) {
      request.item = item;
    }
    // A TestRunInquiry is built for every GET request, so the testRun null check in retrieve never
    // triggers here; runId and strId may stay null, and the names default to empty strings.
    request.testRun = new TestRunInquiry();
    request.testRun.id = runId;
    request.testRun.name = runName;
    request.testRun.structure = new StructureInquiry();
    request.testRun.structure.id = structureId;
    request.testRun.structure.name = structureName;
    // Delegating keeps the permission checks and error mapping of the POST form in one place.
    return retrieve(uriInfo, request);
  }


  @POST
  @Path("/update")
  @TypeHint(RestPubItemTestState.class)
  @StatusCodes({
      @ResponseCode(code = 200, condition = "Test state successfully updated"),
      @ResponseCode(code = 400, condition = "Update request cannot be resolved: some entity not found or not unique"),
      @ResponseCode(code = 403, condition = "No edit permission for the structure"),
  })
  public Response update(@Context final UriInfo uriInfo, UpdateRequest request) {
    // Unlike retrieve, update has no Structure availability check and no anonymous access
    // annotation.
    final TestRunInquiry testRunRef = request.testRun;
    try {
      if (testRunRef == null) throw new InvalidInquireException("<testRun> is not specified");
      final ItemIdentity itemIdentity = resolveItemId(request.item);
      final ReadOnlyTestRun testRun = testRunRef.resolve(myDataService, myStructureManager);
      final int testRunId = testRun.getId();
      // Edit permission is checked before any write, so a request without it changes nothing;
      // moving this below the updates would allow writes first.
      CHECK_PERMISSION.ensureEdit(myStructureManager, testRun.getStructureId());
      // Each change is applied only when its flag is set; for example, updateStatus=false with
      // updateNotes=true leaves the status as it was and ignores statusId.
      if (request.updateStatus) {
        final Result<TestStatus> updatedStatus =
            myDataService.updateItemStatus(itemIdentity, testRunId, request.statusId);
        // The status is written before the notes, so when the status update is not valid the
        // method returns before the notes are touched.
        if (!updatedStatus.isValid()) return badRequest("Failed to update status");
      }
      if (request.updateNotes) {
        myDataService.updateItemNotes(itemIdentity, testRunId, request.notes);
      }
      // The state is re-read after the writes so the response shows the stored values rather than
      // the request's.
      final TestyRowState itemState = myDataService.getItemState(itemIdentity, testRunId);
      return Response.ok(RestPubItemTestState.create(uriInfo, itemIdentity, testRun, itemState)).build();
    } catch (InvalidInquireException e) {
      return badRequest(e.getMessage());
    }
  }

  @NotNull
  public ItemIdentity resolveItemId(String itemId) throws InvalidInquireException {
    if (itemId == null) throw new InvalidInquireException("<itemId> is not specified");
    try {
      return CoreIdentities.issue(Integer.parseInt(itemId));
    } catch (NumberFormatException e) {
      if (itemId.indexOf('/') >= 0) {
        return parseItemIdentity(itemId);
      } else {
        return resolveIssueKey(mySearchService, itemId);
      }
    }
  }

  /**
   * JSON body of the retrieve endpoints; testRun selects the run and must not be null.
   */
  @XmlRootElement
  @Label("RetrieveItemState")
  public static class RetrieveRequest {
    /**
     * Issue key or internal ID. If issue has multiple different occurrences in the Structure (e.g. intersection and reference),
     * a specific occurrence can be pointed out using structure item identity (looks like <code>qn/34/2/67/142</code>).
     */
    public String item;
    public TestRunInquiry testRun;
  }

  /**
   * JSON body of update; each value field is used only when its paired flag is true.
   */
  @XmlRootElement
  @Label("UpdateItemState")
  public static class UpdateRequest {
    /**
     * Issue key or internal ID. If issue has multiple different occurrences in the Structure (e.g. intersection and reference),
     * a specific occurrence can be pointed out using structure item identity (looks like <code>qn/34/2/67/142</code>).
     */
    public String item;
    public TestRunInquiry testRun;
    public boolean updateStatus;
    /**
     * Passed to updateItemStatus only when updateStatus is true; otherwise its value is ignored.
     */
    public int statusId;
    public boolean updateNotes;
    /**
     * Written only when updateNotes is true.
     */
    public String notes;
  }
}
