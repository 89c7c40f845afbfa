package com.almworks.testy.web;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Sort {
  private static Direction DEFAULT_DIRECTION = Direction.ASC;
  private final String myProperty;
  private final Direction myDirection;

  private Sort(@NotNull String property, @NotNull Direction direction) {
    myProperty = property;
    myDirection = direction;
  }

  @NotNull
  public String getProperty() {
    return myProperty;
  }

  @NotNull
  public Direction getDirection() {
    return myDirection;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    Sort sort = (Sort) o;
    return myProperty.equals(sort.myProperty) && myDirection == sort.myDirection;
  }

  @Override
  public int hashCode() {
    int result = myProperty.hashCode();
    result = 31 * result + myDirection.hashCode();
    return result;
  }

  /**
   * Parses a string to build sort condition
   * Negative prefix for direction = DESC means descending order, otherwise ascending
   * <pre>
   *   null or ""             -> null
   *   "name"                 -> name in ascending order
   *   "-name"                -> name in descending order
   *   "-"                    -> throws IllegalArgumentException
   *   "some odd  name "      -> name in ascending order
   *   "- some awerd   name " -> name in descending order
   * </pre>
   * @param param - field name, optionally prefixed with '-'
   * @return - null if empty or whitespaces, a Sort otherwise
   */
  @Nullable
  public static Sort fromString(String param) {
    // isEmpty covers null, since isWhitespace returns false for null.
    if (StringUtils.isEmpty(param) || StringUtils.isWhitespace(param)) {
      return null;
    }
    String trimmed = param.trim();
    // After the whitespace check the trimmed string has at least one character, so charAt(0)
    // cannot go out of range.
    if (trimmed.charAt(0) == '-') {
      // Trimming again after the dash accepts a space between prefix and name, so "- foo " gives
      // "foo" descending.
      String fieldName = trimmed.substring(1).trim();
      // A lone "-" or a dash followed only by spaces leaves no field name and is rejected rather
      // than sorting by an empty property.
      if (StringUtils.isEmpty(fieldName)) {
        throw new IllegalArgumentException("Invalid sorting parameter. Has to be field name optionally prefixed with '-' to indicate descending order");
      }
      return new Sort(fieldName, Direction.DESC);
    } else {
      // Only outer whitespace is removed; inner spaces stay, so " a  b " gives "a  b" ascending.
      return new Sort(trimmed, DEFAULT_DIRECTION);
    }
  }

  public enum Direction {
    ASC,
    DESC
  }
}
