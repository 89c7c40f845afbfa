// Stand-in for the Structure API type StructureGenerator (host API, not served by any registry).
package com.almworks.jira.structure.api.generator;

import com.almworks.jira.structure.api.forest.raw.Forest;
import com.almworks.jira.structure.api.generator.util.RecordingAttributeUpdateChecker;
import com.almworks.jira.structure.api.row.StructureRow;
import com.atlassian.jira.util.ErrorCollection;

import java.util.Map;

public interface StructureGenerator {
  interface Filter extends StructureGenerator {
    /** Null means no filtering. */
    FilterFunction getFilterFunction(Map<String, Object> params, GenerationContext context);

    void addParametersToForm(Map<String, Object> params, Map<String, Object> form) throws GeneratorUnavailableException;

    Map<String, Object> buildParametersFromForm(Map<String, Object> form, ErrorCollection errors) throws GeneratorUnavailableException;

    void addParametersForSummary(Map<String, Object> params, Map<String, Object> summaryParameters);

    void addDefaultFormParameters(Map<String, Object> form) throws GeneratorUnavailableException;

    @FunctionalInterface
    interface FilterFunction {
      boolean matches(StructureRow row);
    }
  }

  interface GenerationContext {
    ForestPreview previewForest();

    void addItemChangeFilter(ItemChangeFilter filter);

    void addAttributeUpdateChecker(RecordingAttributeUpdateChecker checker);
  }

  interface ForestPreview {
    Forest getForest();
  }
}
