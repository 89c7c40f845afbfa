// Stand-in for the Structure API type ExcelCell (host API, not served by any registry).
package com.almworks.jira.structure.api.export.excel;

import com.almworks.jira.structure.api.export.ExportCell;

public interface ExcelCell extends ExportCell {
}
