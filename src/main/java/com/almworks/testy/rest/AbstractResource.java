/*
 * Base class for the plugin's REST resources. It holds the Testy data service, the Structure
 * manager, the Jira authentication context and the Structure plugin helper that subclasses pass
 * in. It also provides static builders for JAX-RS responses and instance permission checks. Error
 * and ok responses share one no-cache, no-store header, and error bodies are plain text. The
 * permission checks test the license first and then the input. The run checks load the run through
 * the data service before comparing the user's structure permission with EDIT.
 */
package com.almworks.testy.rest;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.permissions.PermissionLevel;
import com.almworks.jira.structure.api.structure.StructureManager;
import com.almworks.testy.data.ReadOnlyTestRun;
import com.almworks.testy.data.TestyDataService;
import com.almworks.testy.license.LicenseHelper;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.util.I18nHelper;

import java.net.URI;
import java.text.ParseException;

import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AbstractResource {
  private final TestyDataService myDataService;
  private final StructureManager myStructureManager;
  private final JiraAuthenticationContext myAuthenticationContext;
  private final StructurePluginHelper myStructurePluginHelper;

  public AbstractResource(TestyDataService dataService, StructureManager structureManager,
    JiraAuthenticationContext authenticationContext, StructurePluginHelper helper)
  {
    myDataService = dataService;
    myStructureManager = structureManager;
    myAuthenticationContext = authenticationContext;
    myStructurePluginHelper = helper;
  }

  /**
   * All error and ok responses reuse this one instance. It is set up once in the static block
   * below, so changing it later would change every response.
   */
  private final static CacheControl NO_CACHE = new CacheControl();
  static {
    NO_CACHE.setNoCache(true);
    NO_CACHE.setNoStore(true);
  }

  public static Response error(Response.Status status, String error) {
    return Response.status(status)
      .cacheControl(NO_CACHE)
      .type(MediaType.TEXT_PLAIN_TYPE)
      .entity(error)
      .build();
  }

  public static Response badRequest(String error) {
    return error(Response.Status.BAD_REQUEST, error);
  }

  public static Response notFound(String error) {
    return error(Response.Status.NOT_FOUND, error);
  }

  public static Response forbidden(String error) {
    return error(Response.Status.FORBIDDEN, error);
  }

  public static Response ok(Object entity) {
    return Response.ok(entity).cacheControl(NO_CACHE).build();
  }

  public static Response created(URI uri, Object entity) {
    return Response.created(uri).entity(entity).build();
  }

  public static Response noContent() {
    return Response.noContent().build();
  }

  /**
   * A null identity encodes as an empty string, so the result is never null.
   */
  @NotNull
  public static String encodeItemIdentity(@Nullable ItemIdentity id) {
    return id == null ? "" : id.toString();
  }

  /**
   * Returns null both for a null argument and for text that ItemIdentity.parse rejects, so one
   * null check lets a caller treat the id as invalid.
   */
  @Nullable
  public static ItemIdentity decodeItemIdentity(@Nullable String itemId) {
    if (itemId == null)
      return null;
    try {
      return ItemIdentity.parse(itemId);
    } catch (ParseException e) {
      return null;
    }
  }

  /**
   * A null structure id or an anonymous user is refused before any structure lookup. The last
   * comparison passes when the user's permission ranks at or above EDIT in PermissionLevel's
   * ordering; for example, EDIT itself passes.
   */
  protected boolean canCreateTestRun(Long structureId) {
    if (!isLicensed())
      return false;

    if (structureId == null)
      return false;

    if (!myAuthenticationContext.isLoggedInUser())
      return false;

    PermissionLevel structurePermission = myStructureManager.getStructurePermission(structureId);
    return PermissionLevel.EDIT.compareTo(structurePermission) <= 0;
  }

  protected boolean canEditTestRun(int testRunId) {
    return isLicensed() && canChangeStatuses(testRunId);
  }

  /**
   * An unknown run id gives false. A run whose structure id is 0 has no structure, so it passes
   * without a permission lookup. Unlike canCreateTestRun, this check does not test for a logged-in
   * user.
   */
  protected boolean canChangeStatuses(int testRunId) {
    if (!isLicensed()) {
      return false;
    }

    ReadOnlyTestRun run = getDataService().getTestRunById(testRunId);
    if (run == null) {
      return false;
    }

    if (run.getStructureId() == 0) {
      return true;
    }

    PermissionLevel structurePermission = myStructureManager.getStructurePermission(run.getStructureId());
    return PermissionLevel.EDIT.compareTo(structurePermission) <= 0;
  }

  public TestyDataService getDataService() {
    return myDataService;
  }

  protected I18nHelper getI18n() {
    return myAuthenticationContext.getI18nHelper();
  }

  /**
   * Builds the 400 reply for a missing request body, with the message localised for the current
   * user.
   */
  protected Response emptyRequest() {
    return badRequest(getI18n().getText("testy.error.rest.empty.request"));
  }

  protected StructureManager getStructureManager() {
    return myStructureManager;
  }

  protected boolean isLoggedInUser() {
    return myAuthenticationContext.isLoggedInUser();
  }

  protected boolean isLicensed() {
    return LicenseHelper.isLicensed();
  }

  protected boolean isStructureAvailable() {
    return myStructurePluginHelper.isStructureAvailableToCurrentUser();
  }
}
