// Part of the stand-in Jira host: GET /rest/structure/2.0/structure, the structures the current user can view.
package host.rest;

import com.almworks.integers.LongOpenHashSet;
import com.almworks.integers.LongSet;
import com.almworks.jira.structure.api.extension.StructureIntegrationDetails;
import com.almworks.jira.structure.api.permissions.PermissionLevel;
import com.almworks.jira.structure.api.structure.Structure;
import com.almworks.jira.structure.api.structure.StructureManager;
import host.JiraHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Answers [{"id":N,"name":..,"permission":"VIEW|EDIT|..","iconUrl":..}]; iconUrl only for a structure
 * that some integration selects (the first one that does gives its product icon).
 */
@Path("rest/structure/2.0/structure")
public class StructureListResource {
  public static final String INTEGRATION_MODULE = "structure-integration-details";

  private final JiraHost myHost;

  public StructureListResource(JiraHost host) {
    myHost = host;
  }

  @GET
  @Produces(MediaType.APPLICATION_JSON)
  public Response list() {
    List<Structure> structures = myHost.getComponent(StructureManager.class).getAllStructures(PermissionLevel.VIEW);
    LongOpenHashSet ids = new LongOpenHashSet();
    for (Structure s : structures) ids.add(s.getId());

    Map<Long, String> icons = new HashMap<>();
    for (Object o : myHost.getModuleInstances(INTEGRATION_MODULE)) {
      if (!(o instanceof StructureIntegrationDetails) || ids.isEmpty()) continue;
      StructureIntegrationDetails details = (StructureIntegrationDetails) o;
      LongSet selected = details.selectIntegratedStructures(ids);
      if (selected == null) continue;
      for (Structure s : structures) {
        if (selected.contains(s.getId()) && !icons.containsKey(s.getId())) icons.put(s.getId(), details.getProductIconUrl());
      }
    }

    List<Object> r = new ArrayList<>();
    for (Structure s : structures) {
      Map<String, Object> m = new LinkedHashMap<>();
      m.put("id", s.getId());
      m.put("name", s.getName());
      m.put("permission", String.valueOf(s.getEffectivePermission()));
      if (icons.containsKey(s.getId())) m.put("iconUrl", icons.get(s.getId()));
      r.add(m);
    }
    return StructureJson.ok(r);
  }
}
