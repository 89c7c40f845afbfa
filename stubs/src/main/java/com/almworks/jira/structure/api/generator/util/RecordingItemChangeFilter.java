// Stand-in for the Structure API type RecordingItemChangeFilter (host API, not served by any registry).
package com.almworks.jira.structure.api.generator.util;

import com.almworks.jira.structure.api.generator.ItemChangeFilter;
import com.almworks.jira.structure.api.row.StructureRow;

public interface RecordingItemChangeFilter extends ItemChangeFilter {
  void recordItem(StructureRow row);
}
