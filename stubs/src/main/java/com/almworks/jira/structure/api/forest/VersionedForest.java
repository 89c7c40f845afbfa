// Stand-in for the Structure API type VersionedForest (host API, not served by any registry).
package com.almworks.jira.structure.api.forest;

import com.almworks.jira.structure.api.forest.raw.Forest;

public class VersionedForest {
  private final Forest myForest;
  private final DataVersion myVersion;

  public VersionedForest(Forest forest, DataVersion version) {
    myForest = forest;
    myVersion = version;
  }

  public Forest getForest() {
    return myForest;
  }

  public DataVersion getVersion() {
    return myVersion;
  }
}
