package com.almworks.testy.structure;

import com.almworks.jira.structure.api.item.ItemIdentitySet;
import com.almworks.testy.data.TestStatus;

import java.util.Collection;
import java.util.Comparator;
import java.util.Map;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TestStatusUtil {
  /**
   * The status with the lowest priority wins, so a failed child makes its parent failed; NONE for
   * no statuses.
   */
  @NotNull
  public static TestStatus getAggregateStatus(Collection<TestStatus> statuses) {
    // On equal priorities, min keeps the first status met. For example, priorities 1 and 3 give
    // the status with 1. An empty collection gives NONE.
    return statuses.stream().min(Comparator.comparingInt(TestStatus::getPriority)).orElse(TestStatus.NONE);
  }

  @NotNull
  public static String getStatusText(@Nullable TestStatus status) {
    // Null gives an empty string.
    return status == null ? "" : status.getName();
  }

  /**
   * "NAME: count" for each status in priority order, e.g. "FAILED: 1, PASSED: 3".
   */
  @NotNull
  public static String getMultiStatusText(Map<TestStatus, ItemIdentitySet> statuses) {
    // The map's own order is ignored. Counts are the sizes of the item sets, and an empty map
    // gives "".
    return statuses.entrySet().stream()
      .sorted(Comparator.comparingInt(e -> e.getKey().getPriority()))
      .map(e -> e.getKey().getName() + ": " + e.getValue().size())
      .collect(Collectors.joining(", "));
  }
}
