// Stand-in for the Structure API type Structure (host API, not served by any registry).
package com.almworks.jira.structure.api.structure;

import com.almworks.jira.structure.api.permissions.PermissionLevel;

public interface Structure {
  long getId();

  String getName();

  PermissionLevel getEffectivePermission();
}
