package com.almworks.testy.data;

import com.almworks.testy.ao.Result;
import com.atlassian.fugue.Option;

import java.util.List;

/**
 * Statuses are handed out as immutable TestStatus values, so every change yields new instances.
 */
public interface TestStatusDataService {
  /**
   * All statuses, NONE included.
   */
  List<TestStatus> getAllTestStatuses();

  Option<TestStatus> getStatusById(int id);

  Option<TestStatus> getStatusByName(String name);

  /**
   * A new status always gets an explicit suggestingNotes. Only updateStatus takes it as a nullable
   * Boolean.
   */
  Result<TestStatus> createTestStatus(String name, String colorSet, boolean suggestingNotes);

  /**
   * Null arguments leave their values unchanged.
   */
  Result<TestStatus> updateStatus(int id, String name, String colorSet, Boolean suggestingNotes);

  /**
   * Takes the ids of all statuses, NONE included, in the new order.
   */
  Result<Void> reorderStatuses(List<Integer> order);

  Result<Void> deleteStatus(int statusId);
}
