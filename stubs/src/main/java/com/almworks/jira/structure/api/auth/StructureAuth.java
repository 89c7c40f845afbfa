// Stand-in for the Structure API type StructureAuth (host API, not served by any registry).
package com.almworks.jira.structure.api.auth;

import com.almworks.jira.structure.api.util.SimpleCallable;

public final class StructureAuth {
  private static final ThreadLocal<Boolean> SECURITY_OVERRIDDEN = ThreadLocal.withInitial(() -> Boolean.FALSE);

  private StructureAuth() {}

  /** Runs the callable with permission checks overridden on this thread; checked exceptions are wrapped. */
  public static <T> T sudo(SimpleCallable<T> callable) {
    Boolean previous = SECURITY_OVERRIDDEN.get();
    SECURITY_OVERRIDDEN.set(Boolean.TRUE);
    try {
      return callable.call();
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      throw new RuntimeException(e);
    } finally {
      SECURITY_OVERRIDDEN.set(previous);
    }
  }

  public static boolean isSecurityOverridden() {
    return SECURITY_OVERRIDDEN.get();
  }
}
