// Stand-in for the ActiveObjects plug-in API type ActiveObjectsUpgradeTask (host API, not served by any registry).
package com.atlassian.activeobjects.external;

public interface ActiveObjectsUpgradeTask {
  ModelVersion getModelVersion();

  /** currentVersion is null when no model version is recorded yet. */
  void upgrade(ModelVersion currentVersion, ActiveObjects ao);
}
