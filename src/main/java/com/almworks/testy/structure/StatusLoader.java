/*
 * Works out a test status for each structure row. A row whose list of child values is empty takes
 * the status from its own row state. Any other row gathers the distinct defined child statuses
 * into a set, and TestStatusUtil combines them into one result.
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

//Loader for status data.
//Rows without child values use their own row state; other rows aggregate the statuses of their children.
public class StatusLoader extends AbstractTestyAggregate<TestStatus> {
    public StatusLoader(AttributeSpec<TestStatus> attributeSpec) {
        super(attributeSpec);
    }

    @Override
    protected AttributeValue<TestStatus> loadValue(List<AttributeValue<TestStatus>> attributeValues, List<StructureRow> directChildren, @NotNull AggregateAttributeContext context) {
        // An empty value list is handled as a leaf, and directChildren is not consulted.
        if (attributeValues.isEmpty()) {
            return AttributeValue.of(getLeafValue(context));
        }

        return AttributeValue.of(getAggregateValue(attributeValues));
    }

    private TestStatus getAggregateValue(List<AttributeValue<TestStatus>> attributeValues) {
        // A set drops duplicates, so child statuses A, A, B reach the aggregator as {A, B} and
        // counts are lost.
        Set<TestStatus> statusSet = new HashSet<>();
        for (AttributeValue<TestStatus> attributeValue : attributeValues) {
            // Null and undefined values are skipped; if every value is skipped, the aggregator
            // receives an empty set.
            if (attributeValue != null && attributeValue.isDefined()) {
                statusSet.add(attributeValue.getValue());
            }
        }
        return TestStatusUtil.getAggregateStatus(statusSet);
    }

    private TestStatus getLeafValue(@NotNull AggregateAttributeContext context) {
        TestyRowState state = getRowState(context);
        // A missing row state yields NONE rather than null.
        return state == null ? TestStatus.NONE : state.getStatus();
    }
}
