// Stand-in for the Structure API type ExcelColumn (host API, not served by any registry).
package com.almworks.jira.structure.api.export.excel;

import com.almworks.jira.structure.api.export.ExportColumn;

public interface ExcelColumn extends ExportColumn<ExcelCell> {
}
