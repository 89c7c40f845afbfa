// Part of the stand-in Jira host: application properties, web-resource URLs, the plug-in accessor and Structure's component access.
package host;

import com.almworks.jira.structure.api.StructureComponents;
import com.almworks.jira.structure.api.attribute.StructureAttributeService;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.webresource.UrlMode;
import com.atlassian.plugin.webresource.WebResourceUrlProvider;

import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Application properties live in memory only. */
public class HostPlatform implements ApplicationProperties, WebResourceUrlProvider, PluginAccessor, StructureComponents {
  private final JiraHost myHost;
  private final Map<String, String> myProperties = new ConcurrentHashMap<>();

  public HostPlatform(JiraHost host) {
    myHost = host;
  }

  public String getString(String key) {
    return myProperties.get(key);
  }

  public void setString(String key, String value) {
    if (value == null) myProperties.remove(key);
    else myProperties.put(key, value);
  }

  /** ABSOLUTE gives the full URL, the other modes the path from the server root. */
  public String getStaticPluginResourceUrl(String moduleCompleteKey, String resourceName, UrlMode urlMode) {
    String base = myHost.getBaseUrl();
    if (urlMode != UrlMode.ABSOLUTE) base = URI.create(base).getPath();
    return base + "/download/resources/" + moduleCompleteKey + "/" + resourceName;
  }

  public List<Object> getPluginComponents(String pluginKey) {
    return myHost.getPluginKey().equals(pluginKey) ? myHost.getPluginComponents() : Collections.emptyList();
  }

  public StructureAttributeService getAttributeService() {
    return myHost.getComponent(HostAttributeService.class);
  }
}
