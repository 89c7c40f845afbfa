// Stand-in for the Jira API type GlobalPermissionKey (host API, not served by any registry).
package com.atlassian.jira.permission;

public final class GlobalPermissionKey {
  public static final GlobalPermissionKey ADMINISTER = new GlobalPermissionKey("ADMINISTER");

  private final String myKey;

  private GlobalPermissionKey(String key) {
    myKey = key;
  }

  @Override
  public String toString() {
    return myKey;
  }
}
