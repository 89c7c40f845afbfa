/*
 * Covers the lifecycle and lookup of test runs through /rest/testy/2/run: create, read, rename,
 * delete, the canCreate check and search by name or structure. Runs are made directly with send
 * and json and through the inherited createRun helper. The delete test then queries the
 * ActiveObjects store to show that the deleted run's item states are gone as well.
 */
package com.almworks.testy.rest;

import com.almworks.testy.HostTestCase;
import com.almworks.testy.ao.ActiveObjectsEx;
import com.almworks.testy.ao.entity.ItemTestStateAO;

import java.net.http.HttpResponse;

import org.codehaus.jackson.JsonNode;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class TestRunResourceTest extends HostTestCase {
  static final String RUN = "/rest/testy/2/run";

  @Test
  public void createGetUpdateAndDelete() throws Exception {
    HttpResponse<byte[]> response = send("POST", "alice", RUN, "{\"name\":\"Sprint\",\"structureId\":1}");
    assertEquals(201, response.statusCode());
    JsonNode run = JSON.readTree(response.body());
    int id = run.get("id").getIntValue();
    // The last path segment of the Location header must equal the new id; the regex strips
    // everything up to the final slash.
    assertEquals(String.valueOf(id), response.headers().firstValue("Location").get().replaceAll(".*/", ""));
    assertEquals("Plan", run.get("structureName").getTextValue());
    assertTrue(run.get("permissions").get("canEditTestRun").getBooleanValue());
    // A second Sprint from alice with structureId 1 answers 400, yet admin's Sprint with 3 as the
    // last createRun argument succeeds just below.
    text("POST", "alice", RUN, "{\"name\":\"Sprint\",\"structureId\":1}", 400);
    text("POST", "bob", RUN, "{\"name\":\"Bob's\",\"structureId\":1}", 403);
    createRun("admin", "Sprint", 3);

    assertEquals("Sprint", json("GET", null, RUN + "/" + id, null, 200).get("name").getTextValue());
    // Both PUT and POST on the run path rename it.
    assertEquals("Sprint 2", json("PUT", "alice", RUN + "/" + id, "{\"name\":\"Sprint 2\"}", 200).get("name").getTextValue());
    assertEquals("Sprint 3", json("POST", "alice", RUN + "/" + id, "{\"name\":\"Sprint 3\"}", 200).get("name").getTextValue());
    // bob cannot rename alice's run, and the answer is 400, not 403.
    text("PUT", "bob", RUN + "/" + id, "{\"name\":\"Mine\"}", 400);

    // A stored note gives the delete an item state to remove; the final check counts
    // ItemTestStateAO rows whose C_TEST_RUN_ID is this run and expects zero.
    text("POST", "alice", "/rest/testy/2/state/" + id + "/item/notes", "{\"itemId\":\"issue/10\",\"notes\":\"n\"}", 200);
    text("DELETE", "bob", RUN + "/" + id, null, 400);
    text("DELETE", "alice", RUN + "/" + id, null, 204);
    text("GET", null, RUN + "/" + id, null, 404);
    assertEquals(0, host.getComponent(ActiveObjectsEx.class).find(ItemTestStateAO.class, ActiveObjectsEx.whereEq("C_TEST_RUN_ID", id)).size());
  }

  @Test
  public void canCreateAndSearch() throws Exception {
    // canCreate is answered per user as plain text: alice may create a run on structure 1 and bob
    // may not.
    assertEquals("true", text("GET", "alice", RUN + "/canCreate?structure=1", null, 200));
    assertEquals("false", text("GET", "bob", RUN + "/canCreate?structure=1", null, 200));
    for (String name : new String[] {"Alpha", "Alpine", "Beta"}) createRun("alice", name, 1);
    // Of Alpha, Alpine and Beta, the name prefix Al matches two.
    assertEquals(2, json("GET", null, RUN + "/search?name=Al", null, 200).size());
    assertEquals(1, json("GET", null, RUN + "/search?name=Al&maxResults=1", null, 200).size());
    // A leading dash sorts by name descending, so Alpine comes before Alpha.
    assertEquals("Alpine", json("GET", null, RUN + "/search?name=Al&sort=-name", null, 200).get(0).get("name").getTextValue());
    JsonNode byStructure = json("GET", null, RUN + "/search?structure=1&sort=id&maxResults=2", null, 200);
    assertEquals(2, byStructure.size());
    assertEquals("Alpha", byStructure.get(0).get("name").getTextValue());
    // A sort on size, a name combined with a structure, and a search with neither each answer 400.
    text("GET", null, RUN + "/search?name=Al&sort=size", null, 400);
    text("GET", null, RUN + "/search?name=Al&structure=1", null, 400);
    text("GET", null, RUN + "/search", null, 400);
  }
}
