// Stand-in for the Structure API type StructurePluginHelper (host API, not served by any registry).
package com.almworks.jira.structure.api;

public interface StructurePluginHelper {
  boolean isStructureAvailableToCurrentUser();
}
