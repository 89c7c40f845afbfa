/*
 * Exercises the version 2 test state endpoints against a running host: setting an item's status
 * and notes in a run, setting one status over a whole forest subtree, dropping states when an
 * issue is deleted, and two service endpoints. Each test creates its own run with the inherited
 * createRun helper. It writes through /rest/testy/2/state/{run} and then reads back through the
 * version 3 runs/items paths, which checks both APIs against the same stored state.
 */
package com.almworks.testy.rest;

import com.almworks.testy.HostTestCase;

import org.codehaus.jackson.JsonNode;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class IssueTestStateResourceTest extends HostTestCase {
  @Test
  public void itemStatusAndNotes() throws Exception {
    int run = createRun("alice", "Items", 1);
    String state = "/rest/testy/2/state/" + run;
    int passed = statusId("PASSED");
    JsonNode set = json("POST", "alice", state + "/item/status", "{\"itemId\":\"issue/11\",\"statusId\":" + passed + "}", 200);
    assertEquals("issue/11", set.get("itemId").getTextValue());
    assertEquals(passed, set.get("statusId").getIntValue());
    // Each of these answers 400: bob writing to alice's run, an unknown status id 99, and an item
    // given as the issue key T-2 instead of the issue/N form.
    text("POST", "bob", state + "/item/status", "{\"itemId\":\"issue/11\",\"statusId\":" + passed + "}", 400);
    text("POST", "alice", state + "/item/status", "{\"itemId\":\"issue/11\",\"statusId\":99}", 400);
    text("POST", "alice", state + "/item/status", "{\"itemId\":\"T-2\",\"statusId\":" + passed + "}", 400);
    json("POST", "alice", state + "/item/notes", "{\"itemId\":\"issue/11\",\"notes\":\"fine\"}", 200);

    // The state written under issue/11 is read back by the key T-2, so the lookup must map T-2 to
    // issue 11 in the test data.
    JsonNode item = json("GET", null, "/rest/testy/3/runs/" + run + "/items/T-2", null, 200);
    assertEquals("PASSED", item.get("status").get("name").getTextValue());
    assertEquals("fine", item.get("notes").getTextValue());
  }

  @Test
  public void forestStatusSetsTheSubtree() throws Exception {
    int run = createRun("alice", "Forest", 1);
    int failed = statusId("FAILED");
    // The request must carry the forest's current signature, so it is fetched first; sending that
    // signature plus one gets 409 below.
    int signature = json("GET", null, "/rest/structure/2.0/forest/1", null, 200).get("signature").getIntValue();
    String request = "{\"forestSpec\":{\"structureId\":1},\"signature\":%d,\"rowId\":%d,\"statusId\":" + failed + "}";
    String path = "/rest/testy/2/state/" + run + "/forest/status";
    // Row 1 is T-1, and its subtree is T-1, T-2, T-3 and the generator row, so the response holds
    // 4 states.
    JsonNode states = json("POST", "alice", path, String.format(request, signature, 1), 200);
    assertEquals(4, states.size());
    text("POST", "alice", path, String.format(request, signature + 1, 1), 409);
    text("POST", "alice", path, String.format(request, signature, 99), 400);
    // The generator row inside row 1's subtree got FAILED.
    assertEquals("FAILED", json("GET", null, "/rest/testy/3/runs/" + run + "/items/generator!1/status", null, 200).get("name").getTextValue());
    // Item 13 is T-4 (see the deletion test), which is row 5 and lies outside row 1's subtree, so
    // it stays NONE.
    assertEquals("NONE", json("GET", null, "/rest/testy/3/runs/" + run + "/items/13/status", null, 200).get("name").getTextValue());
  }

  @Test
  public void deletedIssueLosesItsStates() throws Exception {
    int run = createRun("alice", "Deletion", 1);
    // Notes for issue/13 give the run a stored state for that issue before T-4 is deleted as
    // admin.
    text("POST", "alice", "/rest/testy/2/state/" + run + "/item/notes", "{\"itemId\":\"issue/13\",\"notes\":\"gone\"}", 200);
    text("DELETE", "admin", "/rest/api/2/issue/T-4", null, 204);
    // Item 13 is still found by its numeric id after the deletion, but its notes read as null, so
    // the run's state for the issue went with it.
    JsonNode state = json("GET", null, "/rest/testy/3/runs/" + run + "/items/13", null, 200);
    assertTrue(state.get("notes").isNull());
  }

  @Test
  public void licensedAndRestBrowser() throws Exception {
    // The licensed endpoint answers the bare text true, and rest-browser serves a Swagger 2.0
    // document even to bob.
    assertEquals("true", text("GET", null, "/rest/testy/2/licensed", null, 200));
    assertEquals("2.0", json("GET", "bob", "/rest/testy/2/rest-browser", null, 200).get("swagger").getTextValue());
  }
}
