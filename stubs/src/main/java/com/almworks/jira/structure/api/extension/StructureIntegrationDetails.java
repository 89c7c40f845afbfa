// Stand-in for the Structure API type StructureIntegrationDetails (host API, not served by any registry).
package com.almworks.jira.structure.api.extension;

import com.almworks.integers.LongSet;

public interface StructureIntegrationDetails {
  String getProductIconUrl();

  LongSet selectIntegratedStructures(LongSet structureIds);
}
