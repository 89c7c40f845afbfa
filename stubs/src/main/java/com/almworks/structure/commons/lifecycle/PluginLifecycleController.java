// Stand-in for the structure-commons API type PluginLifecycleController (host API, not served by any registry).
package com.almworks.structure.commons.lifecycle;

import com.atlassian.plugin.PluginAccessor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Starts the plug-in's lifecycle-aware components in order and stops them in reverse order. */
public class PluginLifecycleController {
  private static final Logger logger = LoggerFactory.getLogger(PluginLifecycleController.class);

  private final PluginAccessor myPluginAccessor;
  private final String myPluginKey;

  public PluginLifecycleController(PluginAccessor pluginAccessor, String pluginKey) {
    myPluginAccessor = pluginAccessor;
    myPluginKey = pluginKey;
  }

  public void start() {
    for (LifecycleAwareComponent component : getComponents()) {
      try {
        component.start();
      } catch (Exception e) {
        logger.error("cannot start " + component + " of " + myPluginKey, e);
      }
    }
  }

  public void stop() {
    List<LifecycleAwareComponent> components = getComponents();
    Collections.reverse(components);
    for (LifecycleAwareComponent component : components) {
      try {
        component.stop();
      } catch (Exception e) {
        logger.error("cannot stop " + component + " of " + myPluginKey, e);
      }
    }
  }

  private List<LifecycleAwareComponent> getComponents() {
    List<LifecycleAwareComponent> r = new ArrayList<>();
    List<Object> all = myPluginAccessor.getPluginComponents(myPluginKey);
    if (all != null) {
      for (Object o : all) {
        if (o instanceof LifecycleAwareComponent) r.add((LifecycleAwareComponent) o);
      }
    }
    return r;
  }
}
