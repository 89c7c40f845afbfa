// Stand-in for the Structure API type ArrayForest (host API, not served by any registry).
package com.almworks.jira.structure.api.forest.raw;

import com.almworks.integers.IntArray;
import com.almworks.integers.IntList;
import com.almworks.integers.LongArray;
import com.almworks.integers.LongList;

/** Rows in depth-first order, each with its depth (roots have depth 0). */
public class ArrayForest implements Forest {
  private final LongArray myRows;
  private final IntArray myDepths;

  public ArrayForest(LongList rows, IntList depths) {
    if (rows.size() != depths.size())
      throw new IllegalArgumentException("rows " + rows.size() + " != depths " + depths.size());
    for (int i = 0; i < depths.size(); i++) {
      int d = depths.get(i);
      if (d < 0 || d > (i == 0 ? 0 : depths.get(i - 1) + 1))
        throw new IllegalArgumentException("bad depth " + d + " at " + i);
    }
    myRows = new LongArray(rows);
    myDepths = new IntArray(depths);
  }

  public LongList getRows() {
    return myRows;
  }

  public int size() {
    return myRows.size();
  }

  public long getRow(int index) {
    return myRows.get(index);
  }

  public int getDepth(int index) {
    return myDepths.get(index);
  }

  public int indexOf(long rowId) {
    return myRows.indexOf(rowId);
  }

  public int getSubtreeEnd(int index) {
    int depth = myDepths.get(index);
    int i = index + 1;
    while (i < size() && myDepths.get(i) > depth) i++;
    return i;
  }

  public LongList getChildren(long rowId) {
    int from, end, depth;
    if (rowId == 0) {
      from = 0;
      end = size();
      depth = 0;
    } else {
      int index = indexOf(rowId);
      if (index < 0) return LongList.EMPTY;
      from = index + 1;
      end = getSubtreeEnd(index);
      depth = myDepths.get(index) + 1;
    }
    LongArray r = new LongArray();
    for (int i = from; i < end; i++) {
      if (myDepths.get(i) == depth) r.add(myRows.get(i));
    }
    return r;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder("[");
    for (int i = 0; i < size(); i++) {
      if (i > 0) sb.append(' ');
      sb.append(myRows.get(i)).append(':').append(myDepths.get(i));
    }
    return sb.append(']').toString();
  }
}
