// Stand-in for the Structure API type PrintableColumn (host API, not served by any registry).
package com.almworks.jira.structure.api.export.printable;

import com.almworks.jira.structure.api.export.ExportColumn;

public interface PrintableColumn extends ExportColumn<PrintableCell> {
}
