/*
 * Structure attribute loader that derives an AuthorsReport holding only the row's own author. It
 * reads the row-state attribute for the same test run and wraps the state's author key.
 */
package com.almworks.testy.structure;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.loader.DerivedAttributeContext;
import com.almworks.jira.structure.api.attribute.loader.basic.SimpleDerivedAttributeLoader;
import com.almworks.testy.data.TestyRowState;

import org.jetbrains.annotations.NotNull;

/**
 * A report of the row's own author, the user who changed its state last.
 */
public class AuthorLoader extends SimpleDerivedAttributeLoader<AuthorsReport, TestyRowState> {
  public AuthorLoader(AttributeSpec<AuthorsReport> spec) {
    // The row-state spec keeps this spec's parameters, so both read the same testRun.
    super(spec, TestyAttributes.createRowStateSpec(spec));
  }

  @Override
  protected AuthorsReport getValue(@NotNull TestyRowState value, @NotNull DerivedAttributeContext context) {
    return new AuthorsReport(value.getAuthor());
  }
}
