// Stand-in for the Structure API type ExportRendererProvider (host API, not served by any registry).
package com.almworks.jira.structure.api.export;

import com.almworks.jira.structure.api.error.StructureProviderException;
import com.almworks.jira.structure.api.view.ViewSpecification;

public interface ExportRendererProvider {
  /** Null when the column is not this provider's. */
  ExportRenderer<?, ?> getColumnRenderer(ExportFormat format, ViewSpecification.Column column, ExportRequestContext context)
    throws StructureProviderException;
}
