/*
 * Unit tests for TestStatusUtil's aggregation and text helpers, using three fixed TestStatus
 * values beside TestStatus.NONE. The fourth constructor argument is the priority, and FAILED's -2
 * matches what the REST tests read from the host.
 */
package com.almworks.testy.structure;

import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentitySet;
import com.almworks.testy.data.TestStatus;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class TestStatusUtilTest {
  static final TestStatus PASSED = new TestStatus(2, "PASSED", "green", 1, true, false, 1);
  static final TestStatus BLOCKED = new TestStatus(3, "BLOCKED", "yellow", -1, true, true, 3);
  static final TestStatus FAILED = new TestStatus(4, "FAILED", "red", -2, true, true, 2);

  @Test
  public void aggregateTakesLowestPriorityAndNoneForEmpty() {
    // Of the priorities 1, -1 and -2, FAILED has the lowest and wins.
    assertEquals(FAILED, TestStatusUtil.getAggregateStatus(new HashSet<>(Arrays.asList(PASSED, FAILED, BLOCKED))));
    // A set that holds NONE gives NONE even next to PASSED, and an empty set also gives NONE.
    assertEquals(TestStatus.NONE, TestStatusUtil.getAggregateStatus(new HashSet<>(Arrays.asList(PASSED, TestStatus.NONE))));
    assertEquals(TestStatus.NONE, TestStatusUtil.getAggregateStatus(Collections.emptySet()));
  }

  @Test
  public void textsInPriorityOrder() {
    // A null status gives empty text.
    assertEquals("", TestStatusUtil.getStatusText(null));
    assertEquals("BLOCKED", TestStatusUtil.getStatusText(BLOCKED));
    Map<TestStatus, ItemIdentitySet> map = new LinkedHashMap<>();
    map.put(PASSED, new ItemIdentitySet(Arrays.asList(CoreIdentities.issue(1), CoreIdentities.issue(2))));
    map.put(FAILED, new ItemIdentitySet(Collections.singleton(CoreIdentities.issue(3))));
    // PASSED is inserted first, yet FAILED is listed first, so the order does not follow the map's
    // insertion order; each count is the size of its item set, here 1 and 2.
    assertEquals("FAILED: 1, PASSED: 2", TestStatusUtil.getMultiStatusText(map));
  }
}
