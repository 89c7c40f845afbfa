// Stand-in for the Structure API type StructureManager (host API, not served by any registry).
package com.almworks.jira.structure.api.structure;

import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.permissions.PermissionLevel;

import java.util.List;

public interface StructureManager {
  /** NONE for an unknown structure. */
  PermissionLevel getStructurePermission(Long structureId);

  Structure getStructure(Long structureId, PermissionLevel required) throws StructureException;

  List<Structure> getAllStructures(PermissionLevel required);
}
