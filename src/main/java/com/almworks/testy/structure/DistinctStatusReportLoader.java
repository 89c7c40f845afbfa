/*
 * Builds DistinctStatusReport bottom-up. A leaf reports its own row status. A parent collects,
 * across its subtree, the leaf items under each status, and derives its value from the set of
 * statuses present through TestStatusUtil.getAggregateStatus.
 */
package com.almworks.testy.structure;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.AttributeValue;
import com.almworks.jira.structure.api.attribute.loader.AggregateAttributeContext;
import com.almworks.jira.structure.api.item.ItemIdentitySet;
import com.almworks.jira.structure.api.row.StructureRow;
import com.almworks.testy.data.TestStatus;
import com.almworks.testy.data.TestyRowState;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class DistinctStatusReportLoader extends AbstractTestyAggregate<DistinctStatusReport> {
  public DistinctStatusReportLoader(AttributeSpec<DistinctStatusReport> spec) {
    super(spec);
  }

  @Override
  protected AttributeValue<DistinctStatusReport> loadValue(List<AttributeValue<DistinctStatusReport>> filteredValues,
    List<StructureRow> filteredChildren, @NotNull AggregateAttributeContext context)
  {
    TestyRowState state = getRowState(context);
    TestStatus rowStatus = state == null ? null : state.getStatus();
    // A missing row state or status is treated as NONE.
    if(rowStatus == null) rowStatus = TestStatus.NONE;
    TestStatus value;
    TestStatus selfValue;
    Map<TestStatus, ItemIdentitySet> map;
    // Leaf: the value is the row's own status, with no self value and no leaf map.
    if(filteredValues.isEmpty()) {
      value = rowStatus;
      selfValue = null;
      map = null;
    } else {
      map = new HashMap<TestStatus, ItemIdentitySet>();

      for (int i = 0; i < filteredValues.size(); i++) {
        AttributeValue<DistinctStatusReport> reportValue = filteredValues.get(i);
        if (reportValue == null || !reportValue.isDefined()) continue;
        DistinctStatusReport report = reportValue.getValue();
        Map<TestStatus, ItemIdentitySet> subLeaves = report.getLeaves();
        // A child in parent form contributes its whole leaf map. A leaf child contributes its own
        // item under its value. For example, a leaf child A with status S and a parent child
        // holding {R: [B]} give {S: [A], R: [B]}.
        if (subLeaves != null) {
          TestyAttributes.mergeIdMap(map, subLeaves);
        } else {
          TestyAttributes.addToIdMap(map, filteredChildren.get(i).getItemId(), report.getValue());
        }
      }
      // The value depends only on which statuses occur, not on how many items have each. The row's
      // own status is kept as selfValue and does not affect the value.
      value = TestStatusUtil.getAggregateStatus(map.keySet());
      selfValue = rowStatus;
    }
    return AttributeValue.of(new DistinctStatusReport(value, selfValue, map));
  }
}
