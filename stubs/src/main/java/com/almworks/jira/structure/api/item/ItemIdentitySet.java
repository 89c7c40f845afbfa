// Stand-in for the Structure API type ItemIdentitySet (host API, not served by any registry).
package com.almworks.jira.structure.api.item;

import java.util.Collection;
import java.util.LinkedHashSet;

public class ItemIdentitySet extends LinkedHashSet<ItemIdentity> {
  public ItemIdentitySet() {
  }

  public ItemIdentitySet(Collection<? extends ItemIdentity> items) {
    super(items);
  }
}
