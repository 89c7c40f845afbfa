/*
 * Private REST endpoint, kept out of the public API docs by its facet, that reports whether the
 * plugin is licensed. It passes its data service, structure manager, authentication context and
 * plugin helper straight to AbstractResource.
 */
package com.almworks.testy.rest;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.structure.StructureManager;
import com.almworks.testy.data.TestyDataService;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.webcohesion.enunciate.metadata.Facet;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

@Produces("application/json")
@Consumes("application/json")
@Path("/")
@Facet(ApiDocumentationConsts.PRIVATE)
public class TestyResource extends AbstractResource {
  public TestyResource(
      TestyDataService dataService,
      StructureManager structureManager,
      JiraAuthenticationContext authenticationContext,
      StructurePluginHelper structurePluginHelper)
  {
    super(dataService, structureManager, authenticationContext, structurePluginHelper);
  }

  @GET
  @Path("licensed")
  @AnonymousAllowed
  public Response checkLicense() {
    // Reachable without login; both ok and isLicensed come from AbstractResource, so the JSON body
    // is whatever that license check returns.
    return ok(isLicensed());
  }

}
