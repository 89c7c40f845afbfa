// Stand-in for the Structure API type PrintableCell (host API, not served by any registry).
package com.almworks.jira.structure.api.export.printable;

import com.almworks.jira.structure.api.export.ExportCell;

public interface PrintableCell extends ExportCell {
  void setHtml(String html);
}
