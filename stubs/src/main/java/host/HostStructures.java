// Part of the stand-in Jira host: structures, their forests and rows from the host data, with permissions.
package host;

import com.almworks.integers.LongCollector;
import com.almworks.integers.LongIterator;
import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.error.StructureErrorCategory;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.forest.DataVersion;
import com.almworks.jira.structure.api.forest.ForestService;
import com.almworks.jira.structure.api.forest.ForestSource;
import com.almworks.jira.structure.api.forest.ForestSpec;
import com.almworks.jira.structure.api.forest.VersionedForest;
import com.almworks.jira.structure.api.forest.raw.Forest;
import com.almworks.jira.structure.api.permissions.PermissionLevel;
import com.almworks.jira.structure.api.row.RowManager;
import com.almworks.jira.structure.api.row.RowMapper;
import com.almworks.jira.structure.api.row.StructureRow;
import com.almworks.jira.structure.api.structure.Structure;
import com.almworks.jira.structure.api.structure.StructureManager;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.user.ApplicationUser;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * Permission on a structure for the current user: ADMIN under StructureAuth.sudo and for Jira
 * admins, EDIT for editors, VIEW for viewers, NONE otherwise. Forests never change: version 1.
 */
public class HostStructures implements StructureManager, StructurePluginHelper, ForestService, RowManager {
  private final HostData myData;
  private final GlobalPermissionManager myPermissions;

  public HostStructures(HostData data, GlobalPermissionManager permissions) {
    myData = data;
    myPermissions = permissions;
  }

  public PermissionLevel getStructurePermission(Long structureId) {
    HostData.StructureData s = structureId == null ? null : myData.getStructure(structureId);
    if (s == null) return PermissionLevel.NONE;
    if (StructureAuth.isSecurityOverridden()) return PermissionLevel.ADMIN;
    ApplicationUser user = HostAuthContext.getCurrentUser();
    if (user != null && myPermissions.hasPermission(GlobalPermissionKey.ADMINISTER, user)) return PermissionLevel.ADMIN;
    if (user != null && (s.editors.contains("*") || s.editors.contains(user.getKey()))) return PermissionLevel.EDIT;
    if (s.viewers.contains("*") || user != null && s.viewers.contains(user.getKey())) return PermissionLevel.VIEW;
    return PermissionLevel.NONE;
  }

  public Structure getStructure(Long structureId, PermissionLevel required) throws StructureException {
    PermissionLevel level = getStructurePermission(structureId);
    if (level == PermissionLevel.NONE || required != null && !level.includes(required))
      throw new StructureException(StructureErrorCategory.NOT_FOUND, "structure " + structureId + " is not found");
    return new HostStructure(myData.getStructure(structureId), level);
  }

  public List<Structure> getAllStructures(PermissionLevel required) {
    List<Structure> r = new ArrayList<>();
    for (HostData.StructureData s : myData.getStructures()) {
      PermissionLevel level = getStructurePermission(s.id);
      if (level != PermissionLevel.NONE && (required == null || level.includes(required))) r.add(new HostStructure(s, level));
    }
    return r;
  }

  /**
   * Always true in this stub, whereas Structure itself checks whether the current user is allowed
   * to use the plug-in.
   */
  public boolean isStructureAvailableToCurrentUser() {
    return true;
  }

  public ForestSource getForestSource(ForestSpec spec) throws StructureException {
    getStructure(spec.getStructureId(), PermissionLevel.VIEW);
    HostData.StructureData s = myData.getStructure(spec.getStructureId());
    VersionedForest latest = new VersionedForest(s.getForest(), new DataVersion(s.getSignature(), 1));
    return () -> latest;
  }

  public StructureRow getRow(long rowId) {
    StructureRow row = myData.getRow(rowId);
    if (row == null) throw new IllegalArgumentException("row " + rowId + " is not found");
    return row;
  }

  public void scanRows(LongIterator rows, boolean ignoreMissing, LongCollector missingCollector, Predicate<StructureRow> iteratee) {
    while (rows.hasNext()) {
      long rowId = rows.nextValue();
      StructureRow row = myData.getRow(rowId);
      if (row == null) {
        if (!ignoreMissing) throw new IllegalArgumentException("row " + rowId + " is not found");
        if (missingCollector != null) missingCollector.add(rowId);
      } else if (!iteratee.test(row)) {
        return;
      }
    }
  }

  /** Rows of the forest map to themselves; there are no other row versions to map, so any other row maps to 0. */
  public RowMapper createMapper(Forest forest) {
    return rowId -> forest.indexOf(rowId) >= 0 ? rowId : 0;
  }

  private static class HostStructure implements Structure {
    private final HostData.StructureData myData;
    private final PermissionLevel myPermission;

    HostStructure(HostData.StructureData data, PermissionLevel permission) {
      myData = data;
      myPermission = permission;
    }

    public long getId() { return myData.id; }
    public String getName() { return myData.name; }
    public PermissionLevel getEffectivePermission() { return myPermission; }
    public String toString() { return "structure " + myData.id; }
  }
}
