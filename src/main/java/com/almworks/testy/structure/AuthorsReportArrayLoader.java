/*
 * Derives a list of author names from the AuthorsReport attribute. It depends on this spec with
 * its format replaced by AUTHORS_REPORT_FORMAT and returns each report's sorted author names.
 */
package com.almworks.testy.structure;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.AttributeSpecBuilder;
import com.almworks.jira.structure.api.attribute.loader.DerivedAttributeContext;
import com.almworks.jira.structure.api.attribute.loader.basic.SimpleDerivedAttributeLoader;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class AuthorsReportArrayLoader extends SimpleDerivedAttributeLoader<List, AuthorsReport> {
  public AuthorsReportArrayLoader(AttributeSpec<List> spec) {
    super(spec, AttributeSpecBuilder.create(spec).setFormat(TestyAttributes.AUTHORS_REPORT_FORMAT).build());
  }

  @Override
  protected List getValue(@NotNull AuthorsReport value, @NotNull DerivedAttributeContext context) {
    // A null report gives an empty list.
    if (value == null) return Collections.emptyList();
    return value.getSortedAuthors();
  }
}
