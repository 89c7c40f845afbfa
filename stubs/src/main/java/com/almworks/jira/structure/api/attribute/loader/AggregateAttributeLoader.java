// Stand-in for the Structure API type AggregateAttributeLoader (host API, not served by any registry).
package com.almworks.jira.structure.api.attribute.loader;

import com.almworks.jira.structure.api.attribute.AttributeValue;

import java.util.List;

public interface AggregateAttributeLoader<T> extends AttributeLoader<T> {
  AttributeValue<T> loadValue(List<AttributeValue<T>> childrenValues, AggregateAttributeContext context);
}
