// Stand-in for the Structure API type SimpleCallable (host API, not served by any registry).
package com.almworks.jira.structure.api.util;

@FunctionalInterface
public interface SimpleCallable<T> {
  T call() throws Exception;
}
