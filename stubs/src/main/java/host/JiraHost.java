// Part of the stand-in Jira host: the entry point, which reads the plug-in descriptor, wires components, opens the database and serves REST.
package host;

import com.almworks.structure.commons.lifecycle.PluginLifecycleController;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.util.UserManager;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.InetSocketAddress;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;

import net.java.ao.RawEntity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Does with atlassian-plugin.xml what Jira does: creates the host services and the plug-in's
 * components by constructor injection (by type), prepares the AO module's tables, enables the
 * plug-in and serves its REST modules at {base}/rest/{path}/{version}/; the host's own endpoints
 * (package host.rest) are served at {base}/.
 * <p>
 * Settings (given to start(), else system properties): testy.host.port (2990, 0 = a free port),
 * testy.host.bind (localhost), testy.host.db (JDBC URL, default an H2 file target/testy-db),
 * testy.host.data (host data JSON file, default the classpath host-data.json).
 */
public class JiraHost {
  public static final String PORT = "testy.host.port";
  public static final String BIND = "testy.host.bind";
  public static final String DB = "testy.host.db";
  public static final String DATA = "testy.host.data";

  private static final Logger logger = LoggerFactory.getLogger(JiraHost.class);
  /** Host services, each wired by its class and all its interfaces, created when first asked for. */
  private static final List<Class<?>> HOST_SERVICES = Arrays.asList(HostActiveObjects.class, HostAuthContext.class,
    HostI18n.class, HostUsers.class, HostIssues.class, HostStructures.class, HostItemTracker.class, HostCaches.class,
    HostPlatform.class, HostAttributeService.class);

  private final Map<String, String> mySettings;
  private final Element myDescriptor;
  private final String myPluginKey;
  private final HostData myData;
  /** A type asked for -> the class whose single instance answers. */
  private final Map<Class<?>, Class<?>> myWiring = new LinkedHashMap<>();
  /** What the descriptor lets the plug-in's classes receive: its components' types and its imports. */
  private final Set<Class<?>> myPluginVisible = new HashSet<>();
  private final Map<Class<?>, Object> myInstances = new HashMap<>();
  private final Set<Class<?>> myCreating = new HashSet<>();
  private final List<Object> myPluginComponents = new ArrayList<>();
  private final Map<String, List<Object>> myModuleInstances = new HashMap<>();
  private HttpServer myServer;
  private ExecutorService myExecutor;
  private String myBaseUrl;

  public static void main(String[] args) throws InterruptedException {
    JiraHost host = start(Collections.emptyMap());
    Runtime.getRuntime().addShutdownHook(new Thread(host::stop));
    System.out.println("Jira host is running at " + host.getBaseUrl());
    Thread.currentThread().join();
  }

  public static JiraHost start(Map<String, String> settings) {
    JiraHost host = null;
    try {
      host = new JiraHost(settings);
      host.doStart();
      return host;
    } catch (Exception e) {
      if (host != null) host.stop();
      throw new IllegalStateException("cannot start the Jira host: " + e.getMessage(), e);
    }
  }

  private JiraHost(Map<String, String> settings) throws Exception {
    mySettings = new HashMap<>(settings);
    try (InputStream in = JiraHost.class.getClassLoader().getResourceAsStream("atlassian-plugin.xml")) {
      if (in == null) throw new IllegalStateException("atlassian-plugin.xml is not on the classpath");
      myDescriptor = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
    }
    myPluginKey = myDescriptor.getAttribute("key");
    myData = HostData.load(getSetting(DATA));
    myInstances.put(JiraHost.class, this);
    myInstances.put(HostData.class, myData);
    myWiring.put(JiraHost.class, JiraHost.class);
    myWiring.put(HostData.class, HostData.class);
    for (Class<?> service : HOST_SERVICES) wire(service, service);
    for (Element e : getModuleElements("component-import")) {
      Class<?> type = loadClass(e.getAttribute("interface"));
      if (!myWiring.containsKey(type)) throw new IllegalStateException("the host has no service " + type.getName());
      myPluginVisible.add(type);
    }
    for (Element e : getModuleElements("component")) {
      Class<?> cls = loadClass(e.getAttribute("class"));
      List<Class<?>> types = new ArrayList<>();
      for (Element i : children(e, "interface")) types.add(loadClass(i.getTextContent().trim()));
      if (types.isEmpty()) types.add(cls);
      for (Class<?> type : types) {
        if (!type.isAssignableFrom(cls)) throw new IllegalStateException(cls.getName() + " is not a " + type.getName());
        myWiring.put(type, cls);
        myPluginVisible.add(type);
      }
    }
  }

