// Part of the stand-in Jira host: /secure/{alias}.jspa and /secure/admin/{alias}.jspa, the descriptor's webwork1 actions.
package host.rest;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import host.JiraHost;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.stream.Collectors;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Response;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import webwork.action.Action;

/**
 * The action found by alias is created by injection and run; the answer is the classpath view named
 * for its result, as text/html. A method outside the action's @SupportedMethods gets 405; a result
 * with no view (a refused admin check gives "securitybreach") gets 401 and a log-in challenge for an
 * anonymous user, else 403 and a permission violation page.
 */
@Path("secure")
public class WebworkActionResource {
  private static final String PATH = "{admin: (admin/)?}{alias}.jspa";
  private final JiraHost myHost;
  private final JiraAuthenticationContext myAuthenticationContext;

  public WebworkActionResource(JiraHost host, JiraAuthenticationContext authenticationContext) {
    myHost = host;
    myAuthenticationContext = authenticationContext;
  }

  @GET @Path(PATH)
  public Response get(@PathParam("alias") String alias) throws Exception {
    return run(alias, RequestMethod.GET);
  }

  @POST @Path(PATH)
  public Response post(@PathParam("alias") String alias) throws Exception {
    return run(alias, RequestMethod.POST);
  }

  @PUT @Path(PATH)
  public Response put(@PathParam("alias") String alias) throws Exception {
    return run(alias, RequestMethod.PUT);
  }

  @DELETE @Path(PATH)
  public Response delete(@PathParam("alias") String alias) throws Exception {
    return run(alias, RequestMethod.DELETE);
  }

  private Response run(String alias, RequestMethod method) throws Exception {
    Element action = findAction(alias);
    if (action == null) return page(Response.Status.NOT_FOUND, "Not found", "There is no action " + alias + ".");
    Class<?> actionClass = Class.forName(action.getAttribute("name"), true, WebworkActionResource.class.getClassLoader());
    SupportedMethods supported = actionClass.getAnnotation(SupportedMethods.class);
    if (supported != null && !Arrays.asList(supported.value()).contains(method)) {
      String allow = Arrays.stream(supported.value()).map(Enum::name).collect(Collectors.joining(", "));
      return Response.status(405).header("Allow", allow).type("text/html;charset=UTF-8")
        .entity(html("Method not allowed", "The action " + alias + " does not support " + method + ".")).build();
    }

    // The action is created by injection and run with execute() alone: no request parameters are
    // set on it first, whereas webwork1 in Jira fills the action's properties from the request
    // before it executes.
    String result = ((Action) myHost.create(actionClass)).execute();
    String view = view(action, result);
    if (view == null && myAuthenticationContext.getUser() == null) {
      // anonymous: ask for a user name, as Jira sends an anonymous user to its log-in page
      return Response.fromResponse(page(Response.Status.UNAUTHORIZED, "Log in", "Log in as a Jira administrator."))
        .header("WWW-Authenticate", "Basic realm=\"jira\"").build();
    }
    if (view == null) {
      return page(Response.Status.FORBIDDEN, "Permission violation",
        "You do not have permission to access this page. Log in as a Jira administrator.");
    }
    String resource = view.startsWith("/") ? view.substring(1) : view;
    try (InputStream in = WebworkActionResource.class.getClassLoader().getResourceAsStream(resource)) {
      if (in == null) return page(Response.Status.INTERNAL_SERVER_ERROR, "Missing view", "The view " + view + " is not on the classpath.");
      // The view resource's bytes are returned as they stand, with no template rendering against
      // the action, unlike Jira, which renders the view named for the result.
      return Response.ok(new String(in.readAllBytes(), StandardCharsets.UTF_8), "text/html;charset=UTF-8").build();
    }
  }

  private Element findAction(String alias) {
    for (Element webwork : myHost.getModuleElements("webwork1")) {
      NodeList actions = webwork.getElementsByTagName("action");
      for (int i = 0; i < actions.getLength(); i++) {
        Element action = (Element) actions.item(i);
        if (alias.equals(action.getAttribute("alias"))) return action;
      }
    }
    return null;
  }

  private static String view(Element action, String result) {
    NodeList views = action.getElementsByTagName("view");
    for (int i = 0; i < views.getLength(); i++) {
      Element view = (Element) views.item(i);
      if (view.getAttribute("name").equals(result)) return view.getTextContent().trim();
    }
    return null;
  }

  private static Response page(Response.Status status, String title, String text) {
    return Response.status(status).type("text/html;charset=UTF-8").entity(html(title, text)).build();
  }

  private static String html(String title, String text) {
    return "<!DOCTYPE html>\n<html><head><title>" + title + "</title></head>\n<body><h1>" + title + "</h1>\n<p>" + text + "</p></body></html>\n";
  }
}
