// Part of the stand-in Jira host: Structure's forest endpoint, which gives clients the row ids and the forest signature.
package host.rest;

import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.forest.ForestService;
import com.almworks.jira.structure.api.forest.ForestSpec;
import com.almworks.jira.structure.api.forest.VersionedForest;
import com.almworks.jira.structure.api.forest.raw.Forest;
import com.almworks.jira.structure.api.row.RowManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * {"structureId":1,"signature":..,"rows":[{"rowId":1,"itemId":"issue/10000","depth":0},...]} for a
 * user who may view the structure; 404 otherwise.
 */
@Path("rest/structure/2.0/forest/{structureId}")
@Produces(MediaType.APPLICATION_JSON)
public class ForestResource {
  private final ForestService myForestService;
  private final RowManager myRowManager;

  public ForestResource(ForestService forestService, RowManager rowManager) {
    myForestService = forestService;
    myRowManager = rowManager;
  }

  @GET
  public Response get(@PathParam("structureId") long structureId) {
    VersionedForest latest;
    try {
      latest = myForestService.getForestSource(ForestSpec.structure(structureId)).getLatest();
    } catch (StructureException e) {
      return Response.status(Response.Status.NOT_FOUND).build();
    }
    Forest forest = latest.getForest();
    List<Map<String, Object>> rows = new ArrayList<>();
    for (int i = 0; i < forest.size(); i++) {
      Map<String, Object> row = new LinkedHashMap<>();
      row.put("rowId", forest.getRow(i));
      row.put("itemId", myRowManager.getRow(forest.getRow(i)).getItemId().toString());
      row.put("depth", forest.getDepth(i));
      rows.add(row);
    }
    Map<String, Object> r = new LinkedHashMap<>();
    r.put("structureId", structureId);
    r.put("signature", latest.getVersion().getSignature());
    r.put("rows", rows);
    return Response.ok(r).build();
  }
}
