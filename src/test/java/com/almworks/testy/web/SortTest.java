/*
 * Unit tests for Sort.fromString: null or blank input gives null, surrounding spaces are trimmed,
 * a leading dash selects descending order even with a space before the field, and a dash with no
 * field throws IllegalArgumentException.
 */
package com.almworks.testy.web;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class SortTest {
  @Test
  public void parsesFieldAndDirection() {
    assertNull(Sort.fromString(null));
    assertNull(Sort.fromString("  "));
    Sort asc = Sort.fromString(" name ");
    assertEquals("name", asc.getProperty());
    assertEquals(Sort.Direction.ASC, asc.getDirection());
    Sort desc = Sort.fromString("- modifiedDate");
    assertEquals("modifiedDate", desc.getProperty());
    assertEquals(Sort.Direction.DESC, desc.getDirection());
  }

  @Test(expected = IllegalArgumentException.class)
  public void loneDashIsRejected() {
    Sort.fromString(" - ");
  }
}
