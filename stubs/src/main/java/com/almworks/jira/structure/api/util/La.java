// Stand-in for the Structure API type La (host API, not served by any registry).
package com.almworks.jira.structure.api.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

public abstract class La<A, B> implements Function<A, B> {
  public abstract B la(A argument);

  @Override
  public B apply(A argument) {
    return la(argument);
  }

  public List<B> arrayList(Collection<? extends A> from) {
    return arrayList(from, true);
  }

  /** With acceptNulls false, null results are left out. */
  public List<B> arrayList(Collection<? extends A> from, boolean acceptNulls) {
    List<B> r = new ArrayList<>(from == null ? 0 : from.size());
    if (from == null) return r;
    for (A a : from) {
      B b = la(a);
      if (b != null || acceptNulls) r.add(b);
    }
    return r;
  }
}
