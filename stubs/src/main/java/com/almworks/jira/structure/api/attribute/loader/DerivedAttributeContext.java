// Stand-in for the Structure API type DerivedAttributeContext (host API, not served by any registry).
package com.almworks.jira.structure.api.attribute.loader;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.AttributeValue;
import com.almworks.jira.structure.api.row.StructureRow;

public interface DerivedAttributeContext {
  <D> AttributeValue<D> getDependencyAttributeValue(AttributeSpec<D> dependency);

  StructureRow getRow();
}
