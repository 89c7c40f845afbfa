/*
 * Derives a row's notes text from its row state. It depends on this spec with its id replaced by
 * ROW_STATE and its format by ROW_STATE_FORMAT.
 */
package com.almworks.testy.structure;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.AttributeSpecBuilder;
import com.almworks.jira.structure.api.attribute.loader.DerivedAttributeContext;
import com.almworks.jira.structure.api.attribute.loader.basic.SimpleDerivedAttributeLoader;
import com.almworks.testy.data.TestyRowState;

import org.jetbrains.annotations.NotNull;

public class NotesLoader extends SimpleDerivedAttributeLoader<String, TestyRowState> {

  public NotesLoader(AttributeSpec<String> spec) {
    super(spec, AttributeSpecBuilder.create(spec).setId(TestyAttributes.ROW_STATE).setFormat(TestyAttributes.ROW_STATE_FORMAT).build());
  }

  @Override
  protected String getValue(@NotNull TestyRowState value, @NotNull DerivedAttributeContext context) {
    return value.getNotes();
  }
}
