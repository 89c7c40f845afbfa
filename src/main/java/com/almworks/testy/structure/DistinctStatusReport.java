/*
 * Status summary of one row. It holds the effective status, the row's own status, and a read-only
 * map from each status to the leaf items that have it. DistinctStatusReportLoader leaves selfValue
 * and the map null for a leaf and sets both for a parent.
 */
package com.almworks.testy.structure;

import com.almworks.jira.structure.api.item.ItemIdentitySet;
import com.almworks.testy.data.TestStatus;

import java.util.Collections;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DistinctStatusReport {
  @NotNull
  private final TestStatus myValue;
  @Nullable
  private final TestStatus mySelfValue;
  @Nullable
  private final Map<TestStatus, ItemIdentitySet> myLeaves;

  public DistinctStatusReport(@NotNull TestStatus value,
    @Nullable TestStatus selfValue, @Nullable Map<TestStatus, ItemIdentitySet> leaves)
  {
    myValue = value;
    mySelfValue = selfValue;
    myLeaves = leaves == null? null : Collections.unmodifiableMap(leaves);
  }

  @NotNull
  public TestStatus getValue() {
    return myValue;
  }

  @Nullable
  public TestStatus getSelfValue() {
    return mySelfValue;
  }

  @Nullable
  public Map<TestStatus, ItemIdentitySet> getLeaves() {
    return myLeaves;
  }
}
