/*
 * REST endpoints under /state/{runId} that set the test status or notes of Structure items within
 * one test run. Each endpoint first rejects a missing body, then calls canChangeStatuses from the
 * base class before touching any data. The single-item endpoints decode an item identity and call
 * the data service once. The forest endpoint resolves a forest spec to the latest forest, checks
 * the client's signature, collects every item in one row's subtree and updates each of them.
 * Failures are answered with 400 and a localised message, except a stale signature (409) and a
 * missing structure (403).
 */
package com.almworks.testy.rest;

import com.almworks.integers.LongCollector;
import com.almworks.integers.LongList;
import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.error.StructureErrorCategory;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.forest.ForestService;
import com.almworks.jira.structure.api.forest.ForestSource;
import com.almworks.jira.structure.api.forest.ForestSpec;
import com.almworks.jira.structure.api.forest.VersionedForest;
import com.almworks.jira.structure.api.forest.raw.Forest;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemIdentitySet;
import com.almworks.jira.structure.api.rest.RestForestSpec;
import com.almworks.jira.structure.api.row.RowManager;
import com.almworks.jira.structure.api.row.RowMapper;
import com.almworks.jira.structure.api.structure.StructureManager;
import com.almworks.testy.ao.Result;
import com.almworks.testy.data.TestStatus;
import com.almworks.testy.data.TestyDataService;
import com.almworks.testy.rest.data.RestForestTestState;
import com.almworks.testy.rest.data.RestItemTestNotes;
import com.almworks.testy.rest.data.RestItemTestState;
import com.almworks.testy.rest.data.RestSetItemTestNotes;
import com.almworks.testy.rest.data.RestSetItemTestState;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.webcohesion.enunciate.metadata.Label;
import com.webcohesion.enunciate.metadata.rs.ResponseCode;
import com.webcohesion.enunciate.metadata.rs.StatusCodes;
import com.webcohesion.enunciate.metadata.rs.TypeHint;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;

@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@Path("/state/{runId}")
@StatusCodes({
  @ResponseCode(code = 403, condition = "Update of the structure is not permitted")
})
@Label("Item States")
public class IssueTestStateResource extends AbstractResource {
  // Used only by the forest endpoint, to turn a REST forest spec into its latest forest.
  private final ForestService myForestService;
  // Maps rows that are absent from the forest to rows that are present, and reads item ids for a
  // range of rows.
  private final RowManager myRowManager;

  public IssueTestStateResource(
    TestyDataService dataService, StructureManager structureManager,
    JiraAuthenticationContext authenticationContext, ForestService forestService, RowManager rowManager,
    StructurePluginHelper structurePluginHelper)
  {
    super(dataService, structureManager, authenticationContext, structurePluginHelper);
    myForestService = forestService;
    myRowManager = rowManager;
  }

  @POST
  @Path("/item/status")
  @TypeHint(RestItemTestState.class)
  @StatusCodes({
    @ResponseCode(code = 200, condition = "Item status successfully updated"),
    @ResponseCode(code = 400, condition = "Failed to update item status")
  })
  public Response updateStatus(@PathParam("runId") int testRunId, RestSetItemTestState request) {
    if (request == null)
      return emptyRequest();
    if (!canChangeStatuses(testRunId))
      return badRequest("Cannot change the test run");

    ItemIdentity id = decodeItemIdentity(request.itemId);
    if (id == null)
      return badRequest("invalid itemId");

    try {
      Result<TestStatus> result = getDataService().updateItemStatus(id, testRunId, request.statusId);
      if (result.isValid())
        return ok(RestItemTestState.create(id, testRunId, result.getResult()));
      else
        return badRequest(getText("testy.error.rest.status.update", result.getError()));
    } catch (Exception e) {
      return badRequest(getText("testy.error.rest.status.update", e.getMessage()));
    }
  }

