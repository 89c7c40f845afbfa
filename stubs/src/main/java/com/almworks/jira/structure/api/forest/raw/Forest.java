// Stand-in for the Structure API type Forest (host API, not served by any registry).
package com.almworks.jira.structure.api.forest.raw;

import com.almworks.integers.LongList;

public interface Forest {
  LongList getRows();

  int size();

  long getRow(int index);

  int getDepth(int index);

  /** -1 when absent. */
  int indexOf(long rowId);

  /** Index of the first row after the subtree of the row at index; the subtree is [index, end). */
  int getSubtreeEnd(int index);

  /** Direct children of the row; rowId 0 means the roots. */
  LongList getChildren(long rowId);
}
