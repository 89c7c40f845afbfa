// Stand-in for the Structure API type ForestSpec (host API, not served by any registry).
package com.almworks.jira.structure.api.forest;

import com.almworks.jira.structure.api.rest.RestForestSpec;

public final class ForestSpec {
  private final long myStructureId;

  private ForestSpec(long structureId) {
    myStructureId = structureId;
  }

  public static ForestSpec structure(long structureId) {
    return new ForestSpec(structureId);
  }

  /** @throws IllegalArgumentException when the spec has no positive structure id */
  public static ForestSpec fromRest(RestForestSpec spec) {
    if (spec == null || spec.structureId == null || spec.structureId <= 0)
      throw new IllegalArgumentException("structureId is required: " + (spec == null ? null : spec.structureId));
    return structure(spec.structureId);
  }

  public long getStructureId() {
    return myStructureId;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof ForestSpec && ((ForestSpec) o).myStructureId == myStructureId;
  }

  @Override
  public int hashCode() {
    return Long.hashCode(myStructureId);
  }

  @Override
  public String toString() {
    return "s" + myStructureId;
  }
}
