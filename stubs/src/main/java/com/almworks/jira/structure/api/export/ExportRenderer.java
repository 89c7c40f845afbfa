// Stand-in for the Structure API type ExportRenderer (host API, not served by any registry).
package com.almworks.jira.structure.api.export;

public interface ExportRenderer<C extends ExportCell, M extends ExportColumn<C>> {
  void prepare(ExportRequestContext context);

  void configureColumn(M column, ExportRenderContext context);

  void renderCell(C cell, ExportRow row, ExportRenderContext context);
}
