// Stand-in for the Structure API type GenerationUtil (host API, not served by any registry).
package com.almworks.jira.structure.api.generator.util;

import com.almworks.integers.LongList;
import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.RowValues;
import com.almworks.jira.structure.api.attribute.StructureAttributeService;
import com.almworks.jira.structure.api.generator.StructureGenerator;
import com.atlassian.jira.util.lang.Pair;

import java.util.Collections;

public final class GenerationUtil {
  private GenerationUtil() {}

  /** Loads the attribute for the given rows of the forest the generator is applied to. */
  public static Pair<RowValues, RecordingAttributeUpdateChecker> getValuesFromSubjectForest(
    StructureGenerator.GenerationContext context, AttributeSpec<?> spec, LongList rows, StructureAttributeService service)
  {
    RowValues values = service.getAttributeValues(context.previewForest().getForest(), rows, Collections.singleton(spec));
    return Pair.of(values, new RecordingAttributeUpdateChecker());
  }
}
