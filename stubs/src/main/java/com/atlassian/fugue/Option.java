// Stand-in for the fugue API type Option (host API, not served by any registry).
package com.atlassian.fugue;

import java.util.NoSuchElementException;
import java.util.Objects;

public abstract class Option<A> implements Maybe<A> {
  private static final Option<Object> NONE = new None();

  private Option() {}

  public static <A> Option<A> some(A value) {
    return new Some<>(Objects.requireNonNull(value, "Option.some(null)"));
  }

  @SuppressWarnings("unchecked")
  public static <A> Option<A> none() {
    return (Option<A>) NONE;
  }

  @Override
  public boolean isEmpty() {
    return !isDefined();
  }

  @Override
  public A getOrNull() {
    return isDefined() ? get() : null;
  }

  @Override
  public A getOrElse(A other) {
    return isDefined() ? get() : other;
  }

  private static final class Some<A> extends Option<A> {
    private final A myValue;

    Some(A value) {
      myValue = value;
    }

    public boolean isDefined() {
      return true;
    }

    public A get() {
      return myValue;
    }

    @Override
    public boolean equals(Object o) {
      return o instanceof Some && myValue.equals(((Some<?>) o).myValue);
    }

    @Override
    public int hashCode() {
      return myValue.hashCode();
    }

    @Override
    public String toString() {
      return "some(" + myValue + ")";
    }
  }

  private static final class None extends Option<Object> {
    public boolean isDefined() {
      return false;
    }

    public Object get() {
      throw new NoSuchElementException("none");
    }

    @Override
    public String toString() {
      return "none()";
    }
  }
}
