/*
 * JAX-RS resource that streams the swagger.json found at a URL given at construction. It answers
 * 404 when no URL was given.
 */
package com.almworks.testy.restbrowser;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;

import javax.ws.rs.GET;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Serves the swagger.json that describes a REST API version.
 */
public class BaseRestBrowser {
  private final URL mySwaggerJson;

  public BaseRestBrowser(URL swaggerJson) throws URISyntaxException {
    mySwaggerJson = swaggerJson;
  }

  @GET
  @Produces(MediaType.APPLICATION_JSON)
  public Response getSwaggerJson() throws IOException {
    if (mySwaggerJson == null)
      return Response.status(Response.Status.NOT_FOUND).build();
    // The stream that was opened becomes the response entity, and the JAX-RS runtime writes it
    // out.
    return Response.ok(mySwaggerJson.openStream()).build();
  }
}
