/*
 * Manages the set of test statuses stored as Active Objects rows, serving every read from one
 * cached list and writing changes straight to the database. The cache loader maps each row to a
 * TestStatus and appends the built-in NONE status, so lookups by id, name or color set are linear
 * scans of that list. Create, update, reorder and delete validate against the cached list, persist
 * through ActiveObjectsEx, then invalidate the cache and record a change for the testy statuses
 * identity in the item tracker. Failure messages come from the current user's i18n helper.
 */
package com.almworks.testy.ao;

import com.almworks.jira.structure.api.StructureComponents;
import com.almworks.jira.structure.api.item.ItemTracker;
import com.almworks.jira.structure.api.lifecycle.CachingComponent;
import com.almworks.structure.commons.platform.Cache;
import com.almworks.structure.commons.platform.CommonCacheSettings;
import com.almworks.structure.commons.platform.SyncToolsFactory;
import com.almworks.testy.ao.entity.TestStatusAO;
import com.almworks.testy.dark.DisableSystemStatusProtection;
import com.almworks.testy.data.TestStatus;
import com.almworks.testy.data.TestStatusDataService;
import com.almworks.testy.item.TestyIdentities;
import com.atlassian.fugue.Option;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.java.ao.DBParam;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestStatusDataServiceImpl implements TestStatusDataService, CachingComponent {
  private static final Logger logger = LoggerFactory.getLogger(TestStatusDataServiceImpl.class);

  // single key under which the whole list of statuses is cached
  private static final String ALL_KEY = "*";

  private final ActiveObjectsEx myActiveObjects;
  private final JiraAuthenticationContext myAuthenticationContext;
  /**
   * The attribute service is cast so that its caches can be cleared after a status is deleted; a
   * service that is not a CachingComponent makes the constructor throw ClassCastException.
   */
  private final CachingComponent myStructureAttributeService;
  private final ItemTracker myItemTracker;

  /**
   * Filled lazily by AllTestStatusesLoader on the first read after creation or invalidation.
   */
  private final Cache<String, List<TestStatus>> myAllStatusesCache;

  public TestStatusDataServiceImpl(ActiveObjectsEx activeObjects, JiraAuthenticationContext authenticationContext,
      SyncToolsFactory syncToolsFactory, StructureComponents structureComponents, ItemTracker itemTracker)
  {
    myActiveObjects = activeObjects;
    myAuthenticationContext = authenticationContext;
    myStructureAttributeService = (CachingComponent) structureComponents.getAttributeService();
    myItemTracker = itemTracker;
    myAllStatusesCache = syncToolsFactory
        .getCache("com.almworks.testy.testStatusAll", CommonCacheSettings.slowlyExpiring("structure.testy.statuses.cache.timeout"),
            new AllTestStatusesLoader());
  }

  @Override
  @NotNull
  public List<TestStatus> getAllTestStatuses() {
    return getStatusesFromCache();
  }

  @Override
  @NotNull
  public Option<TestStatus> getStatusById(int id) {
    // The first match in the cached list wins, and NONE is in that list, so its id resolves here
    // too.
    for (TestStatus status : getStatusesFromCache()) {
      if (status.getId() == id)
        return Option.some(status);
    }
    return Option.none();
  }

  @Override
  @NotNull
  public Option<TestStatus> getStatusByName(String name) {
    for (TestStatus status : getStatusesFromCache()) {
      // Exact, case-sensitive comparison against every cached status, including NONE.
      if (status.getName().equals(name))
        return Option.some(status);
    }
    return Option.none();
  }

  @NotNull
  private Option<TestStatus> getStatusByColorSet(String colorSet) {
    // Used only to keep color sets unique when creating or updating a status.
    for (TestStatus status : getStatusesFromCache()) {
      if (status.getColorSet().equals(colorSet))
        return Option.some(status);
    }
    return Option.none();
  }

  private TestStatusAO getStatusByIdUncached(int id) {
    // Bypasses the cache and returns the live row, so callers can modify and save it; null when no
    // row has this id.
    return myActiveObjects.get(TestStatusAO.class, id);
  }

  @Override
  @NotNull
  public Result<TestStatus> createTestStatus(String name, String colorSet, boolean suggestingNotes) {

    // Name checks run against the cached list, so a status created elsewhere is only seen after
    // the cache is invalidated.
    Result<TestStatus> result = validateStatusName(name);
    if (!result.isValid()) return result;

    if (getStatusByColorSet(colorSet).isDefined())
      return Result.fail(getI18n().getText("testy.status.by.color-set.already.exists", colorSet));

    TestStatusAO newStatus = createTestStatusInner(name, colorSet, suggestingNotes);
    // the id of the NONE status is reserved, so a row that got it is recreated
    if (newStatus.getID() == TestStatus.NONE.getId()) {
      myActiveObjects.delete(newStatus);
      newStatus = createTestStatusInner(name, colorSet, suggestingNotes);
    }
    myAllStatusesCache.invalidate(ALL_KEY);
    recordTestyStatusesChanged();
    return Result.success(fromStatusAo(newStatus));
  }

  @NotNull
  private Result<TestStatus> validateStatusName(@Nullable String name) {
    if (StringUtils.isBlank(name))
      return Result.fail(getI18n().getText("testy.status.empty-name"));

    // The length is counted in Java chars, so the limit of 18 applies to UTF-16 code units.
    if (name.length() > 18)
      return Result.fail(getI18n().getText("testy.status.too-big-name", 18));

    if (getStatusByName(name).isDefined()) {
      return Result.fail(getI18n().getText("testy.status.by.name.already.exists", name));
    }
    return Result.success(null);
  }

  private TestStatusAO createTestStatusInner(String name, String colorSet, boolean suggestingNotes) {
    // Every value in the list replaces MIN_VALUE because the list always holds at least NONE. For
    // example, priorities -2, 1 and 3 give the new row priority 4, and selector orders 0 and 2
    // give order 3.
    int maxPriority = Integer.MIN_VALUE;
    int maxSelectorOrder = 0;
    for (TestStatus status : getStatusesFromCache()) {
      maxPriority = Math.max(maxPriority, status.getPriority());
      maxSelectorOrder = Math.max(maxSelectorOrder, status.getSelectorOrder());
    }

    // Rows created here are always marked non-system.
    return myActiveObjects.create(TestStatusAO.class,
        new DBParam("C_NAME", name),
        new DBParam("C_COLOR_SET", colorSet),
        new DBParam("C_PRIORITY", (maxPriority + 1)),
        new DBParam("C_SYSTEM", false),
        new DBParam("C_SUGGESTING_NOTES", suggestingNotes),
        new DBParam("C_SELECTOR_ORDER", (maxSelectorOrder + 1)));
  }

  @Override
  @NotNull
  public Result<TestStatus> updateStatus(int id, String name, String colorSet, @Nullable Boolean suggestingNotes) {
    // NONE has no database row, so it is refused before any lookup.
    if (id == TestStatus.NONE.getId()) {
      return Result.fail(getI18n().getText("testy.status.cannot.change.system"));
    }
    TestStatusAO statusById = getStatusByIdUncached(id);
    if (statusById == null) {
      return Result.fail(Result.ErrorType.NOT_FOUND, getI18n().getText("testy.status.by.id.does.not.exist", id));
    }

    if(DisableSystemStatusProtection.isSystemStatus(statusById))
      return Result.fail(getI18n().getText("testy.status.cannot.change.system"));

    // A null name keeps the current one, and an unchanged name skips validation, which would
    // otherwise fail on the status's own name.
    if (name != null && !name.equals(statusById.getName())) {
      Result<TestStatus> result = validateStatusName(name);
      if (!result.isValid()) return result;

      statusById.setName(name);
    }

    // As with the name, a null or unchanged color set skips the uniqueness check.
    if (colorSet != null && !colorSet.equals(statusById.getColorSet())) {
      if (getStatusByColorSet(colorSet).isDefined())
        return Result.fail(getI18n().getText("testy.status.by.color-set.already.exists", colorSet));

      statusById.setColorSet(colorSet);
    }

    // The XOR is true only when the new flag differs; the null check comes first so unboxing
    // cannot throw.
    if (suggestingNotes != null && (suggestingNotes ^ statusById.isSuggestingNotes())) {
      statusById.setSuggestingNotes(suggestingNotes);
    }

    // Saved even when no field changed, and the cache is invalidated either way.
    statusById.save();
    myAllStatusesCache.invalidate(ALL_KEY);
    recordTestyStatusesChanged();
    return Result.success(fromStatusAo(statusById));
  }

  @Override
  @NotNull
  public Result<Void> reorderStatuses(List<Integer> order) {
    List<TestStatus> allStatuses = getAllTestStatuses();
    // With equal sizes and every known id present, the order must be a permutation of the current
    // ids, NONE included.
    if (order.size() != allStatuses.size()) {
      return Result.fail(getI18n().getText("testy.status.cannot.reorder.list.changed"));
    }
    for (TestStatus status : allStatuses) {
      if (!order.contains(status.getId())) {
        return Result.fail(getI18n().getText("testy.status.cannot.reorder.list.changed"));
      }
    }

    // statuses before NONE get negative priorities, statuses after it start from 1
    int index = -order.size();
    for (Integer orderId : order) {
      if(orderId == TestStatus.NONE.getId()) {
        index = 1;
        continue;
      }
      TestStatusAO statusAO = getStatusByIdUncached(orderId);
      // A row deleted since the list was cached is skipped without failing the reorder.
      if(statusAO == null) continue;
      statusAO.setPriority(index++);
      statusAO.save();
    }
    myAllStatusesCache.invalidate(ALL_KEY);
    recordTestyStatusesChanged();
    return Result.success(null);
  }

  @Override
  @NotNull
  public Result<Void> deleteStatus(int statusId) {
    // NONE has no row to delete.
    if (statusId == TestStatus.NONE.getId()) {
      return Result.fail(getI18n().getText("testy.status.cannot.delete.system"));
    }
    TestStatusAO statusById = getStatusByIdUncached(statusId);
    if (statusById == null) {
      return Result.fail(Result.ErrorType.NOT_FOUND, getI18n().getText("testy.status.by.id.does.not.exist", statusId));
    }
    if(DisableSystemStatusProtection.isSystemStatus(statusById))
      return Result.fail(getI18n().getText("testy.status.cannot.delete.system"));

    myActiveObjects.delete(statusById);
    myAllStatusesCache.invalidate(ALL_KEY);
    // Only deletion clears the attribute service's caches.
    myStructureAttributeService.clearCaches();
    recordTestyStatusesChanged();
    return Result.success(null);
  }

  private I18nHelper getI18n() {
    return myAuthenticationContext.getI18nHelper();
  }

  @NotNull
  private static TestStatus fromStatusAo(TestStatusAO ao) {
    return new TestStatus(ao.getID(), ao.getName(), ao.getColorSet(), ao.getPriority(), DisableSystemStatusProtection.isSystemStatus(ao),
        ao.isSuggestingNotes(), ao.getSelectorOrder());
  }

  @NotNull
  private List<TestStatus> getStatusesFromCache() {
    List<TestStatus> statuses = null;
    try {
      // On a load failure the warning is logged without the exception, and the NONE-only fallback
      // below is used.
      statuses = myAllStatusesCache.get(ALL_KEY);
    } catch (Cache.LoadException e) {
      logger.warn("Failed to load all test statuses");
    }
    // With only NONE returned, lookups still find it and new statuses compute priority and
    // selector order from it alone.
    if (statuses == null) return Collections.singletonList(TestStatus.NONE);

    // The loader always appends NONE, so a loaded list is never empty.
    assert !statuses.isEmpty();
    return statuses;
  }

  @Override
  public void clearCaches() {
    // ALL_KEY is the only entry this cache ever holds.
    myAllStatusesCache.invalidate(ALL_KEY);
  }

  /**
   * No per-user data is cached, so there is nothing to clear.
   */
  public void clearUserCaches(@NotNull ApplicationUser applicationUser) {}

  private void recordTestyStatusesChanged() {
    myItemTracker.recordChange(TestyIdentities.testyStatuses());
  }

  /**
   * The key is ignored; each load reads every row and appends NONE last, so NONE always follows
   * the stored statuses in the list.
   */
  private class AllTestStatusesLoader implements Cache.Loader<String, List<TestStatus>> {
    @Override
    @NotNull
    public List<TestStatus> load(@NotNull String key) {
      List<TestStatus> statuses = new ArrayList<>();
      for (TestStatusAO status : myActiveObjects.find(TestStatusAO.class)) {
        statuses.add(fromStatusAo(status));
      }
      statuses.add(TestStatus.NONE);
      return statuses;
    }
  }
}
