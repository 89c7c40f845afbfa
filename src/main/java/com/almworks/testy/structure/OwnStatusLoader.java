/*
 * Structure attribute loader for a row's own test status. It derives the status from the row-state
 * attribute of the same test run and falls back to NONE where no state is loaded.
 */
package com.almworks.testy.structure;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.AttributeValue;
import com.almworks.jira.structure.api.attribute.loader.DerivedAttributeContext;
import com.almworks.jira.structure.api.attribute.loader.basic.SimpleDerivedAttributeLoader;
import com.almworks.testy.data.TestStatus;
import com.almworks.testy.data.TestyRowState;

import org.jetbrains.annotations.NotNull;

/**
 * The row's own status; NONE when the row has no state.
 */
public class OwnStatusLoader extends SimpleDerivedAttributeLoader<TestStatus, TestyRowState> {
  public OwnStatusLoader(AttributeSpec<TestStatus> spec) {
    super(spec, TestyAttributes.createRowStateSpec(spec));
  }

  @Override
  public AttributeValue<TestStatus> loadValue(DerivedAttributeContext context) {
    // Any undefined result, such as an item that never got a status in the run, is turned into
    // NONE. The column then shows NONE instead of a blank.
    AttributeValue<TestStatus> value = super.loadValue(context);
    return value.isDefined() ? value : AttributeValue.of(TestStatus.NONE);
  }

  @Override
  protected TestStatus getValue(@NotNull TestyRowState value, @NotNull DerivedAttributeContext context) {
    return value.getStatus();
  }
}
