// Stand-in for the Structure API type ExportRenderContext (host API, not served by any registry).
package com.almworks.jira.structure.api.export;

public interface ExportRenderContext {
  Object getObject(String key);

  void putObject(String key, Object value);
}
