/*
 * Checks the Structure-side features on structure 1 using one run whose states are set once before
 * all tests: PASSED for issue/11 (row 2), and FAILED plus two-line notes for issue/12 (row 3). It
 * reads the testy attributes through Structure's value endpoint, exports the status column as
 * printable HTML and as Excel, applies the status filter, and checks the icon on structures that
 * have test runs. Expected values are traced through the row layout in the class comment.
 */
package com.almworks.testy.structure;

import com.almworks.testy.HostTestCase;

import java.io.ByteArrayInputStream;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Sheet;
import org.codehaus.jackson.JsonNode;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Structure 1 of the test data: T-1 (row 1) over T-2, T-3 and a generator row, then T-4 (row 5).
 */
public class StructureSideTest extends HostTestCase {
  /**
   * This run is set once in setStatuses and read by every test through the two-argument values, so
   * no test may change its states.
   */
  private static int run;

  @BeforeClass
  public static void setStatuses() throws Exception {
    run = createRun("alice", "Run", 1);
    String state = "/rest/testy/2/state/" + run + "/item/";
    text("POST", "alice", state + "status", "{\"itemId\":\"issue/11\",\"statusId\":" + statusId("PASSED") + "}", 200);
    text("POST", "alice", state + "status", "{\"itemId\":\"issue/12\",\"statusId\":" + statusId("FAILED") + "}", 200);
    // Notes come from admin while both statuses come from alice, which gives the authors
    // attributes two different names; the JSON escape stores a real line break.
    text("POST", "admin", state + "notes", "{\"itemId\":\"issue/12\",\"notes\":\"broken\\nagain\"}", 200);
  }

  private static JsonNode values(String id, String format) throws Exception {
    return values(id, format, run);
  }

  /**
   * Sends one value request for attribute com.almworks.testy.<id> over structure 1 with the run as
   * the testRun parameter. It returns the values of the first response's first data entry, keyed
   * by row id as text.
   */
  private static JsonNode values(String id, String format, int testRun) throws Exception {
    String request = "{\"requests\":[{\"forestSpec\":{\"structureId\":1},\"attributes\":[{\"id\":\"com.almworks.testy." + id
      + "\",\"format\":\"" + format + "\",\"params\":{\"testRun\":" + testRun + "}}]}]}";
    return json("POST", null, "/rest/structure/2.0/value", request, 200).get("responses").get(0).get("data").get(0).get("values");
  }

  @Test
  public void attributeValuesOwnAggregatedReportAuthorsNotes() throws Exception {
    JsonNode aggregated = values("status-aggregated", "com.almworks.testy.status");
    // Row 1 aggregates its subtree, where issue/12 is FAILED and issue/11 is PASSED, giving
    // FAILED; row 5 (T-4) has no state and gives NONE.
    assertEquals("FAILED", aggregated.get("1").get("name").getTextValue());
    assertEquals("NONE", aggregated.get("5").get("name").getTextValue());
    JsonNode own = values("status-own", "com.almworks.testy.status");
    // status-own looks only at the row itself: row 1 has no state, while row 2 (issue/11) is
    // PASSED.
    assertEquals("NONE", own.get("1").get("name").getTextValue());
    assertEquals("PASSED", own.get("2").get("name").getTextValue());

    // The report for row 1 holds the aggregate, the row's own value and leaf items grouped by
    // status name; the two groups are asserted by count, with issue/11 under PASSED.
    JsonNode report = values("status-report", "com.almworks.testy.status-report").get("1");
    assertEquals("FAILED", report.get("value").get("name").getTextValue());
    assertEquals("NONE", report.get("selfValue").get("name").getTextValue());
    assertEquals("issue/11", report.get("leaves").get("PASSED").get(0).getTextValue());
    assertEquals(2, report.get("leaves").size());

    // authors collects the subtree's writers in sorted order; author at row 3 is only admin,
    // though alice set that item's status; row 1 has no state, so author has no entry for it.
    assertEquals("[\"admin\",\"alice\"]", values("authors", "array").get("1").toString());
    assertEquals("[\"admin\"]", values("author", "array").get("3").toString());
    assertFalse(values("author", "array").has("1"));
    assertEquals("broken\nagain", values("notes", "text").get("3").getTextValue());
  }

