package com.almworks.testy.item;

import com.almworks.jira.structure.api.item.ItemIdentity;

/**
 * Item identities of the plug-in's own item types, recorded as changed when they change.
 */
public class TestyIdentities {
  public static final String TEST_RUN = "com.almworks.testy:test-run";
  public static final String STATUSES = "com.almworks.testy:statuses";

  /**
   * A single identity stands for the whole status set. There is no per-status identity.
   */
  private static final ItemIdentity ALL_STATUSES = ItemIdentity.stringId(STATUSES, "all");

  /**
   * The int run id is widened to the long that ItemIdentity.longId takes.
   */
  public static ItemIdentity testRun(int testRunId) {
    return ItemIdentity.longId(TEST_RUN, testRunId);
  }

  public static ItemIdentity testyStatuses() {
    return ALL_STATUSES;
  }
}
