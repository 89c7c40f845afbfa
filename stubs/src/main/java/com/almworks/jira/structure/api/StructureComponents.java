// Stand-in for the Structure API type StructureComponents (host API, not served by any registry).
package com.almworks.jira.structure.api;

import com.almworks.jira.structure.api.attribute.StructureAttributeService;

public interface StructureComponents {
  StructureAttributeService getAttributeService();
}
