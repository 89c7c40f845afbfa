package com.almworks.testy.data;

import java.util.Date;

/**
 * Run ids are ints, while structure ids are longs.
 */
public interface ReadOnlyTestRun {
  int getId();

  String getName();

  /**
   * 0 when the run is not bound to a structure.
   */
  long getStructureId();

  /**
   * May be null.
   */
  Date getModifiedDate();
}
