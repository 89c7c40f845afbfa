/*
 * Serves a REST browser under /rest-browser, hidden from public docs, whose API description is the
 * swagger.json resource beside this class.
 */
package com.almworks.testy.rest;

import com.almworks.testy.restbrowser.BaseRestBrowser;
import com.webcohesion.enunciate.metadata.Facet;

import java.net.URISyntaxException;

import javax.ws.rs.Path;

@Facet(ApiDocumentationConsts.PRIVATE)
@Path("/rest-browser")
public class V2RestBrowser extends BaseRestBrowser {
  public V2RestBrowser() throws URISyntaxException {
    super(V2RestBrowser.class.getResource("swagger.json"));
  }
}
