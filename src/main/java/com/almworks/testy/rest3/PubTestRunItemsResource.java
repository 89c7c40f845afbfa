/*
 * Serves REST endpoints addressed by run id and encoded item id that read and write an item's
 * whole test state, only its status, or only its notes. Every handler passes the path values to
 * prepareItem, which decodes the item, loads the run and rejects a run that is missing or hidden
 * from the user. prepareItem then wraps both in an ItemInTestRun, which performs the data-service
 * reads and writes. GET handlers first require Structure to be available to the current user, PUT
 * handlers check edit permission before writing, and all handlers turn resolution failures into
 * notFound responses. itemStateUri builds the public URL of an item state with
 * EncodedItemId.encode.
 */
package com.almworks.testy.rest3;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.permissions.PermissionLevel;
import com.almworks.jira.structure.api.structure.StructureManager;
import com.almworks.testy.data.ReadOnlyTestRun;
import com.almworks.testy.data.TestStatus;
import com.almworks.testy.data.TestyDataService;
import com.almworks.testy.data.TestyRowState;
import com.almworks.testy.rest.data.RestTestStatus;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.webcohesion.enunciate.metadata.Label;
import com.webcohesion.enunciate.metadata.rs.ResponseCode;
import com.webcohesion.enunciate.metadata.rs.StatusCodes;
import com.webcohesion.enunciate.metadata.rs.TypeHint;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.jetbrains.annotations.NotNull;

import static com.almworks.testy.rest3.TestRunInquiry.messageNoTestRun;
import static com.almworks.testy.rest3.TestyApiUtil.forbidden;
import static com.almworks.testy.rest3.TestyApiUtil.notFound;
import static com.almworks.testy.rest3.TestyApiUtil.okNoCache;
import static com.almworks.testy.rest3.TestyApiUtil.stringToJson;

@Produces("application/json")
@Consumes("application/json")
@Path("/runs/{runId}/items/{itemId}")
@Label("Item States")
public class PubTestRunItemsResource {
  private final TestyDataService myDataService;
  private final StructureManager myStructureManager;
  private final SearchServiceWrapper mySearchService;
  private final StructurePluginHelper myStructurePluginHelper;

  public PubTestRunItemsResource(TestyDataService dataService, StructureManager structureManager,
      SearchServiceWrapper searchService, StructurePluginHelper structurePluginHelper) {
    myDataService = dataService;
    myStructureManager = structureManager;
    mySearchService = searchService;
    myStructurePluginHelper = structurePluginHelper;
  }

  @GET
  @TypeHint(RestPubItemTestState.class)
  @StatusCodes({
      @ResponseCode(code = 200, condition = "Success"),
      @ResponseCode(code = 403, condition = "The current user is not allowed to work with Structure add-on"),
      @ResponseCode(code = 404, condition = "Structure item is not found, or inaccessible, or test run is not found"),
  })
  @AnonymousAllowed
  public Response getItemState(@PathParam("runId") int testRunId, @Context UriInfo uriInfo, @PathParam("itemId") EncodedItemId itemId) {
    if (!myStructurePluginHelper.isStructureAvailableToCurrentUser()) {
      return forbidden("The current user is not allowed to work with Structure add-on");
    }
    final ItemInTestRun item;
    try {
      item = prepareItem(uriInfo, testRunId, itemId);
    } catch (InvalidInquireException e) {
      return notFound(e.getMessage());
    }
    // GET handlers answer through okNoCache, while the PUT handlers build a plain ok response.
    return okNoCache(item.retrieveState());
  }

