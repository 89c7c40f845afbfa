/*
 * Checks the status catalog at /rest/testy/2/status: listing, reading, admin-only create, update,
 * reorder and delete, and the refusal of bad names, colors and changes to system statuses. Status
 * ids are looked up by name through the inherited statusId helper rather than fixed, except NONE,
 * which this test pins to id 1.
 */
package com.almworks.testy.rest;

import com.almworks.testy.HostTestCase;

import org.codehaus.jackson.JsonNode;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class TestStatusResourceTest extends HostTestCase {
  static final String STATUS = "/rest/testy/2/status";

  @Test
  public void listHoldsNoneAndSeededSystemStatuses() throws Exception {
    JsonNode all = json("GET", null, STATUS, null, 200);
    // The five statuses are NONE plus the four named in the reorder test: PASSED, FAILED, BLOCKED
    // and SKIPPED.
    assertEquals(5, all.size());
    assertEquals(1, statusId("NONE"));
    JsonNode failed = json("GET", "bob", STATUS + "/" + statusId("FAILED"), null, 200);
    // FAILED is a system status with priority -2, and its self link ends with its own status path.
    assertEquals(-2, failed.get("priority").getIntValue());
    assertTrue(failed.get("system").getBooleanValue());
    assertTrue(failed.get("self").getTextValue().endsWith(STATUS + "/" + statusId("FAILED")));
    text("GET", "bob", STATUS + "/99", null, 404);
  }

  @Test
  public void adminCreatesUpdatesReordersAndDeletes() throws Exception {
    String body = "{\"name\":\"RETEST\",\"colorSet\":\"blue\",\"suggestingNotes\":true}";
    // alice gets 403, and an anonymous request gets 401.
    text("POST", "alice", STATUS, body, 403);
    text("POST", null, STATUS, body, 401);
    JsonNode created = json("POST", "admin", STATUS, body, 201);
    int id = created.get("id").getIntValue();
    assertFalse(created.get("system").getBooleanValue());
    // The new status is not a system one and gets priority 3.
    assertEquals(3, created.get("priority").getIntValue());

    JsonNode updated = json("PUT", "admin", STATUS + "/" + id, "{\"name\":\"RECHECK\",\"colorSet\":\"blue\",\"suggestingNotes\":false}", 200);
    assertEquals("RECHECK", updated.get("name").getTextValue());
    assertFalse(updated.get("suggestingNotes").getBooleanValue());

    // The reorder body lists all six ids once each: the new status first, NONE (id 1) fourth and
    // PASSED fifth.
    String order = "[" + id + "," + statusId("FAILED") + "," + statusId("BLOCKED") + ",1," + statusId("PASSED") + "," + statusId("SKIPPED") + "]";
    text("POST", "admin", STATUS + "/reorder", order, 204);
    // After the reorder, the first listed status holds -6 and PASSED holds 1.
    assertEquals(-6, json("GET", "admin", STATUS + "/" + id, null, 200).get("priority").getIntValue());
    assertEquals(1, json("GET", "admin", STATUS + "/" + statusId("PASSED"), null, 200).get("priority").getIntValue());

    text("DELETE", "alice", STATUS + "/" + id, null, 403);
    text("DELETE", "admin", STATUS + "/" + id, null, 204);
    text("GET", "admin", STATUS + "/" + id, null, 404);
  }

  @Test
  public void invalidChangesAreRefused() throws Exception {
    int passed = statusId("PASSED");
    // The system status PASSED can be neither renamed nor deleted, and NONE cannot be deleted
    // either.
    text("PUT", "admin", STATUS + "/" + passed, "{\"name\":\"OK\"}", 400);
    text("DELETE", "admin", STATUS + "/" + passed, null, 400);
    text("DELETE", "admin", STATUS + "/1", null, 400);
    text("PUT", "admin", STATUS + "/99", "{\"name\":\"OK\"}", 404);
    // A blank name, the 19-character NINETEEN_CHARACTERS and a copy of the existing name PASSED
    // are each refused.
    for (String bad : new String[] {" ", "NINETEEN_CHARACTERS", "PASSED"})
      text("POST", "admin", STATUS, "{\"name\":\"" + bad + "\",\"colorSet\":\"pink\"}", 400);
    text("POST", "admin", STATUS, "{\"name\":\"GREENISH\",\"colorSet\":\"green\"}", 400);
    // A reorder list that names only two of the statuses is refused, unlike the full list above.
    text("POST", "admin", STATUS + "/reorder", "[1," + passed + "]", 400);
  }
}
