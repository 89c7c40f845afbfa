/*
 * Base class for integration tests. Each test class starts a JiraHost before its tests and stops
 * it after them. In between, tests talk to the host over HTTP with the JDK HttpClient. send builds
 * and sends a request, text checks the status code, json parses the body, and statusId and
 * createRun use these against version 2 of the testy REST API. host is static state shared by all
 * of these helpers, so they work only between startHost and stopHost.
 */
package com.almworks.testy;

import host.JiraHost;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.AfterClass;
import org.junit.BeforeClass;

import static org.junit.Assert.assertEquals;

/**
 * Starts the stand-in Jira host from atlassian-plugin.xml on a free port with a fresh in-memory
 * database and the test host data, and calls it over HTTP.
 */
public abstract class HostTestCase {
  protected static final ObjectMapper JSON = new ObjectMapper();
  private static final HttpClient CLIENT = HttpClient.newHttpClient();
  /**
   * Counts the hosts started, so each test class gets its own H2 database name: testy1, then
   * testy2. DB_CLOSE_DELAY=-1 keeps each in-memory database alive until the JVM exits.
   */
  private static int ourDatabases;
  protected static JiraHost host;

  @BeforeClass
  public static void startHost() {
    host = JiraHost.start(Map.of(JiraHost.PORT, "0", JiraHost.DB, "jdbc:h2:mem:testy" + ++ourDatabases + ";DB_CLOSE_DELAY=-1",
      JiraHost.DATA, HostTestCase.class.getResource("/test-host-data.json").getPath()));
  }

  @AfterClass
  public static void stopHost() {
    host.stop();
  }

  /**
   * Sends a request as the user (null = anonymous) to a path under the host's base URL; a body
   * goes as JSON.
   */
  protected static HttpResponse<byte[]> send(String method, String user, String path, String body) throws Exception {
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(host.getBaseUrl() + path))
      .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
      .header("Content-Type", "application/json").header("Accept", "*/*");
    if (user != null)
      request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":x").getBytes(StandardCharsets.UTF_8)));
    return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
  }

  protected static String text(String method, String user, String path, String body, int expectedStatus) throws Exception {
    HttpResponse<byte[]> response = send(method, user, path, body);
    String text = new String(response.body(), StandardCharsets.UTF_8);
    // The assertion message includes the method, path and response body, so a wrong status also
    // shows what the server answered.
    assertEquals(method + " " + path + ": " + text, expectedStatus, response.statusCode());
    return text;
  }

  protected static int statusId(String name) throws Exception {
    for (JsonNode status : json("GET", null, "/rest/testy/2/status", null, 200)) {
      // Matches the status name exactly in the list fetched anonymously. If no status matches, the
      // test fails with the name as its message.
      if (status.get("name").getTextValue().equals(name)) return status.get("id").getIntValue();
    }
    throw new AssertionError(name);
  }

  protected static int createRun(String user, String name, long structureId) throws Exception {
    // Expects 201 and returns the id of the new run from the response.
    return json("POST", user, "/rest/testy/2/run", "{\"name\":\"" + name + "\",\"structureId\":" + structureId + "}", 201)
      .get("id").getIntValue();
  }

  protected static JsonNode json(String method, String user, String path, String body, int expectedStatus) throws Exception {
    return JSON.readTree(text(method, user, path, body, expectedStatus));
  }
}
