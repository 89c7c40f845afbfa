/*
 * Base class for aggregate attributes over test rows. It drops non-testable children, together
 * with their values, before calling the subclass's loadValue. The two filtered lists stay
 * index-aligned, so filteredValues.get(i) belongs to filteredChildren.get(i). Subclasses read the
 * row's own TestyRowState through getRowState, which works because the row-state spec is declared
 * as an attribute dependency.
 */
package com.almworks.testy.structure;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.AttributeValue;
import com.almworks.jira.structure.api.attribute.loader.AggregateAttributeContext;
import com.almworks.jira.structure.api.attribute.loader.basic.AbstractAggregateLoader;
import com.almworks.jira.structure.api.row.StructureRow;
import com.almworks.testy.data.TestyRowState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractTestyAggregate<T> extends AbstractAggregateLoader<T> {
  /**
   * Row-state spec derived from this aggregate's spec. getAttributeDependencies declares it, so
   * the context can supply it to getRowState.
   */
  private final AttributeSpec<TestyRowState> myRowSpec;

  public AbstractTestyAggregate(AttributeSpec<T> spec) {
    super(spec);
    myRowSpec = TestyAttributes.createRowStateSpec(spec);
  }

  @Nullable
  public final AttributeValue<T> loadValue(@NotNull List<AttributeValue<T>> childrenValues, @NotNull AggregateAttributeContext context) {
    List<StructureRow> children = context.getChildren();
    // if any children are not testible, filter them out
    List<StructureRow> filteredChildren = null;
    List<AttributeValue<T>> filteredValues = null;

    int n = children.size();
    for (int i = 0; i < n; i++) {
      StructureRow row = children.get(i);
      if (TestyAttributes.isTestibleRow(row)) {
        if(filteredChildren != null) {
          filteredChildren.add(row);
          filteredValues.add(childrenValues.get(i));
        }
        continue;
      }
      if (filteredChildren == null) {
        // Capacity n-1 because at least the current child is dropped.
        filteredChildren = new ArrayList<StructureRow>(n - 1);
        filteredChildren.addAll(children.subList(0, i));
        filteredValues = new ArrayList<AttributeValue<T>>(n - 1);
        filteredValues.addAll(childrenValues.subList(0, i));
      }
    }
    if (filteredChildren == null) {
      // No child was dropped, so the original lists pass through without copying.
      filteredChildren = children;
      filteredValues = childrenValues;
    }

    return loadValue(filteredValues, filteredChildren, context);
  }

  /**
   * Empty lists mean the row has no testable children, and subclasses treat such a row as a leaf.
   */
  protected abstract AttributeValue<T> loadValue(List<AttributeValue<T>> filteredValues,
    List<StructureRow> filteredChildren, @NotNull AggregateAttributeContext context);

  @Nullable
  protected TestyRowState getRowState(@NotNull AggregateAttributeContext context) {
    AttributeValue<TestyRowState> rowValue = context.getDependencyAttributeValue(myRowSpec);
    // Returns null when the row-state dependency has no defined value.
    return !rowValue.isDefined() ? null : rowValue.getValue();
  }

  @Nullable
  public Set<AttributeSpec<?>> getAttributeDependencies() {
    return Collections.singleton(myRowSpec);
  }
}
