// Stand-in for the Structure API type AttributeValue (host API, not served by any registry).
package com.almworks.jira.structure.api.attribute;

import java.util.Objects;

public final class AttributeValue<T> {
  private static final AttributeValue<?> UNDEFINED = new AttributeValue<>(null);

  private final T myValue;

  private AttributeValue(T value) {
    myValue = value;
  }

  /** A null value gives the undefined value. */
  public static <T> AttributeValue<T> of(T value) {
    return value == null ? undefined() : new AttributeValue<>(value);
  }

  @SuppressWarnings("unchecked")
  public static <T> AttributeValue<T> undefined() {
    return (AttributeValue<T>) UNDEFINED;
  }

  public boolean isDefined() {
    return myValue != null;
  }

  /** Null when undefined. */
  public T getValue() {
    return myValue;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof AttributeValue && Objects.equals(myValue, ((AttributeValue<?>) o).myValue);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(myValue);
  }

  @Override
  public String toString() {
    return isDefined() ? "AV(" + myValue + ")" : "AV.undefined";
  }
}
