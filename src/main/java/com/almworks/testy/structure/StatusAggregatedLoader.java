/*
 * Computes one aggregated test status per row. A leaf takes its status from its row state. A
 * parent combines the distinct statuses of its testable children through
 * TestStatusUtil.getAggregateStatus.
 */
package com.almworks.testy.structure;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.AttributeValue;
import com.almworks.jira.structure.api.attribute.loader.AggregateAttributeContext;
import com.almworks.jira.structure.api.row.StructureRow;
import com.almworks.testy.data.TestStatus;
import com.almworks.testy.data.TestyRowState;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class StatusAggregatedLoader extends AbstractTestyAggregate<TestStatus> {
  public StatusAggregatedLoader(AttributeSpec<TestStatus> spec) {
    super(spec);
  }

  @Override
  protected AttributeValue<TestStatus> loadValue(List<AttributeValue<TestStatus>> filteredValues,
    List<StructureRow> filteredChildren, @NotNull AggregateAttributeContext context)
  {
    if (filteredValues.isEmpty()) {
      // this row is a leaf
      return AttributeValue.of(getLeafValue(context));
    } else {
      // Only the children's values count here; the parent's own row status is not read.
      return AttributeValue.of(getAggregateValue(filteredValues));
    }
  }

  private TestStatus getAggregateValue(List<AttributeValue<TestStatus>> childrenValues) {
    // The set collapses duplicate statuses, and undefined child values are skipped. If every child
    // value is undefined, an empty set reaches getAggregateStatus.
    Set<TestStatus> set = new HashSet<TestStatus>();
    for (AttributeValue<TestStatus> childValue : childrenValues) {
      if (childValue == null || !childValue.isDefined()) continue;
      set.add(childValue.getValue());
    }
    return TestStatusUtil.getAggregateStatus(set);
  }

  private TestStatus getLeafValue(@NotNull AggregateAttributeContext context) {
    TestyRowState state = getRowState(context);
    // A missing row state gives NONE.
    return state == null ? TestStatus.NONE : state.getStatus();
  }

}
