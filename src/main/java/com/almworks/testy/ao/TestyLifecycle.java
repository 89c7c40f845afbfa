/*
 * Binds the plugin lifecycle controller to the plugin key, passing it and the plugin accessor to
 * the base class.
 */
package com.almworks.testy.ao;

import com.almworks.structure.commons.lifecycle.PluginLifecycleController;
import com.atlassian.plugin.PluginAccessor;

public class TestyLifecycle extends PluginLifecycleController {
  public static final String PLUGIN_KEY = "com.almworks.testy";

  public TestyLifecycle(PluginAccessor pluginAccessor) {
    super(pluginAccessor, PLUGIN_KEY);
  }
}
