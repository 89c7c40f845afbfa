/*
 * Fetches the status admin page: admin gets the HTML titled Test Statuses that points at
 * rest/testy/2/status, alice gets 403, an anonymous request gets 401, and a POST gets 405.
 */
package com.almworks.testy.web;

import com.almworks.testy.HostTestCase;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

public class AdminPageTest extends HostTestCase {
  static final String PAGE = "/secure/admin/StructureTestyStatuses.jspa";

  @Test
  public void onlyJiraAdminsGetThePageByGet() throws Exception {
    String page = text("GET", "admin", PAGE, null, 200);
    assertTrue(page, page.contains("<title>Test Statuses</title>") && page.contains("rest/testy/2/status"));
    text("GET", "alice", PAGE, null, 403);
    text("GET", null, PAGE, null, 401);
    text("POST", "admin", PAGE, null, 405);
  }
}
