// Stand-in for the structure-commons API type CommonUtil (host API, not served by any registry).
package com.almworks.structure.commons.util;

public final class CommonUtil {
  private CommonUtil() {}

  /** System property "jira.version" (default 8.20.0) as major*10000 + minor*100 + patch, e.g. 7.13.2 gives 71302. */
  public static int getJiraVersionSignature() {
    String[] parts = System.getProperty("jira.version", "8.20.0").trim().split("\\.");
    int signature = 0;
    for (int i = 0; i < 3; i++) {
      signature = signature * 100 + (i < parts.length ? leadingNumber(parts[i]) : 0);
    }
    return signature;
  }

  // "0-SNAPSHOT" gives 0, "5m1" gives 5
  private static int leadingNumber(String s) {
    int end = 0;
    while (end < s.length() && end < 9 && Character.isDigit(s.charAt(end))) end++;
    return end == 0 ? 0 : Integer.parseInt(s.substring(0, end));
  }
}
