// Stand-in for the Atlassian plug-in API type PluginAccessor (host API, not served by any registry).
package com.atlassian.plugin;

import java.util.List;

public interface PluginAccessor {
  /** The plug-in's component instances in creation order. */
  List<Object> getPluginComponents(String pluginKey);
}
