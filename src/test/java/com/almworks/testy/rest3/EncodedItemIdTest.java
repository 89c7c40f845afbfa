/*
 * Unit tests for EncodedItemId, which turns item identities into path text and back: a string id
 * full of special characters must round-trip and contain no slash, a plain number decodes as an
 * issue id, an issue key is kept as a key without an identity, and each malformed text makes the
 * constructor throw a 404 WebApplicationException.
 */
package com.almworks.testy.rest3;

import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;

import javax.ws.rs.WebApplicationException;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

public class EncodedItemIdTest {
  @Test
  public void roundTripOfIdentityWithSpecialCharacters() throws Exception {
    ItemIdentity id = ItemIdentity.stringId("qn", "a/b c+d!e`f\\g;h");
    String encoded = EncodedItemId.encode(id);
    // No slash may remain, so the encoded id fits in one URL path segment.
    assertEquals(-1, encoded.indexOf('/'));
    assertEquals(id, new EncodedItemId(encoded).decode(null));
  }

  @Test
  public void issueIdAndKey() throws Exception {
    assertEquals(CoreIdentities.issue(10001), new EncodedItemId("10001").decode(null));
    EncodedItemId key = new EncodedItemId("TST-12");
    // A key is not resolved at construction; the identity stays null and only the key is kept.
    assertNull(key.getItemIdentity());
    assertEquals("TST-12", key.getIssueKey());
  }

  @Test
  public void undecodableGives404() {
    for (String text : new String[] {"nokey", "qn!1`", "qn!1`z2", "!34"}) {
      try {
        new EncodedItemId(text);
        fail(text);
      } catch (WebApplicationException e) {
        assertEquals(text, 404, e.getResponse().getStatus());
      }
    }
  }
}
