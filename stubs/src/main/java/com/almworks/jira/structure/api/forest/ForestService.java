// Stand-in for the Structure API type ForestService (host API, not served by any registry).
package com.almworks.jira.structure.api.forest;

import com.almworks.jira.structure.api.error.StructureException;

public interface ForestService {
  ForestSource getForestSource(ForestSpec spec) throws StructureException;
}
