// Stand-in for the Jira API type Pair (host API, not served by any registry).
package com.atlassian.jira.util.lang;

import java.util.Objects;

public final class Pair<F, S> {
  private final F myFirst;
  private final S mySecond;

  private Pair(F first, S second) {
    myFirst = first;
    mySecond = second;
  }

  public static <F, S> Pair<F, S> of(F first, S second) {
    return new Pair<>(first, second);
  }

  public F first() {
    return myFirst;
  }

  public S second() {
    return mySecond;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Pair && Objects.equals(myFirst, ((Pair<?, ?>) o).myFirst) && Objects.equals(mySecond, ((Pair<?, ?>) o).mySecond);
  }

  @Override
  public int hashCode() {
    return Objects.hash(myFirst, mySecond);
  }

  @Override
  public String toString() {
    return "(" + myFirst + ", " + mySecond + ")";
  }
}
