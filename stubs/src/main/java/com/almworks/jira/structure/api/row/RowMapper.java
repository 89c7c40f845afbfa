// Stand-in for the Structure API type RowMapper (host API, not served by any registry).
package com.almworks.jira.structure.api.row;

public interface RowMapper {
  /** Returns 0 when the row cannot be mapped. */
  long mapRow(long rowId);
}