  @PUT
  @TypeHint(RestPubItemTestState.class)
  @StatusCodes({
      @ResponseCode(code = 200, condition = "Successfully updated"),
      @ResponseCode(code = 403, condition = "User has no edit permission for the test run's structure"),
  })
  public Response putItemState(@PathParam("runId") int testRunId, @Context UriInfo uriInfo, @PathParam("itemId") EncodedItemId itemId, RestPubItemTestState newState) {
    final ItemInTestRun item;
    try {
      item = prepareItem(uriInfo, testRunId, itemId);
    } catch (InvalidInquireException e) {
      return notFound(e.getMessage());
    }
    // Must stay before the writes below so a user without edit permission changes nothing.
    item.ensureEditPermission();
    // Both parts are written on every PUT of the whole state, so omitted notes are passed on as
    // null.
    item.updateNotes(newState.notes);
    final RestTestStatus status = newState.status;
    // A missing status becomes id 0 here, while putItemStatus uses TestStatus.NONE.getId() for the
    // same case.
    final int statusId = status != null ? status.id : 0;
    item.updateStatus(statusId);
    // The state is read back after the writes, so the response shows the stored result.
    return Response.ok(item.retrieveState()).build();
  }

  @GET @Path("/status")
  @TypeHint(RestTestStatus.class)
  @StatusCodes({
      @ResponseCode(code = 200, condition = "Success"),
      @ResponseCode(code = 403, condition = "The current user is not allowed to work with Structure add-on"),
      @ResponseCode(code = 404, condition = "Structure item is not found, or inaccessible, or test run is not found"),
  })
  @AnonymousAllowed
  public Response getItemStatus(@Context UriInfo uriInfo, @PathParam("runId") int testRunId, @PathParam("itemId") EncodedItemId itemId) {
    if (!myStructurePluginHelper.isStructureAvailableToCurrentUser()) {
      return forbidden("The current user is not allowed to work with Structure add-on");
    }
    final ItemInTestRun item;
    try {
      item = prepareItem(uriInfo, testRunId, itemId);
    } catch (InvalidInquireException e) {
      return notFound(e.getMessage());
    }
    return okNoCache(item.retrieveStatus());
  }

  @PUT
  @Path("/status")
  @TypeHint(RestTestStatus.class)
  @StatusCodes({
      @ResponseCode(code = 200, condition = "Successfully updated"),
      @ResponseCode(code = 403, condition = "User has no edit permission for the test run's structure"),
      @ResponseCode(code = 404, condition = "Structure item is not found, or inaccessible, or test run is not found"),
  })
  public Response putItemStatus(@Context UriInfo uriInfo, @PathParam("runId") int testRunId, @PathParam("itemId") EncodedItemId itemId, RestTestStatus status) {
    final ItemInTestRun item;
    try {
      item = prepareItem(uriInfo, testRunId, itemId);
    } catch (InvalidInquireException e) {
      return notFound(e.getMessage());
    }
    item.ensureEditPermission();
    // A missing body resets the status to TestStatus.NONE.
    final int statusId = status != null ? status.id : TestStatus.NONE.getId();
    item.updateStatus(statusId);
    return Response.ok(item.retrieveStatus()).build();
  }

  @GET
  @Path("/notes")
  @TypeHint(String.class)
  @StatusCodes({
      @ResponseCode(code = 200, condition = "Success"),
      @ResponseCode(code = 403, condition = "The current user is not allowed to work with Structure add-on"),
      @ResponseCode(code = 404, condition = "Structure item is not found, or inaccessible, or test run is not found"),
  })
  @AnonymousAllowed
  public Response getItemNotes(@Context UriInfo uriInfo, @PathParam("runId") int testRunId, @PathParam("itemId") EncodedItemId itemId) {
    if (!myStructurePluginHelper.isStructureAvailableToCurrentUser()) {
      return forbidden("The current user is not allowed to work with Structure add-on");
    }
    final ItemInTestRun item;
    try {
      item = prepareItem(uriInfo, testRunId, itemId);
    } catch (InvalidInquireException e) {
      return notFound(e.getMessage());
    }
    // getNotes never returns null, so an item with no notes yields the JSON form of an empty
    // string.
    return okNoCache(stringToJson(item.getNotes()));
  }

