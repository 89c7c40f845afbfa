// Stand-in for the Structure API type StructureAttributeService (host API, not served by any registry).
package com.almworks.jira.structure.api.attribute;

import com.almworks.integers.LongList;
import com.almworks.jira.structure.api.forest.raw.Forest;

import java.util.Collection;

public interface StructureAttributeService {
  RowValues getAttributeValues(Forest forest, LongList rows, Collection<? extends AttributeSpec<?>> attributes);
}
