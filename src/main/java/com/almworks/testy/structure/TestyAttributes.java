/*
 * Shared constants and helpers for the plug-in's Structure attributes: the attribute ids, the
 * value formats their loaders produce, and a converter from any testy spec to the matching
 * row-state spec. It also holds a filter for rows that can carry test state and helpers that group
 * item identities by a key, such as a status. The loaders use createRowStateSpec so that every
 * derived attribute reads the row state of its own test run.
 */
package com.almworks.testy.structure;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.AttributeSpecBuilder;
import com.almworks.jira.structure.api.attribute.ValueFormat;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemIdentitySet;
import com.almworks.jira.structure.api.row.StructureRow;
import com.almworks.testy.data.TestStatus;
import com.almworks.testy.data.TestyRowState;

import java.util.Map;

/**
 * Ids and value formats of the plug-in's attributes. Every attribute takes the test run id as
 * parameter "testRun".
 */
public class TestyAttributes {
  public static final String ROW_STATE = "com.almworks.testy.row-state";
  public static final String STATUS_OWN = "com.almworks.testy.status-own";
  public static final String STATUS_AGGREGATED = "com.almworks.testy.status-aggregated";
  public static final String STATUS_REPORT = "com.almworks.testy.status-report";
  public static final String AUTHOR = "com.almworks.testy.author";
  public static final String AUTHORS = "com.almworks.testy.authors";
  public static final String NOTES = "com.almworks.testy.notes";

  public static final ValueFormat<TestyRowState> ROW_STATE_FORMAT = new ValueFormat<>("com.almworks.testy.row-state", TestyRowState.class);
  public static final ValueFormat<TestStatus> STATUS_FORMAT = new ValueFormat<>("com.almworks.testy.status", TestStatus.class);
  public static final ValueFormat<DistinctStatusReport> REPORT_FORMAT = new ValueFormat<>("com.almworks.testy.status-report", DistinctStatusReport.class);
  public static final ValueFormat<AuthorsReport> AUTHORS_REPORT_FORMAT = new ValueFormat<>("com.almworks.testy.authors-report", AuthorsReport.class);

  /**
   * The row-state attribute with the parameters of the given spec.
   */
  public static <T> AttributeSpec<TestyRowState> createRowStateSpec(AttributeSpec<T> spec) {
    // Copies the given spec, parameters included, and replaces only the id and format. A
    // status-own spec with testRun 7 becomes a row-state spec with testRun 7.
    return AttributeSpecBuilder.create(spec).setId(ROW_STATE).setFormat(ROW_STATE_FORMAT).build();
  }

  /**
   * Rows that Structure adds for its generators and loops can't hold a test state.
   */
  public static boolean isTestibleRow(StructureRow row) {
    ItemIdentity item = row.getItemId();
    // A row without an item can't be tested either.
    return item != null && !CoreIdentities.isGenerator(item) && !CoreIdentities.isLoopMarker(item);
  }

  /**
   * For each key, an existing set in into is extended and a missing one is created fresh, so the
   * sets in from are never stored in into. Example: into {PASSED:[a]} plus from {PASSED:[b],
   * FAILED:[c]} gives {PASSED:[a,b], FAILED:[c]}.
   */
  public static <K> void mergeIdMap(Map<K, ItemIdentitySet> into, Map<K, ItemIdentitySet> from) {
    for (Map.Entry<K, ItemIdentitySet> entry : from.entrySet()) {
      into.computeIfAbsent(entry.getKey(), k -> new ItemIdentitySet()).addAll(entry.getValue());
    }
  }

  public static <K> void addToIdMap(Map<K, ItemIdentitySet> into, ItemIdentity item, K key) {
    // The key's set is created on first use. On an empty map, adding item a under FAILED gives
    // {FAILED:[a]}.
    into.computeIfAbsent(key, k -> new ItemIdentitySet()).add(item);
  }
}
