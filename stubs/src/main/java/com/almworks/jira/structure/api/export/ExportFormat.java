// Stand-in for the Structure API type ExportFormat (host API, not served by any registry).
package com.almworks.jira.structure.api.export;

public enum ExportFormat {
  PRINTABLE, EXCEL
}
