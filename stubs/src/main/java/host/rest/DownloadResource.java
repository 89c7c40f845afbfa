// Part of the stand-in Jira host: GET /download/resources/{pluginKey:moduleKey}/{path}, download resources of the descriptor's web-resources.
package host.rest;

import host.JiraHost;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Response;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * For the plug-in's web-resource whose key is the part of moduleKey after ':', the download resource whose name
 * is the path (or, for a name ending with '/', a prefix of it) is served from the classpath at its
 * location plus the rest of the path.
 */
@Path("download/resources/{moduleKey}/{path: .*}")
public class DownloadResource {
  private final JiraHost myHost;

  public DownloadResource(JiraHost host) {
    myHost = host;
  }

  @GET
  public Response get(@PathParam("moduleKey") String moduleKey, @PathParam("path") String path) throws IOException {
    int colon = moduleKey.indexOf(':');
    // A key without ':' is taken here as the module key alone, while Jira expects
    // pluginKey:moduleKey.
    if (colon >= 0 && !moduleKey.substring(0, colon).equals(myHost.getPluginKey()) || path.contains("..")) return notFound();
    String key = moduleKey.substring(colon + 1);
    for (Element webResource : myHost.getModuleElements("web-resource")) {
      if (!key.equals(webResource.getAttribute("key"))) continue;
      NodeList resources = webResource.getElementsByTagName("resource");
      for (int i = 0; i < resources.getLength(); i++) {
        Element resource = (Element) resources.item(i);
        if (!"download".equals(resource.getAttribute("type"))) continue;
        String name = resource.getAttribute("name");
        if (!(path.equals(name) || name.endsWith("/") && path.startsWith(name))) continue;
        String location = resource.getAttribute("location") + path.substring(name.length());
        if (location.startsWith("/")) location = location.substring(1);
        if (location.isEmpty() || location.endsWith("/")) continue;
        try (InputStream in = DownloadResource.class.getClassLoader().getResourceAsStream(location)) {
          if (in == null) continue;
          return Response.ok(in.readAllBytes(), contentType(location)).build();
        }
      }
    }
    return notFound();
  }

  private static String contentType(String location) {
    if (location.endsWith(".png")) return "image/png";
    String type = URLConnection.guessContentTypeFromName(location);
    return type != null ? type : "application/octet-stream";
  }

  private static Response notFound() {
    return Response.status(Response.Status.NOT_FOUND).type("text/plain").entity("resource not found").build();
  }
}
