// Stand-in for the Structure API type StructureException (host API, not served by any registry).
package com.almworks.jira.structure.api.error;

public class StructureException extends Exception {
  private final StructureError myError;

  public StructureException(StructureErrorCategory category, String message) {
    super(message);
    myError = new StructureError(category);
  }

  public StructureError getError() {
    return myError;
  }
}
