// Stand-in for the Structure API type AttributeLoaderProvider (host API, not served by any registry).
package com.almworks.jira.structure.api.attribute.loader;

import com.almworks.jira.structure.api.attribute.AttributeSpec;

public interface AttributeLoaderProvider {
  /** Null when the spec is not this provider's. */
  AttributeLoader<?> createAttributeLoader(AttributeSpec<?> spec);
}
