// Stand-in for the Structure API type RowManager (host API, not served by any registry).
package com.almworks.jira.structure.api.row;

import com.almworks.integers.LongCollector;
import com.almworks.integers.LongIterator;
import com.almworks.jira.structure.api.forest.raw.Forest;

import java.util.function.Predicate;

public interface RowManager {
  /** @throws IllegalArgumentException if the row is unknown */
  StructureRow getRow(long rowId);

  /** Stops when the iteratee returns false; unknown rows go to missingCollector if ignoreMissing. */
  void scanRows(LongIterator rows, boolean ignoreMissing, LongCollector missingCollector, Predicate<StructureRow> iteratee);

  RowMapper createMapper(Forest forest);
}
