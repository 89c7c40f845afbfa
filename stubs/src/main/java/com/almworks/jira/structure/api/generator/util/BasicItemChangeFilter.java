// Stand-in for the Structure API type BasicItemChangeFilter (host API, not served by any registry).
package com.almworks.jira.structure.api.generator.util;

import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.row.StructureRow;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Accepts changes of exactly the items recorded so far. */
public class BasicItemChangeFilter implements RecordingItemChangeFilter {
  private final Set<ItemIdentity> myItems = ConcurrentHashMap.newKeySet();

  public static RecordingItemChangeFilter createRecording() {
    return new BasicItemChangeFilter();
  }

  @Override
  public void recordItem(StructureRow row) {
    if (row != null && row.getItemId() != null) myItems.add(row.getItemId());
  }

  @Override
  public boolean accept(ItemIdentity item) {
    return item != null && myItems.contains(item);
  }

  @Override
  public String toString() {
    return "BasicItemChangeFilter" + myItems;
  }
}
