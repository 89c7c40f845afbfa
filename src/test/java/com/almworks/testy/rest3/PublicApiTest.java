/*
 * Drives the version 3 public API. retrieve and update resolve an item given as a key, a number or
 * issue/N, and a test run given by id, by name, or by name plus structure name, then return that
 * item's state. The runs/{run}/items paths read and write status and notes together or one at a
 * time. Three runs are set up: the two named R make a bare name lookup ambiguous, and Solo can be
 * found by name alone.
 */
package com.almworks.testy.rest3;

import com.almworks.testy.HostTestCase;

import org.codehaus.jackson.JsonNode;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class PublicApiTest extends HostTestCase {
  @Test
  public void retrieveAndUpdateResolveItemAndRun() throws Exception {
    int run = createRun("alice", "R", 1);
    createRun("alice", "Solo", 1);
    createRun("admin", "R", 3);
    JsonNode state = json("GET", null, "/rest/testy/3/retrieve?item=T-1&runId=" + run, null, 200);
    // T-1 comes back as issue!10, and the self link percent-encodes the ! as %21.
    assertEquals("issue!10", state.get("item").getTextValue());
    assertEquals("NONE", state.get("status").get("name").getTextValue());
    assertTrue(state.get("self").getTextValue().endsWith("/rest/testy/3/runs/" + run + "/items/issue%2110"));

    // The update flags make status and notes change only when asked; both are set here.
    String update = "{\"item\":\"%s\",\"testRun\":%s,\"updateStatus\":true,\"statusId\":" + statusId("PASSED")
      + ",\"updateNotes\":true,\"notes\":\"n\"}";
    // The run is given by its name R plus the structure name Plan instead of an id.
    String byNames = "{\"name\":\"R\",\"structure\":{\"name\":\"Plan\"}}";
    state = json("POST", "alice", "/rest/testy/3/update", String.format(update, "T-1", byNames), 200);
    assertEquals("PASSED", state.get("status").get("name").getTextValue());
    assertEquals("n", state.get("notes").getTextValue());
    // bob is refused with 400, and an anonymous request gets 401.
    text("POST", "bob", "/rest/testy/3/update", String.format(update, "T-1", byNames), 400);
    text("POST", null, "/rest/testy/3/update", String.format(update, "T-1", byNames), 401);
    // admin sees two structures named Plan: the name finds none
    text("POST", "admin", "/rest/testy/3/update", String.format(update, "T-1", byNames), 400);

    String retrieve = "{\"item\":\"%s\",\"testRun\":%s}";
    // The bare number 10 and the run id read back the notes written through T-1, so both name the
    // same item.
    assertEquals("n", json("POST", null, "/rest/testy/3/retrieve", String.format(retrieve, "10", "{\"id\":" + run + "}"), 200)
      .get("notes").getTextValue());
    // Solo is the only run with that name, so the name alone finds it.
    json("POST", null, "/rest/testy/3/retrieve", String.format(retrieve, "issue/11", "{\"name\":\"Solo\"}"), 200);
    // Each of these run references is refused: R alone (two runs carry that name), structure
    // references without a run name, the unknown id 999 and an empty name.
    for (String testRun : new String[] {"{\"name\":\"R\"}", "{\"structure\":{\"id\":1}}", "{\"structure\":{\"id\":1,\"name\":\"Plan\"}}",
      "{\"id\":999}", "{\"name\":\"\"}"})
      text("POST", null, "/rest/testy/3/retrieve", String.format(retrieve, "T-1", testRun), 400);
    // The unknown key T-99 gives 400 here, not 404.
    text("POST", null, "/rest/testy/3/retrieve", String.format(retrieve, "T-99", "{\"id\":" + run + "}"), 400);
  }

  @Test
  public void itemStateStatusAndNotes() throws Exception {
    int run = createRun("alice", "Items", 1);
    String item = "/rest/testy/3/runs/" + run + "/items/";
    // One PUT on the item sets both status and notes.
    JsonNode state = json("PUT", "alice", item + "T-1", "{\"status\":{\"id\":" + statusId("FAILED") + "},\"notes\":\"x\"}", 200);
    assertEquals("FAILED", state.get("status").get("name").getTextValue());
    assertEquals("x", state.get("notes").getTextValue());
    text("PUT", "bob", item + "T-1", "{\"notes\":\"y\"}", 403);

    assertEquals("FAILED", json("GET", null, item + "10/status", null, 200).get("name").getTextValue());
    assertEquals("BLOCKED", json("PUT", "alice", item + "10/status", "{\"id\":" + statusId("BLOCKED") + "}", 200).get("name").getTextValue());
    // The notes resource answers a JSON string literal with its quotes, while the PUT body is the
    // plain text y.
    assertEquals("\"x\"", text("GET", null, item + "issue!10/notes", null, 200));
    assertEquals("\"y\"", text("PUT", "alice", item + "issue!10/notes", "y", 200));
    // On this path bob gets 403, where the version 2 state endpoints answered 400.
    text("PUT", "bob", item + "10/status", "{\"id\":1}", 403);

    // An anonymous read of admin's run, of the unknown run 999 and of the undecodable item nokey
    // each gives 404.
    int hidden = createRun("admin", "Hidden", 3);
    text("GET", null, "/rest/testy/3/runs/" + hidden + "/items/T-1", null, 404);
    text("GET", null, "/rest/testy/3/runs/999/items/T-1", null, 404);
    text("GET", null, item + "nokey", null, 404);
  }
}
