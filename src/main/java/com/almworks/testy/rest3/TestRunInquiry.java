/*
 * Resolves a REST request's reference to exactly one test run. An id is looked up directly.
 * Otherwise the candidates come from the structure or from a name search and are then narrowed to
 * exact name matches. A missing reference, no match or several matches each end in an
 * InvalidInquireException.
 */
package com.almworks.testy.rest3;

import com.almworks.jira.structure.api.structure.StructureManager;
import com.almworks.testy.data.ReadOnlyTestRun;
import com.almworks.testy.data.TestyDataService;
import com.webcohesion.enunciate.metadata.Label;

import java.util.List;
import java.util.stream.Collectors;

import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Points at a test run by id, or by name and/or structure. Empty strings are no constraint.
 */
@XmlRootElement
@Label("TestRunInquiry")
public class TestRunInquiry {
  public Integer id;
  public String name;
  public StructureInquiry structure;

  @NotNull
  public ReadOnlyTestRun resolve(TestyDataService dataService, StructureManager structureManager) throws InvalidInquireException {
    // When an id is given, any name or structure in the request is ignored.
    if (id != null) {
      ReadOnlyTestRun run = dataService.getTestRunById(id);
      if (run == null) throw new InvalidInquireException(messageNoTestRun(id));
      return run;
    }
    // This can throw on a bad structure reference. It is null when the structure part is absent or
    // names nothing.
    Long structureId = structure == null ? null : structure.resolve(structureManager);
    List<ReadOnlyTestRun> runs;
    if (structureId != null) {
      runs = dataService.getTestRunsByStructure(structureId);
    } else if (StringUtils.isNotEmpty(name)) {
      // The search result is still filtered to exact names below, whatever it returns.
      runs = dataService.searchTestRunsByName(name, 0);
    } else {
      throw new InvalidInquireException("<testRun> needs id, name or structure");
    }
    // The filter also applies in the structure case: structure id 5 with name Smoke keeps only the
    // runs of structure 5 named exactly Smoke.
    if (StringUtils.isNotEmpty(name)) {
      runs = runs.stream().filter(run -> name.equals(run.getName())).collect(Collectors.toList());
    }
    if (runs.isEmpty()) throw new InvalidInquireException("Test run is not found");
    // Several matching runs are reported as an error; the code never picks one of them.
    if (runs.size() > 1) throw new InvalidInquireException("Test run is not unique, " + runs.size() + " runs found");
    return runs.get(0);
  }

  public static String messageNoTestRun(int testRunId) {
    return "Test run " + testRunId + " is not found";
  }
}
