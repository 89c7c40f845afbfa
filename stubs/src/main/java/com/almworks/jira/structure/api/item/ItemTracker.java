// Stand-in for the Structure API type ItemTracker (host API, not served by any registry).
package com.almworks.jira.structure.api.item;

import java.util.Collection;

public interface ItemTracker {
  void recordChange(ItemIdentity item);

  void recordChanges(Collection<ItemIdentity> items);
}
