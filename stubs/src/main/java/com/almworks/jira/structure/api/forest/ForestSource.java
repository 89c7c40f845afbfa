// Stand-in for the Structure API type ForestSource (host API, not served by any registry).
package com.almworks.jira.structure.api.forest;

public interface ForestSource {
  VersionedForest getLatest();
}
