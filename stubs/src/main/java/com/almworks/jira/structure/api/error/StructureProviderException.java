// Stand-in for the Structure API type StructureProviderException (host API, not served by any registry).
package com.almworks.jira.structure.api.error;

public class StructureProviderException extends Exception {
  public StructureProviderException(String message) {
    super(message);
  }
}
