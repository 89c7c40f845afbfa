/*
 * Provides the integration details that Structure asks for. These are an absolute icon URL built
 * on the plugin's static image resource base, and the subset of given structure ids that have test
 * runs, which TestyDataService selects.
 */
package com.almworks.testy.services;

import com.almworks.integers.LongIterator;
import com.almworks.integers.LongSet;
import com.almworks.jira.structure.api.extension.StructureIntegrationDetails;
import com.almworks.testy.data.TestyDataService;
import com.atlassian.plugin.webresource.UrlMode;
import com.atlassian.plugin.webresource.WebResourceUrlProvider;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class TestyIntegrationDetails implements StructureIntegrationDetails {
  private final TestyDataService testyDataService;
  private final String mediaBaseUrl;

  public TestyIntegrationDetails(WebResourceUrlProvider webResourceUrlProvider, TestyDataService testyDataService) {
    this.testyDataService = testyDataService;
    // The base URL is resolved once here and reused by every getProductIconUrl call.
    mediaBaseUrl = webResourceUrlProvider.getStaticPluginResourceUrl(
      "com.almworks.testy:testy-plugin-img", "plugin-img/", UrlMode.ABSOLUTE);
  }

  public String getProductIconUrl() {
    return mediaBaseUrl + "testy-icon.png";
  }

  public LongSet selectIntegratedStructures(@NotNull LongSet structureIds) {
    // Empty input returns without querying the data service.
    if(structureIds.isEmpty()) return LongSet.EMPTY;
    List<Long> structureIdsList = new ArrayList<>(structureIds.size());
    // Copies the primitive ids into a boxed list because selectStructuresWithTestRuns takes a
    // List<Long>.
    for(LongIterator structureId : structureIds) {
      structureIdsList.add(structureId.value());
    }
    return testyDataService.selectStructuresWithTestRuns(structureIdsList);
  }
}