  @Test
  public void authorsReportKeepsItemsWithNoStateUnderAnEmptyName() throws Exception {
    // With a fresh run that has no states, both issues fall under the empty author name and
    // sortedAuthors is empty.
    JsonNode report = values("authors", "com.almworks.testy.authors-report", createRun("alice", "No states", 1)).get("1");
    assertEquals("{\"\":[\"issue/11\",\"issue/12\"]}", report.get("subtreeAuthors").toString());
    assertEquals(0, report.get("sortedAuthors").size());
  }

  @Test
  public void exportPrintableAndExcel() throws Exception {
    // The column spec names the testy status column and the run; %s takes each export's own
    // options.
    String column = "{\"key\":\"com.almworks.testy.status\",\"name\":\"\",\"parameters\":{\"testRunId\":" + run + ",%s}}";
    String html = text("POST", null, "/rest/structure/2.0/export/1/printable",
      String.format(column, "\"aggregateMode\":\"numbers\",\"showUsers\":true,\"notes\":{\"enabled\":true}"), 200);
    assertTrue(html, html.contains("Run"));
    // Numbers mode lists the subtree's counts per status, followed by the authors' display names
    // because showUsers is on.
    assertTrue(html, html.contains("FAILED: 1, PASSED: 1 (Ada Admin, Alice Editor)"));
    // The line break stored in the notes comes out as <br>.
    assertTrue(html, html.contains("FAILED (Ada Admin)<br>broken<br>again"));

    byte[] xls = send("POST", null, "/rest/structure/2.0/export/1/excel", String.format(column, "\"aggregateSeparate\":false")).body();
    // Sheet row 0 is the header with the run name, and the rows below follow structure rows, so
    // sheet row 1 is T-1's FAILED and sheet row 5 is T-4's NONE.
    Sheet sheet = new HSSFWorkbook(new ByteArrayInputStream(xls)).getSheetAt(0);
    assertEquals("Run", sheet.getRow(0).getCell(0).getStringCellValue());
    assertEquals("FAILED", sheet.getRow(1).getCell(0).getStringCellValue());
    assertEquals("NONE", sheet.getRow(5).getCell(0).getStringCellValue());
  }

  @Test
  public void filterKeepsRowsWithChosenStatusesAndParents() throws Exception {
    // The id list holds PASSED's id and the junk entry x; the echoed form keeps only PASSED's id.
    JsonNode filtered = json("POST", null, "/rest/structure/2.0/filter/1",
      "{\"testStatusIds\":\"" + statusId("PASSED") + ",x\",\"testRunId\":\"" + run + "\"}", 200);
    // Row 2 is PASSED and stays, and row 1 stays as its parent, giving [1,2].
    assertEquals("[1,2]", filtered.get("rows").toString());
    assertEquals("PASSED", filtered.get("summary").get("testStatusNames").getTextValue());
    assertEquals("Run", filtered.get("summary").get("testRunName").getTextValue());
    assertEquals(String.valueOf(statusId("PASSED")), filtered.get("form").get("testStatusIds").getTextValue());
    // The default form preselects status id 1, which is NONE.
    assertEquals("1", json("GET", null, "/rest/structure/2.0/filter/default-form", null, 200).get("testStatusIds").getTextValue());

    // The unknown status 99 and the unknown run 999 produce both messages together in one 400
    // response.
    String errors = text("POST", null, "/rest/structure/2.0/filter/1", "{\"testStatusIds\":\"99\",\"testRunId\":\"999\"}", 400);
    assertTrue(errors, errors.contains("Choose at least one status.") && errors.contains("Choose a test run."));
  }

  @Test
  public void structuresWithTestRunsCarryTheIcon() throws Exception {
    JsonNode structures = json("GET", "alice", "/rest/structure/2.0/structure", null, 200);
    // alice sees two structures; only the first carries iconUrl, and that URL, taken relative to
    // the base URL, must answer 200.
    assertEquals(2, structures.size());
    String icon = structures.get(0).get("iconUrl").getTextValue();
    assertFalse(structures.get(1).has("iconUrl"));
    assertEquals(200, send("GET", null, icon.substring(host.getBaseUrl().length()), null).statusCode());
  }
}
