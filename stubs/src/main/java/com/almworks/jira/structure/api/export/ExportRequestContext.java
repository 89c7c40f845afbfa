// Stand-in for the Structure API type ExportRequestContext (host API, not served by any registry).
package com.almworks.jira.structure.api.export;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.atlassian.jira.util.I18nHelper;

public interface ExportRequestContext {
  I18nHelper getI18nHelper();

  /** A null spec is ignored. */
  void requireAttribute(AttributeSpec<?> spec);
}