  @POST
  @Path("/forest/status")
  @TypeHint(RestItemTestState[].class)
  @StatusCodes({
    @ResponseCode(code = 200, condition = "Statuses successfully updated"),
    @ResponseCode(code = 400, condition = "Update failed"),
    @ResponseCode(code = 409, condition = "Request signature does not match - concurrent update detected")
  })
  public Response updateStatus(@PathParam("runId") int testRunId, RestForestTestState request) {
    if (request == null)
      return emptyRequest();
    if (!canChangeStatuses(testRunId))
      return badRequest("Cannot change the test run");

    try {
      RestForestSpec rfs = request.forestSpec;
      if (rfs == null)
        return badRequest("forest spec required");

      ForestSpec forestSpec;
      try {
        forestSpec = ForestSpec.fromRest(rfs);
      } catch (IllegalArgumentException e) {
        return badRequest("cannot parse forest spec:" + e.getMessage());
      }

      // Row id 0 means no row was given. Negative ids are temporary rows and are refused.
      if (request.rowId == 0)
        return badRequest("no row id");
      if (request.rowId < 0)
        return badRequest("temporary row id " + request.rowId);

      ForestSource forestSource = myForestService.getForestSource(forestSpec);
      VersionedForest versionedForest = forestSource.getLatest();
      if (versionedForest.getVersion().getSignature() != request.signature)
        return error(Response.Status.CONFLICT, "signature mismatch");

      Forest forest = versionedForest.getForest();
      // If the row is not in the forest itself, the row mapper may give another id that is. A
      // mapped id of 0 means there is no mapping, and the request then fails with 400.
      int start = forest.indexOf(request.rowId);
      if (start < 0) {
        RowMapper mapper = myRowManager.createMapper(forest);
        long mappedId = mapper.mapRow(request.rowId);
        if (mappedId != 0)
          start = forest.indexOf(mappedId);
        if (start < 0)
          return badRequest("row " + request.rowId + " is not found");
      }

      // A set, so an item reached through several rows of the subtree is updated only once.
      ItemIdentitySet itemIds = new ItemIdentitySet();
      // getSubtreeEnd gives the index just past the row's last descendant, so the sublist covers
      // the row and its whole subtree. For example, a row at index 3 whose subtree ends at 6
      // yields the rows at 3, 4 and 5.
      int end = forest.getSubtreeEnd(start);
      LongList rowIds = forest.getRows().subList(start, end);
      // The callback collects each scanned row's item id and returns true for every row.
      myRowManager.scanRows(rowIds.iterator(), false, LongCollector.DUMMY, row -> {
        itemIds.add(row.getItemId());
        return true;
      });

      List<RestItemTestState> results = new ArrayList<>();
      List<String> errors = new ArrayList<>();
      // A failure does not stop the loop: later items are still updated and earlier successes are
      // not undone here. A 400 reply can therefore follow a partial update.
      for (ItemIdentity id : itemIds) {
        assert id != null;
        Result<TestStatus> result = getDataService().updateItemStatus(id, testRunId, request.statusId);
        if (result.isValid())
          results.add(RestItemTestState.create(id, testRunId, result.getResult()));
        else
          errors.add(result.getError());
      }
      if (errors.size() == 0)
        return ok(results);
      else
        return badRequest(getText("testy.error.rest.status.update", StringUtils.join(errors, ", ")));
    } catch (StructureException e) {
      // A structure that does not exist or that the user cannot see is answered with 403. Other
      // Structure errors become 400.
      if (e.getError().getCategory() == StructureErrorCategory.NOT_FOUND)
        return forbidden("structure does not exist or not accessible");
      else {
        return badRequest(getText("testy.error.rest.status.update", e.getMessage()));
      }
    } catch (Exception e) {
      return badRequest(getText("testy.error.rest.status.update", e.getMessage()));
    }
  }

  @POST
  @Path("/item/notes")
  @TypeHint(RestItemTestNotes.class)
  @StatusCodes({
    @ResponseCode(code = 200, condition = "Note successfully updated"),
    @ResponseCode(code = 400, condition = "Update failed")
  })
  public Response updateNotes(@PathParam("runId") int testRunId, RestSetItemTestNotes request) {
    if (request == null)
      return emptyRequest();
    if (!canChangeStatuses(testRunId))
      return badRequest("Cannot change the test run");

    ItemIdentity id = decodeItemIdentity(request.itemId);
    if (id == null)
      return badRequest("invalid itemId");

    try {
      getDataService().updateItemNotes(id, testRunId, request.notes);
      return ok(RestItemTestNotes.create(id, testRunId, request.notes));
    } catch (Exception e) {
      return badRequest(getText("testy.error.rest.notes.update", e.getMessage()));
    }
  }

  // Fills the single placeholder of a localised message with the given parameter.
  private String getText(String patternKey, String parameter) {
    return getI18n().getText(patternKey, parameter);
  }
}
