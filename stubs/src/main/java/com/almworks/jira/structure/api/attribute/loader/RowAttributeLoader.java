// Stand-in for the Structure API type RowAttributeLoader (host API, not served by any registry).
package com.almworks.jira.structure.api.attribute.loader;

import com.almworks.jira.structure.api.attribute.AttributeValue;
import com.almworks.jira.structure.api.row.StructureRow;

public interface RowAttributeLoader<T> extends AttributeLoader<T> {
  AttributeValue<T> loadValue(StructureRow row);
}
