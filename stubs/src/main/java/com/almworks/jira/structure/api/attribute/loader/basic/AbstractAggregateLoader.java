// Stand-in for the Structure API type AbstractAggregateLoader (host API, not served by any registry).
package com.almworks.jira.structure.api.attribute.loader.basic;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.loader.AggregateAttributeLoader;

import java.util.Set;

public abstract class AbstractAggregateLoader<T> implements AggregateAttributeLoader<T> {
  protected final AttributeSpec<T> mySpec;

  public AbstractAggregateLoader(AttributeSpec<T> spec) {
    mySpec = spec;
  }

  @Override
  public AttributeSpec<T> getAttributeSpec() {
    return mySpec;
  }

  @Override
  public Set<AttributeSpec<?>> getAttributeDependencies() {
    return null;
  }
}