  private void wire(Class<?> type, Class<?> implementation) {
    myWiring.putIfAbsent(type, implementation);
    for (Class<?> i : type.getInterfaces()) wire(i, implementation);
  }

  private void doStart() throws Exception {
    String bind = getSetting(BIND);
    myServer = HttpServer.create(new InetSocketAddress(bind, Integer.parseInt(getSetting(PORT))), 0);
    myBaseUrl = "http://" + bind + ":" + myServer.getAddress().getPort() + "/jira";
    ComponentAccessor.initialise(getComponent(JiraAuthenticationContext.class), getComponent(GlobalPermissionManager.class));

    HostActiveObjects ao = getComponent(HostActiveObjects.class);
    for (Element module : getModuleElements("ao")) {
      List<ActiveObjectsUpgradeTask> tasks = new ArrayList<>();
      for (Element task : children(module, "upgradeTask")) tasks.add((ActiveObjectsUpgradeTask) create(loadClass(text(task))));
      List<Class<? extends RawEntity<?>>> entities = new ArrayList<>();
      for (Element entity : children(module, "entity")) entities.add(entityClass(text(entity)));
      ao.upgradeAndMigrate(myPluginKey, tasks, entities);
    }

    for (Element e : getModuleElements("component")) myPluginComponents.add(instance(loadClass(e.getAttribute("class"))));
    for (Object component : myPluginComponents) {
      if (component instanceof PluginLifecycleController) ((PluginLifecycleController) component).start();
    }

    UserManager users = getComponent(UserManager.class);
    for (Element rest : getModuleElements("rest")) {
      List<Object> resources = new ArrayList<>();
      for (Element p : children(rest, "package")) {
        for (Class<?> c : HostHttp.findResourceClasses(text(p))) resources.add(create(c));
      }
      // Only the declared version is served here, whereas Jira's REST module also answers the same
      // resources with latest in place of the version.
      String path = "/jira/rest/" + rest.getAttribute("path").replaceAll("^/+|/+$", "") + "/" + rest.getAttribute("version");
      myServer.createContext(path, HostHttp.authenticating(HostHttp.jersey(resources, true), users));
    }
    List<Object> hostResources = new ArrayList<>();
    for (Class<?> c : HostHttp.findResourceClasses("host.rest")) hostResources.add(create(c));
    myServer.createContext("/jira", HostHttp.authenticating(HostHttp.jersey(hostResources, false), users));

    myExecutor = Executors.newCachedThreadPool(r -> {
      Thread t = new Thread(r, "jira-host-http");
      t.setDaemon(true);
      return t;
    });
    myServer.setExecutor(myExecutor);
    myServer.start();
    logger.info("plug-in {} is enabled; serving {}", myPluginKey, myBaseUrl);
  }

  /** Disables the plug-in, stops serving and closes the database. */
  public synchronized void stop() {
    List<Object> components = new ArrayList<>(myPluginComponents);
    myPluginComponents.clear();
    Collections.reverse(components);
    for (Object component : components) {
      if (component instanceof PluginLifecycleController) ((PluginLifecycleController) component).stop();
    }
    if (myServer != null) myServer.stop(0);
    myServer = null;
    if (myExecutor != null) myExecutor.shutdownNow();
    HostActiveObjects ao = (HostActiveObjects) myInstances.remove(HostActiveObjects.class);
    if (ao != null) ao.dispose();
  }

  /** E.g. http://localhost:2990/jira */
  public String getBaseUrl() {
    return myBaseUrl;
  }

  public String getSetting(String key) {
    String value = mySettings.get(key);
    if (value == null) value = System.getProperty(key);
    if (value != null) return value;
    switch (key) {
    case PORT: return "2990";
    case BIND: return "localhost";
    case DB: return "jdbc:h2:file:" + Paths.get("target", "testy-db").toAbsolutePath();
    default: return null;
    }
  }

