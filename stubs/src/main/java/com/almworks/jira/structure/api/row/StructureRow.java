// Stand-in for the Structure API type StructureRow (host API, not served by any registry).
package com.almworks.jira.structure.api.row;

import com.almworks.jira.structure.api.item.ItemIdentity;

public interface StructureRow {
  long getRowId();

  ItemIdentity getItemId();

  int getDepth();
}
