// Stand-in for the Structure API type PermissionLevel (host API, not served by any registry).
package com.almworks.jira.structure.api.permissions;

/** In ascending order of access. */
public enum PermissionLevel {
  NONE, VIEW, EDIT, AUTOMATE, ADMIN;

  public boolean includes(PermissionLevel other) {
    return ordinal() >= other.ordinal();
  }
}
