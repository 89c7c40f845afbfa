/*
 * Tests the ActiveObjectsEx query helpers against a real host database. It creates four test runs,
 * then checks sorted and limited finds, combined where clauses, an existence check, distinct
 * streaming and deletion that returns a count.
 */
package com.almworks.testy.ao;

import com.almworks.testy.HostTestCase;
import com.almworks.testy.ao.entity.TestRunAO;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import net.java.ao.DBParam;

import org.junit.Test;

import static com.almworks.testy.ao.ActiveObjectsEx.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class ActiveObjectsExTest extends HostTestCase {
  @Test
  public void whereClausesOrderLimitDistinctAndDelete() {
    ActiveObjectsEx ao = host.getComponent(ActiveObjectsEx.class);
    for (Object[] run : new Object[][] {{"alpha", 1L}, {"alpine", 3L}, {"beta", 1L}, {"gamma", 2L}})
      ao.create(TestRunAO.class, new DBParam("C_NAME", run[0]), new DBParam("C_STRUCTURE_ID", run[1]));

    // Descending order puts alpine before alpha. beta and gamma don't match the prefix.
    assertEquals(Arrays.asList("alpine", "alpha"), names(ao.findSorted(TestRunAO.class, "C_NAME desc", whereStartsWith("C_NAME", "a%lp"))));
    assertEquals(Collections.singletonList("alpine"), names(ao.findSortedLimited(TestRunAO.class, "C_NAME desc", 1, whereStartsWith("C_NAME", "al"))));
    // The two clauses must both hold: structure 1 has alpha and beta, the name list has alpha and
    // gamma, so only alpha is left.
    assertEquals(Collections.singletonList("alpha"),
      names(ao.find(TestRunAO.class, whereEq("C_STRUCTURE_ID", 1L), whereIn("C_NAME", Arrays.asList("alpha", "gamma")))));
    assertFalse(ao.hasAny(TestRunAO.class, whereEq("C_NAME", "delta")));

    Set<Long> structures = new TreeSet<>();
    // Structure 4 has no run and structure 1 has two, yet the set ends as 1, 2, 3.
    ao.streamDistinct(TestRunAO.class, run -> structures.add(run.getStructureId()), Collections.singletonList("C_STRUCTURE_ID"),
      whereIn("C_STRUCTURE_ID", Arrays.asList(1L, 2L, 3L, 4L)));
    assertEquals(new TreeSet<>(Arrays.asList(1L, 2L, 3L)), structures);

    // delete returns the number of rows removed: alpha and beta are both in structure 1.
    assertEquals(2, ao.delete(TestRunAO.class, whereEq("C_STRUCTURE_ID", 1L)));
    assertEquals(Arrays.asList("alpine", "gamma"), names(ao.findSorted(TestRunAO.class, "C_NAME asc")));
  }

  private static List<String> names(List<TestRunAO> runs) {
    return runs.stream().map(TestRunAO::getName).collect(Collectors.toList());
  }
}
