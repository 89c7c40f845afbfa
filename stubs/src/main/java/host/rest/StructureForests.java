// Part of the stand-in Jira host: the forest of a structure the current user can view, for the structure endpoints.
package host.rest;

import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.forest.ForestService;
import com.almworks.jira.structure.api.forest.ForestSpec;
import com.almworks.jira.structure.api.forest.raw.Forest;
import host.JiraHost;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

final class StructureForests {
  private StructureForests() {}

  /** 404 when the structure is unknown or the current user cannot view it (getForestSource checks VIEW). */
  static Forest viewableForest(JiraHost host, long structureId) {
    try {
      return host.getComponent(ForestService.class).getForestSource(ForestSpec.structure(structureId)).getLatest().getForest();
    } catch (StructureException e) {
      throw notFound(structureId);
    }
  }

  private static WebApplicationException notFound(long structureId) {
    return new WebApplicationException(StructureJson.error(Response.Status.NOT_FOUND, "structure " + structureId + " not found"));
  }
}
