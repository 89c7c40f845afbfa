/*
 * Per-run permission flags sent to the client, both taken from the current user's effective
 * permission on the run's structure.
 */
package com.almworks.testy.rest.data;

import com.almworks.jira.structure.api.permissions.PermissionLevel;
import com.almworks.jira.structure.api.structure.Structure;
import com.almworks.testy.data.ReadOnlyTestRun;
import com.almworks.testy.license.LicenseHelper;
import com.webcohesion.enunciate.metadata.Label;

import javax.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@XmlRootElement
@Label("Permissions")
public class RestPermissions {
  /**
   * Current user can update status for the single test item
   */
  public boolean canChangeStatuses;
  /**
   * Current user can edit test run
   */
  public boolean canEditTestRun;

  public static RestPermissions fromModel(
      @Nullable ReadOnlyTestRun run,
      @NotNull Structure structure,
      boolean isLoggedInUser)
  {
    RestPermissions r = new RestPermissions();
    // Both flags stay false unless the plugin is licensed, a run and a structure are given and the
    // user is logged in; then each is true only when the effective level includes EDIT, and a null
    // level counts as no edit.
    if (LicenseHelper.isLicensed() && run != null && structure != null && isLoggedInUser) {
      PermissionLevel level = structure.getEffectivePermission();
      boolean canEdit = level != null && level.includes(PermissionLevel.EDIT);
      r.canChangeStatuses = canEdit;
      r.canEditTestRun = canEdit;
    }
    return r;
  }
}
