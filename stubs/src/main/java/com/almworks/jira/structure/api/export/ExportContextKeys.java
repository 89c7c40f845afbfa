// Stand-in for the Structure API type ExportContextKeys (host API, not served by any registry).
package com.almworks.jira.structure.api.export;

public final class ExportContextKeys {
  private ExportContextKeys() {}

  public static final class Excel {
    private Excel() {}

    /** The POI workbook being written. */
    public static final String POI_WORKBOOK = "poi.workbook";
    /** The POI cell being rendered. */
    public static final String POI_CELL = "poi.cell";
  }
}
