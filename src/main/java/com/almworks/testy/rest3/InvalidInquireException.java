/*
 * Checked exception carrying a user-facing message for requests that cannot be resolved.
 */
package com.almworks.testy.rest3;

public class InvalidInquireException extends Exception {
  public InvalidInquireException(String message) {
    super(message);
  }

  public InvalidInquireException(String message, Throwable cause) {
    super(message, cause);
  }
}
