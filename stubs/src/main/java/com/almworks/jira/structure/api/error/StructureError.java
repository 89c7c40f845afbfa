// Stand-in for the Structure API type StructureError (host API, not served by any registry).
package com.almworks.jira.structure.api.error;

public class StructureError {
  private final StructureErrorCategory myCategory;

  public StructureError(StructureErrorCategory category) {
    myCategory = category;
  }

  public StructureErrorCategory getCategory() {
    return myCategory;
  }

  @Override
  public String toString() {
    return String.valueOf(myCategory);
  }
}
