// Stand-in for the Structure API type AggregateAttributeContext (host API, not served by any registry).
package com.almworks.jira.structure.api.attribute.loader;

import com.almworks.jira.structure.api.row.StructureRow;

import java.util.List;

public interface AggregateAttributeContext extends DerivedAttributeContext {
  List<StructureRow> getChildren();
}
