/*
 * A Structure generator filter that keeps only the rows whose aggregated test status, computed for
 * one chosen test run, is among a set of selected statuses. The form cycle comes first:
 * addDefaultFormParameters seeds the form, and buildParametersFromForm parses the comma-separated
 * status ids and validates them and the run id. addParametersToForm turns the stored parameters
 * back into a comma-separated string, and addParametersForSummary resolves the ids to display
 * names. getFilterFunction reads the status attribute for every preview row once. It registers an
 * update checker and a recording change filter with the generation context, then returns a
 * predicate that looks up each row's status.
 */
package com.almworks.testy;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.AttributeSpecBuilder;
import com.almworks.jira.structure.api.attribute.RowValues;
import com.almworks.jira.structure.api.attribute.StructureAttributeService;
import com.almworks.jira.structure.api.generator.GeneratorUnavailableException;
import com.almworks.jira.structure.api.generator.StructureGenerator;
import com.almworks.jira.structure.api.generator.util.AbstractGenerator;
import com.almworks.jira.structure.api.generator.util.BasicItemChangeFilter;
import com.almworks.jira.structure.api.generator.util.GenerationUtil;
import com.almworks.jira.structure.api.generator.util.RecordingAttributeUpdateChecker;
import com.almworks.jira.structure.api.generator.util.RecordingItemChangeFilter;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.testy.data.ReadOnlyTestRun;
import com.almworks.testy.data.TestStatus;
import com.almworks.testy.data.TestStatusDataService;
import com.almworks.testy.data.TestyDataService;
import com.almworks.testy.structure.TestyAttributes;
import com.atlassian.fugue.Maybe;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.lang.Pair;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TestStatusFilter extends AbstractGenerator.Filter {
  private final TestStatusDataService myStatusService;
  private final StructureAttributeService myAttributes;
  private final TestyDataService myDataService;

  public TestStatusFilter(StructureAttributeService attributes, TestStatusDataService statusService,
          TestyDataService dataService) {
    myAttributes = attributes;
    myStatusService = statusService;
    myDataService = dataService;
  }

  @Nullable
  @Override
  public StructureGenerator.Filter.FilterFunction getFilterFunction(@NotNull Map<String, Object> params, @NotNull StructureGenerator.GenerationContext context) {
    // Without an existing test run there is nothing to compute statuses for, so no filter function
    // is produced.
    Integer testRunId = StructureUtil.getSingleParameterInteger(params, "testRunId");
    if (!isTestRunExist(testRunId))
      return null;

    // Unchecked cast: the stored parameters hold the list of Integer built by
    // buildParametersFromForm.
    List<Integer> statusIds = (List<Integer>) params.get("testStatusIds");
    if (statusIds == null)
      return null;

    // Ids of statuses that no longer exist are dropped; for example, [1, 99] with 99 unknown
    // becomes {1}, and if none survive no filter is returned.
    Set<Integer> selectedStatusIds = statusIds.stream().filter(this::isStatusExist)
            .collect(Collectors.toSet());
    if (selectedStatusIds.isEmpty())
      return null;

    AttributeSpec<TestStatus> spec = attribute(testRunId);
    // All status values for the rows of the preview forest are fetched in one pass, and the
    // returned predicate only looks them up by row id.
    Pair<RowValues, RecordingAttributeUpdateChecker> valuesFromSubjectForest = GenerationUtil.getValuesFromSubjectForest(context, spec, context.previewForest().getForest().getRows(), myAttributes);
    // The checker recorded during that fetch is handed to the context so it can track which
    // attribute values the result depended on.
    context.addAttributeUpdateChecker(valuesFromSubjectForest.second());
    RecordingItemChangeFilter changeFilter = BasicItemChangeFilter.createRecording();
    context.addItemChangeFilter(changeFilter);

    return row -> {
      // Every row the predicate sees is recorded in the change filter that was registered with the
      // context above.
      changeFilter.recordItem(row);
      TestStatus status = valuesFromSubjectForest.first().get(row.getRowId(), spec);
      // Rows with no status value for this run are always rejected.
      return status != null && selectedStatusIds.contains(status.getId());
    };
  }

  @Override
  public void addParametersToForm(@NotNull Map<String, Object> params, @NotNull Map<String, Object> form) throws GeneratorUnavailableException {
    // Stale status ids are filtered out before joining, so the form shows only existing statuses,
    // for example "1,3".
    String testStatusIds = ((List<Integer>) params.get("testStatusIds")).stream().filter(this::isStatusExist)
            .map(String::valueOf)
            .collect(Collectors.joining(","));
    form.put("testStatusIds", testStatusIds);
    form.put("testRunId", params.get("testRunId"));
  }


  @NotNull
  @Override
  public Map<String, Object> buildParametersFromForm(@NotNull Map<String, Object> form, @NotNull ErrorCollection errors) throws GeneratorUnavailableException {
    String statusIdsStr = StructureUtil.getSingleParameter(form, "testStatusIds");

    // An empty or missing string yields an empty list; tokens that do not parse become null and
    // fail isStatusExist, so "1,x,3" gives [1, 3] when both statuses exist.
    List<Integer> statusIds = StringUtils.isEmpty(statusIdsStr) ? Collections.emptyList()
            : Arrays.stream(statusIdsStr.split(",")).map(TestStatusFilter::parseInt)
            .filter(this::isStatusExist)
            .collect(Collectors.toList());
    // Errors are only added to the collection; the parameter map is still built and returned
    // below.
    if (statusIds.isEmpty()) {
      errors.addError("testStatusIds",
              StructureUtil.getTextInCurrentUserLocale("testy.gen.filter.status.error.no-status"));
    }
    Integer testRunId = StructureUtil.getSingleParameterInteger(form, "testRunId");
    if (!isTestRunExist(testRunId)) {
      errors.addError("testRunId",
              StructureUtil.getTextInCurrentUserLocale("testy.gen.filter.status.error.no-run"));
    }

    return mapOf("testStatusIds", statusIds, "testRunId", testRunId);
  }

  @Override
  public void addParametersForSummary(@NotNull Map<String, Object> params, @NotNull Map<String, Object> summaryParameters) {
    List<Integer> testStatusIds = (List<Integer>) params.get("testStatusIds");
    if (testStatusIds != null) {

      // Ids whose status cannot be found are skipped silently, and the names are joined with a
      // bare comma.
      String names = testStatusIds.stream()
              .map(myStatusService::getStatusById)
              .filter(Maybe::isDefined)
              .map(option -> option.get().getName())
              .collect(Collectors.joining(","));

      // The key is set only when at least one name was resolved.
      if (!names.isEmpty())
        summaryParameters.put("testStatusNames", names);
    }

    Integer testRunId = StructureUtil.getSingleParameterInteger(params, "testRunId");
    if (testRunId != null) {
      ReadOnlyTestRun testRun = myDataService.getTestRunById(testRunId);
      if (testRun != null)
        summaryParameters.put("testRunName", testRun.getName());
    }
  }

  @Override
  public void addDefaultFormParameters(@NotNull Map<String, Object> form) throws GeneratorUnavailableException {
    // A new form starts with only the NONE status selected and no test run id.
    form.put("testStatusIds", String.valueOf(TestStatus.NONE.getId()));
  }

  private boolean isStatusExist(Integer statusId) {
    // Null ids, which can come from parseInt, are rejected before any lookup.
    return statusId != null && myStatusService.getStatusById(statusId).isDefined();
  }

  private boolean isTestRunExist(Integer runId) {
    return runId != null && myDataService.getTestRunById(runId) != null;
  }

  private static AttributeSpec<TestStatus> attribute(int testRunId) {
    // The spec carries the run id as a parameter, so each test run gets its own aggregated status
    // value.
    return AttributeSpecBuilder.create(TestyAttributes.STATUS_AGGREGATED, TestyAttributes.STATUS_FORMAT)
            .params()
            .set("testRun", testRunId)
            .build();
  }

  @Nullable
  private static Integer parseInt(String s) {
    try {
      return Integer.valueOf(s);
    } catch (NumberFormatException ex) {
      return null;
    }
  }
}
