/*
 * Holds either a result value or a set of error messages with an error type. Validity is decided
 * only by whether the errors array is null. A success has null errors, so it is valid. A failure
 * keeps the array it was given, so fail() with no messages still gives an empty, non-null array
 * and is invalid.
 */
package com.almworks.testy.ao;

import org.apache.commons.lang.StringUtils;

public abstract class Result<T> {
  public abstract T getResult();

  public abstract String[] getErrors();

  public abstract ErrorType getErrorType();

  public boolean isValid() {
    return getErrors() == null;
  }

  public String getError() {
    // Joins the messages with ", "; on a success the array is null, and StringUtils.join returns
    // null for it.
    return StringUtils.join(getErrors(), ", ");
  }

  public static <T> Result<T> fail(String... errors) {
    return fail(ErrorType.DEFAULT, errors);
  }

  public static <T> Result<T> fail(final ErrorType errorType, final String... errors) {
    return new Result<T>() {
      @Override
      public T getResult() {
        return null;
      }

      @Override
      public String[] getErrors() {
        return errors;
      }

      @Override
      public ErrorType getErrorType() {
        return errorType;
      }
    };
  }

  public static <T> Result<T> success(final T t) {
    return new Result<T>() {
      @Override
      public T getResult() {
        return t;
      }

      @Override
      public String[] getErrors() {
        return null;
      }

      @Override
      public ErrorType getErrorType() {
        return null;
      }
    };
  }

  public enum ErrorType {
    DEFAULT, NOT_FOUND
  }
}
