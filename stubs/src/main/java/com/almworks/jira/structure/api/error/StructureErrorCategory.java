// Stand-in for the Structure API type StructureErrorCategory (host API, not served by any registry).
package com.almworks.jira.structure.api.error;

public enum StructureErrorCategory {
  NOT_FOUND, PERMISSION_DENIED, INVALID_PARAMETER, INTERNAL
}