  @PUT
  @Path("/notes")
  @TypeHint(String.class)
  @StatusCodes({
      @ResponseCode(code = 200, condition = "Successfully updated"),
      @ResponseCode(code = 403, condition = "User has no edit permission for the test run's structure"),
      @ResponseCode(code = 404, condition = "Structure item is not found, or inaccessible, or test run is not found"),
  })
  public Response putItemNotes(@Context UriInfo uriInfo, @PathParam("runId") int testRunId, @PathParam("itemId") EncodedItemId itemId, String notes) {
    final ItemInTestRun item;
    try {
      item = prepareItem(uriInfo, testRunId, itemId);
    } catch (InvalidInquireException e) {
      return notFound(e.getMessage());
    }
    item.ensureEditPermission();
    item.updateNotes(notes);
    return Response.ok(stringToJson(item.getNotes())).build();
  }

  /**
   * The item is decoded before the run is loaded, so an unresolvable issue key is reported even
   * when the run id is also wrong. A run whose structure permission is NONE gets the same message
   * as a missing run, so callers cannot tell the two cases apart.
   */
  private ItemInTestRun prepareItem(UriInfo uriInfo, int testRunId, EncodedItemId itemId) throws InvalidInquireException {
    final ItemIdentity itemIdentity = itemId.decode(mySearchService);
    final ReadOnlyTestRun testRun = myDataService.getTestRunById(testRunId);
    if (testRun == null || myStructureManager.getStructurePermission(testRun.getStructureId()) == PermissionLevel.NONE) {
      throw new InvalidInquireException(messageNoTestRun(testRunId));
    }
    return new ItemInTestRun(testRun, itemIdentity, uriInfo);
  }

  public static URI itemStateUri(UriInfo uriInfo, int testRun, ItemIdentity itemIdentity) {
    try {
      return uriInfo.getBaseUri().resolve("../3/runs/" + testRun + "/items/" + URLEncoder.encode(EncodedItemId.encode(itemIdentity), "UTF-8"));
    } catch (UnsupportedEncodingException e) {
      // UTF-8 support is required of every Java platform, so this branch is not expected to run.
      throw new RuntimeException(e);
    }
  }

  /**
   * Binds a resolved run and item so that each operation uses the same pair; nothing is cached, so
   * every read asks the data service afresh.
   */
  private class ItemInTestRun {
    private final ReadOnlyTestRun myTestRun;
    private final ItemIdentity myItemIdentity;
    private final UriInfo myUriInfo;

    public ItemInTestRun(ReadOnlyTestRun testRun, ItemIdentity itemIdentity, UriInfo uriInfo) {
      myTestRun = testRun;
      myItemIdentity = itemIdentity;
      myUriInfo = uriInfo;
    }

    @NotNull
    public RestPubItemTestState retrieveState() {
      TestyRowState itemState = myDataService.getItemState(myItemIdentity, myTestRun.getId());
      return RestPubItemTestState.create(myUriInfo, myItemIdentity, myTestRun, itemState);
    }

    @NotNull
    public RestTestStatus retrieveStatus() {
      TestyRowState state = myDataService.getItemState(myItemIdentity, myTestRun.getId());
      TestStatus status = state != null ? state.getStatus() : null;
      // A missing row or a row without a status is reported as TestStatus.NONE rather than null.
      if (status == null) status = TestStatus.NONE;
      return RestTestStatus.fromModel(myUriInfo, status);
    }

    public void updateStatus(int statusId) {
      myDataService.updateItemStatus(myItemIdentity, myTestRun.getId(), statusId);
    }

    @NotNull
    public String getNotes() {
      TestyRowState state = myDataService.getItemState(myItemIdentity, myTestRun.getId());
      String notes = state != null ? state.getNotes() : null;
      // Missing state or missing notes both map to an empty string, which keeps the @NotNull
      // contract.
      return notes != null ? notes : "";
    }

    public void updateNotes(String notes) {
      myDataService.updateItemNotes(myItemIdentity, myTestRun.getId(), notes);
    }

    public void ensureEditPermission() {
      // Uses the shared DEFAULT_CHECK_PERMISSION, not the BAD_REQUEST checker of
      // ConvenientResource.
      TestyApiUtil.DEFAULT_CHECK_PERMISSION.ensureEdit(myStructureManager, myTestRun.getStructureId());
    }
  }
}
