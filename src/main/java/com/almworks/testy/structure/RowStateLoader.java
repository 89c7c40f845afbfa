/*
 * Base Structure attribute loader that asks TestyDataService for each row's TestyRowState in the
 * test run set by the spec's testRun parameter. The status, author and notes loaders build on it
 * through TestyAttributes.createRowStateSpec.
 */
package com.almworks.testy.structure;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.AttributeValue;
import com.almworks.jira.structure.api.attribute.loader.RowAttributeLoader;
import com.almworks.jira.structure.api.row.StructureRow;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.testy.data.TestyDataService;
import com.almworks.testy.data.TestyRowState;

import java.util.Set;

/**
 * The row's state in the test run of the spec's "testRun" parameter; undefined when it has none.
 */
public class RowStateLoader implements RowAttributeLoader<TestyRowState> {
  private final AttributeSpec<TestyRowState> mySpec;
  private final TestyDataService myDataService;
  private final int myTestRunId;

  public RowStateLoader(AttributeSpec<TestyRowState> spec, TestyDataService dataService) {
    mySpec = spec;
    myDataService = dataService;
    Integer testRunId = StructureUtil.getSingleParameterInteger(spec.getParams(), "testRun");
    // Without a testRun parameter the id is 0, and every lookup asks for run 0.
    myTestRunId = testRunId == null ? 0 : testRunId;
  }

  @Override
  public AttributeSpec<TestyRowState> getAttributeSpec() {
    return mySpec;
  }

  @Override
  public Set<AttributeSpec<?>> getAttributeDependencies() {
    // No other attribute is needed, because the value comes straight from the data service.
    return null;
  }

  @Override
  public AttributeValue<TestyRowState> loadValue(StructureRow row) {
    // getItemState gives null when the item has no state in the run, and that null is wrapped as
    // it is.
    return AttributeValue.of(myDataService.getItemState(row.getItemId(), myTestRunId));
  }
}
