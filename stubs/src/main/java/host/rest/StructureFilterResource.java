// Part of the stand-in Jira host: the plug-in's structure filter (generator) applied to a structure's forest.
package host.rest;

import com.almworks.integers.LongArray;
import com.almworks.jira.structure.api.forest.raw.Forest;
import com.almworks.jira.structure.api.generator.GeneratorUnavailableException;
import com.almworks.jira.structure.api.generator.ItemChangeFilter;
import com.almworks.jira.structure.api.generator.StructureGenerator;
import com.almworks.jira.structure.api.generator.util.RecordingAttributeUpdateChecker;
import com.almworks.jira.structure.api.row.RowManager;
import com.atlassian.jira.util.SimpleErrorCollection;
import host.JiraHost;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * POST filter/{structureId} with the filter's form as body answers {"rows":[kept row ids with their
 * ancestors, forest order],"summary":{..},"form":{..},"parameters":{..}}; form errors give 400.
 * GET filter/default-form answers the form of a new filter.
 */
@Path("rest/structure/2.0/filter")
public class StructureFilterResource {
  public static final String GENERATOR_MODULE = "structure-generator";

  private final JiraHost myHost;

  public StructureFilterResource(JiraHost host) {
    myHost = host;
  }

  @GET
  @Path("default-form")
  @Produces(MediaType.APPLICATION_JSON)
  public Response defaultForm() throws GeneratorUnavailableException {
    StructureGenerator.Filter filter = filter();
    if (filter == null) return StructureJson.error(Response.Status.NOT_FOUND, "no filter generator");
    Map<String, Object> form = new LinkedHashMap<>();
    filter.addDefaultFormParameters(form);
    return StructureJson.ok(form);
  }

  @POST
  @Path("{structureId}")
  @Consumes(MediaType.WILDCARD)
  @Produces(MediaType.APPLICATION_JSON)
  public Response apply(@PathParam("structureId") long structureId, String body) throws GeneratorUnavailableException {
    StructureGenerator.Filter filter = filter();
    if (filter == null) return StructureJson.error(Response.Status.NOT_FOUND, "no filter generator");
    Forest forest = StructureForests.viewableForest(myHost, structureId);
    Map<String, Object> form = StructureJson.readObject(body);

    SimpleErrorCollection errors = new SimpleErrorCollection();
    Map<String, Object> params = filter.buildParametersFromForm(form, errors);
    if (errors.hasAnyErrors()) {
      Map<String, Object> error = new LinkedHashMap<>();
      error.put("errorMessages", new ArrayList<>(errors.getErrors().values()));
      error.put("errors", errors.getErrors());
      return Response.status(Response.Status.BAD_REQUEST).type(MediaType.APPLICATION_JSON_TYPE).entity(StructureJson.write(error)).build();
    }

    // Change filters and update checkers tell a regenerating host when to apply the filter again;
    // this host applies it anew on each request, so it drops them.
    StructureGenerator.GenerationContext context = new StructureGenerator.GenerationContext() {
      @Override
      public StructureGenerator.ForestPreview previewForest() {
        return () -> forest;
      }

      @Override
      public void addItemChangeFilter(ItemChangeFilter changeFilter) {}

      @Override
      public void addAttributeUpdateChecker(RecordingAttributeUpdateChecker checker) {}
    };
    StructureGenerator.Filter.FilterFunction function = filter.getFilterFunction(params, context);

    // A kept row keeps its ancestors: ancestors[d] is the row's ancestor at depth d.
    RowManager rowManager = myHost.getComponent(RowManager.class);
    boolean[] kept = new boolean[forest.size()];
    int[] ancestors = new int[forest.size() + 1];
    for (int i = 0; i < forest.size(); i++) {
      int depth = forest.getDepth(i);
      ancestors[depth] = i;
      if (function == null || function.matches(rowManager.getRow(forest.getRow(i)))) {
        for (int d = 0; d <= depth; d++) kept[ancestors[d]] = true;
      }
    }
    LongArray rows = new LongArray();
    for (int i = 0; i < forest.size(); i++) if (kept[i]) rows.add(forest.getRow(i));

    Map<String, Object> summary = new LinkedHashMap<>();
    filter.addParametersForSummary(params, summary);
    Map<String, Object> formBack = new LinkedHashMap<>();
    filter.addParametersToForm(params, formBack);

    Map<String, Object> r = new LinkedHashMap<>();
    r.put("rows", rows.toList());
    r.put("summary", summary);
    r.put("form", formBack);
    r.put("parameters", params);
    return StructureJson.ok(r);
  }

  private StructureGenerator.Filter filter() {
    for (Object g : myHost.getModuleInstances(GENERATOR_MODULE)) {
      if (g instanceof StructureGenerator.Filter) return (StructureGenerator.Filter) g;
    }
    return null;
  }
}
