/*
 * Chooses a loader for each attribute spec. The spec id picks the kind of loader, and the
 * requested value format must match that kind. Otherwise null is returned and no loader is offered
 * for that spec. AUTHOR and AUTHORS share a branch and differ only when the report format is asked
 * for.
 */
package com.almworks.testy.structure;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.ValueFormat;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoaderProvider;
import com.almworks.testy.data.TestyDataService;

import static com.almworks.testy.structure.TestyAttributes.*;

/**
 * Creates the loaders of the plug-in's attributes by the spec's id and format.
 */
public class TestyAttributeLoaderProvider implements AttributeLoaderProvider {
  private final TestyDataService myDataService;

  public TestyAttributeLoaderProvider(TestyDataService dataService) {
    myDataService = dataService;
  }

  @Override
  public AttributeLoader<?> createAttributeLoader(AttributeSpec<?> spec) {
    ValueFormat<?> format = spec.getFormat();
    switch (spec.getId()) {
    case ROW_STATE:
      // A format mismatch gives null, never a loader with the wrong value type.
      return ROW_STATE_FORMAT.equals(format) ? new RowStateLoader(cast(spec), myDataService) : null;
    case STATUS_OWN:
      return STATUS_FORMAT.equals(format) ? new OwnStatusLoader(cast(spec)) : null;
    case STATUS_AGGREGATED:
      return STATUS_FORMAT.equals(format) ? new StatusAggregatedLoader(cast(spec)) : null;
    case STATUS_REPORT:
      return REPORT_FORMAT.equals(format) ? new DistinctStatusReportLoader(cast(spec)) : null;
    case AUTHOR:
    case AUTHORS:
      // ARRAY is accepted for both ids and always builds the array loader, so AUTHOR with ARRAY
      // gets the same loader as AUTHORS.
      if (ValueFormat.ARRAY.equals(format)) return new AuthorsReportArrayLoader(cast(spec));
      if (!AUTHORS_REPORT_FORMAT.equals(format)) return null;
      // With the report format, AUTHOR reports only the row's own author, while AUTHORS uses the
      // report loader.
      return AUTHOR.equals(spec.getId()) ? new AuthorLoader(cast(spec)) : new AuthorsReportLoader(cast(spec));
    case NOTES:
      return ValueFormat.TEXT.equals(format) ? new NotesLoader(cast(spec)) : null;
    default:
      return null;
    }
  }

  /**
   * Safe where the format was checked: a spec's value type is its format's.
   */
  @SuppressWarnings("unchecked")
  private static <T> AttributeSpec<T> cast(AttributeSpec<?> spec) {
    return (AttributeSpec<T>) spec;
  }
}
