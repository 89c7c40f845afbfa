/*
 * JSON view of a test run: the run's own fields, the name of its structure and the current user's
 * permissions on it. fromModel copies the run's fields first, then looks up the structure, which
 * feeds both the name and the permission flags.
 */
package com.almworks.testy.rest.data;

import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.permissions.PermissionLevel;
import com.almworks.jira.structure.api.structure.Structure;
import com.almworks.jira.structure.api.structure.StructureManager;
import com.almworks.testy.data.ReadOnlyTestRun;
import com.webcohesion.enunciate.metadata.Label;

import java.util.Date;

import javax.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@XmlRootElement
@Label("TestRun_v2")
public class RestTestRun {
  public int id;
  public String name;
  public long structureId;
  public String structureName;
  public Date modifiedDate;
  public RestPermissions permissions;

  public static RestTestRun fromModel(@Nullable ReadOnlyTestRun run, @NotNull StructureManager structureManager, boolean isLoggedInUser) {
    RestTestRun r = new RestTestRun();
    // A null run yields an object with default field values and null permissions.
    if (run == null) return r;

    r.id = run.getId();
    r.name = run.getName();
    r.structureId = run.getStructureId();
    r.modifiedDate = run.getModifiedDate();

    Structure structure = null;
    try {
      // Looked up with VIEW permission; a StructureException leaves structure null, so
      // structureName stays null and both permission flags stay false.
      structure = structureManager.getStructure(r.structureId, PermissionLevel.VIEW);
    } catch (StructureException e) {
      // structure stays null when it is missing or not viewable
    }

    if (structure != null) {
      r.structureName = structure.getName();
    }
    // The run passed here is never null, so the flags hinge on licensing, the structure lookup and
    // login.
    r.permissions = RestPermissions.fromModel(run, structure, isLoggedInUser);
    return r;
  }
}
