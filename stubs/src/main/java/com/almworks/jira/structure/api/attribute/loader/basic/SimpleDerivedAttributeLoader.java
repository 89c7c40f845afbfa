// Stand-in for the Structure API type SimpleDerivedAttributeLoader (host API, not served by any registry).
package com.almworks.jira.structure.api.attribute.loader.basic;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.AttributeValue;
import com.almworks.jira.structure.api.attribute.loader.DerivedAttributeContext;
import com.almworks.jira.structure.api.attribute.loader.DerivedAttributeLoader;

import java.util.Collections;
import java.util.Set;

/** Derives a value from a single dependency; an undefined dependency gives an undefined value. */
public abstract class SimpleDerivedAttributeLoader<T, D> implements DerivedAttributeLoader<T> {
  protected final AttributeSpec<T> mySpec;
  protected final AttributeSpec<D> myDependency;

  public SimpleDerivedAttributeLoader(AttributeSpec<T> spec, AttributeSpec<D> dependency) {
    mySpec = spec;
    myDependency = dependency;
  }

  @Override
  public AttributeSpec<T> getAttributeSpec() {
    return mySpec;
  }

  @Override
  public Set<AttributeSpec<?>> getAttributeDependencies() {
    return Collections.singleton(myDependency);
  }

  @Override
  public AttributeValue<T> loadValue(DerivedAttributeContext context) {
    AttributeValue<D> value = context.getDependencyAttributeValue(myDependency);
    if (value == null || !value.isDefined()) return AttributeValue.undefined();
    return AttributeValue.of(getValue(value.getValue(), context));
  }

  protected abstract T getValue(D value, DerivedAttributeContext context);
}
