// Stand-in for the Structure API type DerivedAttributeLoader (host API, not served by any registry).
package com.almworks.jira.structure.api.attribute.loader;

import com.almworks.jira.structure.api.attribute.AttributeValue;

public interface DerivedAttributeLoader<T> extends AttributeLoader<T> {
  AttributeValue<T> loadValue(DerivedAttributeContext context);
}
