/*
 * Shared helpers for the public REST resources. They include thin wrappers around AbstractResource
 * responses, quoting of JSON strings, turning item ids and issue keys into ItemIdentity, and
 * structure permission checks. Bad input comes back as InvalidInquireException for the caller to
 * report. A failed permission check throws WebApplicationException, which already carries the
 * error response, so a resource can call it inline and stop the request.
 */
package com.almworks.testy.rest3;

import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.permissions.PermissionLevel;
import com.almworks.jira.structure.api.structure.StructureManager;
import com.almworks.testy.rest.AbstractResource;

import java.text.ParseException;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringEscapeUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Helpers of the public API. Responses are made as AbstractResource makes them.
 */
public class TestyApiUtil {
  /**
   * A missing permission on the run's structure is reported as 403.
   */
  public static final CheckPermission DEFAULT_CHECK_PERMISSION = new CheckPermission(Response.Status.FORBIDDEN);

  public static Response badRequest(String error) {
    return AbstractResource.badRequest(error);
  }

  public static Response forbidden(String error) {
    return AbstractResource.forbidden(error);
  }

  public static Response notFound(String error) {
    return AbstractResource.notFound(error);
  }

  /**
   * Delegates to AbstractResource.ok and adds nothing of its own.
   */
  public static Response okNoCache(Object entity) {
    return AbstractResource.ok(entity);
  }

  /**
   * The text as a quoted JSON string; null gives "".
   */
  public static String stringToJson(String text) {
    // Example: the text he said "hi" becomes "he said \"hi\"", surrounding quotes included.
    return "\"" + StringEscapeUtils.escapeJson(text == null ? "" : text) + "\"";
  }

  @NotNull
  public static ItemIdentity parseItemIdentity(String itemId) throws InvalidInquireException {
    try {
      // ItemIdentity.parse reports bad text with a checked ParseException. It is wrapped here,
      // with the cause kept, so callers deal with a single exception type.
      return ItemIdentity.parse(itemId);
    } catch (ParseException e) {
      throw new InvalidInquireException("Cannot parse item identity '" + itemId + "'", e);
    }
  }

  @NotNull
  public static ItemIdentity resolveIssueKey(SearchServiceWrapper searchService, String issueKey) throws InvalidInquireException {
    // A null key and an unknown key both come back as null here and end in the same not-found
    // error.
    Long issueId = searchService.findIssueIdByKey(issueKey);
    if (issueId == null) throw new InvalidInquireException("Issue '" + issueKey + "' is not found");
    // Turns the numeric issue id into Structure's identity for an issue.
    return CoreIdentities.issue(issueId);
  }

  /**
   * Fails with a WebApplicationException carrying the given status when the current user's
   * permission on a structure is below the one required.
   */
  public static class CheckPermission {
    /**
     * The HTTP status used for every failed check of this instance.
     */
    private final Response.Status myFailureStatus;

    public CheckPermission(Response.Status failureStatus) {
      myFailureStatus = failureStatus;
    }

    public void ensureView(StructureManager structureManager, long structureId) {
      ensure(structureManager, structureId, PermissionLevel.VIEW, "User has no view permission for the test run's structure");
    }

    public void ensureEdit(StructureManager structureManager, long structureId) {
      ensure(structureManager, structureId, PermissionLevel.EDIT, "User has no edit permission for the test run's structure");
    }

    private void ensure(StructureManager structureManager, long structureId, PermissionLevel required, String message) {
      // A null level is treated as no access. Otherwise the level must include the required one; a
      // user with only VIEW fails ensureEdit.
      PermissionLevel level = structureManager.getStructurePermission(structureId);
      if (level == null || !level.includes(required))
        throw new WebApplicationException(AbstractResource.error(myFailureStatus, message));
    }
  }
}
