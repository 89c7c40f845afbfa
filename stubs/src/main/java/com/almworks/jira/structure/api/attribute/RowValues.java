// Stand-in for the Structure API type RowValues (host API, not served by any registry).
package com.almworks.jira.structure.api.attribute;

public interface RowValues {
  /** Null when the value is undefined. */
  <T> T get(long rowId, AttributeSpec<T> spec);
}
