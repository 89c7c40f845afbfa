// Stand-in for the Structure API type ExportRow (host API, not served by any registry).
package com.almworks.jira.structure.api.export;

import com.almworks.jira.structure.api.attribute.AttributeSpec;

public interface ExportRow {
  /** Null for a null spec or an undefined value. */
  <T> T get(AttributeSpec<T> spec);
}
