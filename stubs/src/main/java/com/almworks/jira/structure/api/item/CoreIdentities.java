// Stand-in for the Structure API type CoreIdentities (host API, not served by any registry).
package com.almworks.jira.structure.api.item;

public final class CoreIdentities {
  public static final String ISSUE = "issue";
  public static final String GENERATOR = "generator";
  public static final String LOOP_MARKER = "loop";

  private CoreIdentities() {}

  public static ItemIdentity issue(long issueId) {
    return ItemIdentity.longId(ISSUE, issueId);
  }

  public static boolean isIssue(ItemIdentity id) {
    return id != null && id.isLongId() && ISSUE.equals(id.getItemType());
  }

  public static boolean isGenerator(ItemIdentity id) {
    return id != null && GENERATOR.equals(id.getItemType());
  }

  public static boolean isLoopMarker(ItemIdentity id) {
    return id != null && LOOP_MARKER.equals(id.getItemType());
  }
}
