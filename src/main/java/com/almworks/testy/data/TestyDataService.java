package com.almworks.testy.data;

import com.almworks.integers.LongSet;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.testy.ao.Result;

import java.util.Collection;
import java.util.List;

/**
 * Item states are keyed by item identity together with test run id.
 */
public interface TestyDataService {
  /**
   * Null when the item has no state in the run.
   */
  TestyRowState getItemState(ItemIdentity itemId, int testRunId);

  /**
   * statusId is the id of a TestStatus.
   */
  Result<TestStatus> updateItemStatus(ItemIdentity itemId, int testRunId, int statusId);

  /**
   * True when an existing state was updated, false when a new one was created.
   */
  boolean updateItemNotes(ItemIdentity itemId, int testRunId, String text);

  /**
   * A structureId of 0 creates a run bound to no structure, as ReadOnlyTestRun.getStructureId
   * describes.
   */
  Result<ReadOnlyTestRun> createTestRun(String name, long structureId);

  Result<Void> deleteTestRun(int testRunId);

  Result<ReadOnlyTestRun> updateTestRun(int testRunId, String name);

  List<ReadOnlyTestRun> getAllTestRuns();

  /**
   * Pass 0 to ask for runs bound to no structure.
   */
  List<ReadOnlyTestRun> getTestRunsByStructure(long structureId);

  LongSet selectStructuresWithTestRuns(Collection<Long> structureIds);

  List<ReadOnlyTestRun> searchTestRunsByName(String name, int maxResults);

  /**
   * Null when there is no such run.
   */
  ReadOnlyTestRun getTestRunById(int testRunId);
}
