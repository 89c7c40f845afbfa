// Stand-in for the Structure API type ExportColumn (host API, not served by any registry).
package com.almworks.jira.structure.api.export;

public interface ExportColumn<C extends ExportCell> {
  C getHeaderCell();
}
