// Part of the stand-in Jira host: HTTP serving of Jersey applications, the current user from HTTP Basic, and REST-module rules.
package host;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.sun.jersey.api.container.ContainerFactory;
import com.sun.jersey.api.core.DefaultResourceConfig;
import com.sun.jersey.api.core.ResourceConfig;
import com.sun.jersey.api.json.JSONConfiguration;
import com.sun.jersey.api.model.AbstractMethod;
import com.sun.jersey.spi.container.ContainerRequestFilter;
import com.sun.jersey.spi.container.ContainerResponseFilter;
import com.sun.jersey.spi.container.ResourceFilter;
import com.sun.jersey.spi.container.ResourceFilterFactory;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

final class HostHttp {
  private static final String CHALLENGE = "Basic realm=\"jira\"";

  private HostHttp() {}

  /** A Jersey application of the given resource and provider instances, with JSON POJO mapping. */
  static HttpHandler jersey(Collection<Object> singletons, boolean restModule) {
    DefaultResourceConfig config = new DefaultResourceConfig();
    config.getSingletons().addAll(singletons);
    config.getFeatures().put(JSONConfiguration.FEATURE_POJO_MAPPING, true);
    config.getFeatures().put(ResourceConfig.FEATURE_DISABLE_WADL, true);
    if (restModule) config.getResourceFilterFactories().add(new AnonymousFilterFactory());
    return ContainerFactory.createContainer(HttpHandler.class, config);
  }

  /**
   * Sets the current user for the request from its HTTP Basic header (the password is not checked);
   * no header means anonymous, an unknown user gets 401.
   */
  static HttpHandler authenticating(HttpHandler next, UserManager users) {
    return exchange -> {
      String header = exchange.getRequestHeaders().getFirst("Authorization");
      ApplicationUser user = null;
      if (header != null) {
        user = basicUser(header, users);
        if (user == null) {
          exchange.getResponseHeaders().add("WWW-Authenticate", CHALLENGE);
          reply(exchange, 401, "unknown user\n");
          return;
        }
      }
      HostAuthContext.setCurrentUser(user);
      try {
        next.handle(exchange);
      } finally {
        HostAuthContext.setCurrentUser(null);
      }
    };
  }

  private static ApplicationUser basicUser(String header, UserManager users) {
    if (!header.regionMatches(true, 0, "Basic ", 0, 6)) return null;
    try {
      String decoded = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
      int colon = decoded.indexOf(':');
      return users.getUserByName(colon < 0 ? decoded : decoded.substring(0, colon));
    } catch (IllegalArgumentException e) {
      return null;
    }
  }

  /** As in a REST module: a resource method without @AnonymousAllowed answers 401 to an anonymous request. */
  private static class AnonymousFilterFactory implements ResourceFilterFactory {
    public List<ResourceFilter> create(AbstractMethod method) {
      if (method.isAnnotationPresent(AnonymousAllowed.class) || method.getResource().isAnnotationPresent(AnonymousAllowed.class))
        return Collections.emptyList();
      ContainerRequestFilter check = request -> {
        if (HostAuthContext.getCurrentUser() == null) {
          throw new WebApplicationException(Response.status(Response.Status.UNAUTHORIZED).header("WWW-Authenticate", CHALLENGE)
            .type(MediaType.TEXT_PLAIN_TYPE).entity("authentication required").build());
        }
        return request;
      };
      return Collections.singletonList(new ResourceFilter() {
        public ContainerRequestFilter getRequestFilter() { return check; }
        public ContainerResponseFilter getResponseFilter() { return null; }
      });
    }
  }

  /**
   * The concrete @Path and @Provider classes of a package and its subpackages, read from class directories. (Jersey's own
   * package scanning cannot read Java 17 class files.)
   */
  static List<Class<?>> findResourceClasses(String packageName) throws IOException {
    ClassLoader loader = HostHttp.class.getClassLoader();
    String dir = packageName.replace('.', '/');
    List<String> names = new ArrayList<>();
    for (URL url : Collections.list(loader.getResources(dir))) {
      if (url.getProtocol().equals("file")) {
        Path root;
        try {
          root = Paths.get(url.toURI());
        } catch (URISyntaxException e) {
          throw new IOException(e);
        }
        try (Stream<Path> files = Files.walk(root)) {
          files.filter(Files::isRegularFile).forEach(f -> names.add(dir + "/" + root.relativize(f).toString().replace('\\', '/')));
        }
      }
    }
    Collections.sort(names);
    List<Class<?>> r = new ArrayList<>();
    for (String name : names) {
      if (!name.endsWith(".class") || name.contains("$")) continue;
      Class<?> c;
      try {
        c = Class.forName(name.substring(0, name.length() - 6).replace('/', '.'), false, loader);
      } catch (ClassNotFoundException e) {
        throw new IOException(e);
      }
      boolean concrete = !c.isInterface() && !Modifier.isAbstract(c.getModifiers());
      if (concrete && (c.isAnnotationPresent(javax.ws.rs.Path.class) || c.isAnnotationPresent(Provider.class))) r.add(c);
    }
    return r;
  }

  static void reply(HttpExchange exchange, int status, String text) throws IOException {
    byte[] body = text.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().add("Content-Type", "text/plain;charset=UTF-8");
    exchange.sendResponseHeaders(status, body.length);
    exchange.getResponseBody().write(body);
    exchange.close();
  }
}
