// Stand-in for the Structure API type ItemChangeFilter (host API, not served by any registry).
package com.almworks.jira.structure.api.generator;

import com.almworks.jira.structure.api.item.ItemIdentity;

public interface ItemChangeFilter {
  boolean accept(ItemIdentity item);
}
