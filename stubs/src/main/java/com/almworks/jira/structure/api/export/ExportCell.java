// Stand-in for the Structure API type ExportCell (host API, not served by any registry).
package com.almworks.jira.structure.api.export;

public interface ExportCell {
  void setText(String text);
}
