// Stand-in for the Structure API type AttributeLoader (host API, not served by any registry).
package com.almworks.jira.structure.api.attribute.loader;

import com.almworks.jira.structure.api.attribute.AttributeSpec;

import java.util.Set;

public interface AttributeLoader<T> {
  AttributeSpec<T> getAttributeSpec();

  /** Null when there are none. */
  Set<AttributeSpec<?>> getAttributeDependencies();
}
