// Stand-in for the Structure API type GeneratorUnavailableException (host API, not served by any registry).
package com.almworks.jira.structure.api.generator;

public class GeneratorUnavailableException extends Exception {
  public GeneratorUnavailableException(String message) {
    super(message);
  }
}