  public String getPluginKey() {
    return myPluginKey;
  }

  /** The plug-in's component instances in descriptor order. */
  public List<Object> getPluginComponents() {
    return Collections.unmodifiableList(myPluginComponents);
  }

  /**
   * The instance wired for the type: a host service, a plug-in component (by the type it is wired
   * by) or else any service or component that is such a type; null if none.
   */
  public synchronized <T> T getComponent(Class<T> type) {
    Class<?> implementation = myWiring.get(type);
    if (implementation == null) {
      for (Object o : myInstances.values()) if (type.isInstance(o)) return type.cast(o);
      for (Class<?> c : myWiring.values()) {
        if (type.isAssignableFrom(c)) {
          implementation = c;
          break;
        }
      }
    }
    return implementation == null ? null : type.cast(instance(implementation));
  }

  private synchronized Object instance(Class<?> cls) {
    Object o = myInstances.get(cls);
    if (o != null) return o;
    if (!myCreating.add(cls)) throw new IllegalStateException("dependency cycle at " + cls.getName());
    try {
      o = create(cls);
      myInstances.put(cls, o);
      return o;
    } finally {
      myCreating.remove(cls);
    }
  }

  /**
   * A new instance made with the public constructor of most parameters, each found by getComponent.
   * Classes outside package host are the plug-in's: they get only what the descriptor declares as a
   * component or imports.
   */
  public <T> T create(Class<T> cls) {
    List<Constructor<?>> constructors = Arrays.asList(cls.getConstructors());
    if (constructors.isEmpty()) throw new IllegalStateException(cls.getName() + " has no public constructor");
    Constructor<?> constructor = Collections.max(constructors, Comparator.comparingInt(Constructor::getParameterCount));
    Class<?>[] types = constructor.getParameterTypes();
    Object[] args = new Object[types.length];
    boolean plugin = !cls.getName().startsWith("host.");
    for (int i = 0; i < types.length; i++) {
      if (plugin && !myPluginVisible.contains(types[i])) {
        throw new IllegalStateException(cls.getName() + " needs " + types[i].getName()
          + ", which atlassian-plugin.xml neither declares as a component nor imports");
      }
      args[i] = getComponent(types[i]);
      if (args[i] == null) throw new IllegalStateException(cls.getName() + " needs " + types[i].getName() + ", which nothing provides");
    }
    try {
      return cls.cast(constructor.newInstance(args));
    } catch (InvocationTargetException e) {
      throw new IllegalStateException("cannot create " + cls.getName() + ": " + e.getCause(), e.getCause());
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException("cannot create " + cls.getName() + ": " + e, e);
    }
  }

  /** Instances (created once, by injection) of the class attribute of each top-level descriptor element so named. */
  public synchronized List<Object> getModuleInstances(String elementName) {
    List<Object> r = myModuleInstances.get(elementName);
    if (r == null) {
      r = new ArrayList<>();
      for (Element e : getModuleElements(elementName)) r.add(create(loadClass(e.getAttribute("class"))));
      r = Collections.unmodifiableList(r);
      myModuleInstances.put(elementName, r);
    }
    return r;
  }

  /** The top-level descriptor elements so named, in descriptor order. */
  public List<Element> getModuleElements(String elementName) {
    return children(myDescriptor, elementName);
  }

  private static List<Element> children(Element parent, String name) {
    List<Element> r = new ArrayList<>();
    for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n instanceof Element && ((Element) n).getTagName().equals(name)) r.add((Element) n);
    }
    return r;
  }

  private static String text(Element e) {
    return e.getTextContent().trim();
  }

  @SuppressWarnings("unchecked")
  private static Class<? extends RawEntity<?>> entityClass(String name) {
    return (Class<? extends RawEntity<?>>) loadClass(name).asSubclass(RawEntity.class);
  }

  private static Class<?> loadClass(String name) {
    try {
      return Class.forName(name, false, JiraHost.class.getClassLoader());
    } catch (ClassNotFoundException e) {
      throw new IllegalStateException("atlassian-plugin.xml names a missing class " + name, e);
    }
  }
}
