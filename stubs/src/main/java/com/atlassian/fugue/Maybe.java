// Stand-in for the fugue API type Maybe (host API, not served by any registry).
package com.atlassian.fugue;

public interface Maybe<A> {
  boolean isDefined();

  boolean isEmpty();

  /** @throws java.util.NoSuchElementException when empty */
  A get();

  A getOrNull();

  A getOrElse(A other);
}
