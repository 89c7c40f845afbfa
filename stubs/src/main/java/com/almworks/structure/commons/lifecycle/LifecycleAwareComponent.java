// Stand-in for the structure-commons API type LifecycleAwareComponent (host API, not served by any registry).
package com.almworks.structure.commons.lifecycle;

public abstract class LifecycleAwareComponent {
  protected abstract void startComponent() throws Exception;

  protected abstract void stopComponent() throws Exception;

  public final void start() throws Exception {
    startComponent();
  }

  public final void stop() throws Exception {
    stopComponent();
  }
}
