/*
 * Stores and serves the state of each item within a test run, and the test runs themselves, in
 * ActiveObjects tables. Reads of row states and runs go through two caches whose loaders query the
 * database. Writes go straight to the entities, then invalidate the affected cache entries and
 * record a change with the item tracker so dependent views refresh. Row state keys are
 * "testRunId|item" strings that StateLoader parses back. The component listens for issue events
 * between startComponent and stopComponent, and deletes the stored states of issues that are
 * deleted.
 */
package com.almworks.testy.ao;

import com.almworks.integers.LongCollector;
import com.almworks.integers.LongOpenHashSet;
import com.almworks.integers.LongSet;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.event.IssueChangeEvent;
import com.almworks.jira.structure.api.event.IssueEventBridge;
import com.almworks.jira.structure.api.event.IssueListener;
import com.almworks.jira.structure.api.event.JiraChangeEvent;
import com.almworks.jira.structure.api.event.JiraChangeType;
import com.almworks.jira.structure.api.forest.ForestService;
import com.almworks.jira.structure.api.forest.ForestSource;
import com.almworks.jira.structure.api.forest.ForestSpec;
import com.almworks.jira.structure.api.forest.raw.Forest;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemIdentitySet;
import com.almworks.jira.structure.api.item.ItemTracker;
import com.almworks.jira.structure.api.lifecycle.CachingComponent;
import com.almworks.jira.structure.api.row.RowManager;
import com.almworks.jira.structure.api.util.La;
import com.almworks.jira.structure.api.util.SimpleCallable;
import com.almworks.structure.commons.lifecycle.LifecycleAwareComponent;
import com.almworks.structure.commons.platform.Cache;
import com.almworks.structure.commons.platform.SyncToolsFactory;
import com.almworks.testy.ao.ActiveObjectsEx.Where;
import com.almworks.testy.ao.entity.ItemTestStateAO;
import com.almworks.testy.ao.entity.TestRunAO;
import com.almworks.testy.data.ReadOnlyTestRun;
import com.almworks.testy.data.TestStatus;
import com.almworks.testy.data.TestStatusDataService;
import com.almworks.testy.data.TestyDataService;
import com.almworks.testy.data.TestyRowState;
import com.almworks.testy.item.TestyIdentities;
import com.atlassian.fugue.Option;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;

import java.text.ParseException;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.StreamSupport;

import net.java.ao.DBParam;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.almworks.structure.commons.platform.CommonCacheSettings.slowlyExpiring;
import static com.almworks.testy.ao.ActiveObjectsEx.whereEq;
import static com.almworks.testy.ao.ActiveObjectsEx.whereIn;
import static com.almworks.testy.ao.ActiveObjectsEx.whereStartsWith;

public class TestyDataServiceImpl extends LifecycleAwareComponent implements TestyDataService, IssueListener, CachingComponent {
  private static final Logger logger = LoggerFactory.getLogger(TestyDataServiceImpl.class);
  /**
   * Sort clause shared by all three run listings, so results always come back ordered by name
   * ascending.
   */
  private static final String TEST_RUNS_ORDER = "C_NAME asc";
  /**
   * Turns entities into TestRunData views; a null entity maps to null instead of throwing.
   */
  private static final La<TestRunAO, ReadOnlyTestRun> TO_MODEL = new La<TestRunAO, ReadOnlyTestRun>() {
    @Override
    public ReadOnlyTestRun la(TestRunAO testRunAO) {
      return testRunAO == null ? null : new TestRunData(testRunAO);
    }
  };
  /**
   * Upper bound on values in one IN clause; for example 2500 structure ids are queried as three
   * batches of 1000, 1000 and 500.
   */
  private static final int MAX_WHERE_PARAMS = 1000;

  private final ActiveObjectsEx myActiveObjects;
  private final IssueEventBridge myEventBridge;
  private final JiraAuthenticationContext myAuthenticationContext;
  private final RowManager myRowManager;
  private final ForestService myForestService;
  private final ItemTracker myItemTracker;
  private final TestStatusDataService myTestStatusDataService;

  /**
   * Keyed by getStateCacheKey strings; an empty Option records that no state row exists, so misses
   * are cached as well as hits.
   */
  private final Cache<String, Option<TestyRowStateForCache>> myStateCache;
  /**
   * Keyed by run id; Option.none caches the fact that the run does not exist.
   */
  private final Cache<Integer, Option<TestRunData>> myTestRunCache;

  public TestyDataServiceImpl(ActiveObjectsEx activeObjects, IssueEventBridge eventBridge,
    JiraAuthenticationContext authenticationContext, RowManager rowManager, ItemTracker itemTracker,
    SyncToolsFactory syncToolsFactory, ForestService forestService, TestStatusDataService testStatusDataService)
  {
    myActiveObjects = Preconditions.checkNotNull(activeObjects);
    myEventBridge = Preconditions.checkNotNull(eventBridge);
    myAuthenticationContext = Preconditions.checkNotNull(authenticationContext);
    myRowManager = Preconditions.checkNotNull(rowManager);
    myItemTracker = Preconditions.checkNotNull(itemTracker);
    myForestService = Preconditions.checkNotNull(forestService);
    myTestStatusDataService = Preconditions.checkNotNull(testStatusDataService);

    myStateCache = syncToolsFactory.getCache(
      "com.almworks.testy.rowCache",
      slowlyExpiring("structure.testy.row.cache.timeout"),
      new StateLoader());

    myTestRunCache = syncToolsFactory.getCache(
      "com.almworks.testy.testRunCache",
      slowlyExpiring("structure.testy.testRun.cache.timeout"),
      new TestRunLoader());
  }

  @Nullable
  @Override
  public TestyRowState getItemState(ItemIdentity itemId, int testRunId) {
    // Non-positive run ids and null items never reach the cache and simply yield no state.
    if (testRunId <= 0 || itemId == null) return null;
    String key = getStateCacheKey(itemId, testRunId);
    Option<TestyRowStateForCache> option = null;
    try {
      option = myStateCache.get(key);
    } catch (Cache.LoadException e) {
      // A loader failure is logged and treated the same as having no state.
      logger.warn("Failed to load row state for {}", key);
      return null;
    }
    if (option == null || option.isEmpty())
      return null;
    // The cache stores only the status id, resolved here on each read; an id the status service no
    // longer knows falls back to TestStatus.NONE.
    TestStatus status = myTestStatusDataService.getStatusById(option.get().myStatusId).getOrElse(TestStatus.NONE);
    return new TestyRowState(status, option.get().myAuthor, option.get().myNotes);
  }

  @Override
  public Result<TestStatus> updateItemStatus(ItemIdentity itemId, final int testRunId, int statusId) {
    Option<TestStatus> statusById = myTestStatusDataService.getStatusById(statusId);
    // An unknown status id is rejected before anything is written.
    if (statusById.isEmpty()) {
      return Result.fail(getI18n().getText("testy.status.by.id.does.not.exist", statusId));
    }
    // An existing row is updated in place; otherwise a new row is created with these status and no
    // notes.
    ItemTestStateAO state = loadState(testRunId, itemId);
    if (state == null) {
      createNewIssueTestRun(itemId, testRunId, statusId, null);
    } else {
      state.setStatusId(statusId);
      saveUpdatedState(state);
    }
    // Invalidation comes after the write so the next getItemState reloads the new value rather
    // than a stale cached one.
    reportChange(itemId, testRunId);
    return Result.success(statusById.get());
  }

  /**
   * When no row exists, one is created with status NONE and these notes; the return value tells
   * whether a row already existed, not whether the save worked.
   */
  public boolean updateItemNotes(ItemIdentity id, int testRunId, String text) {
    ItemTestStateAO state = loadState(testRunId, id);
    boolean found = state != null;
    if (!found) {
      createNewIssueTestRun(id, testRunId, TestStatus.NONE.getId(), text);
    } else {
      state.setNotes(text);
      saveUpdatedState(state);
    }
    reportChange(id, testRunId);
    return found;
  }

  private void reportChange(ItemIdentity id, int testRunId) {
    // Drops only this item's key in this run, then tells the tracker the item changed.
    myStateCache.invalidate(getStateCacheKey(id, testRunId));
    myItemTracker.recordChange(id);
  }

  private void recordTestRunItemChange(int testRunId) {
    myItemTracker.recordChange(TestyIdentities.testRun(testRunId));
  }

  @NotNull
  private String getStateCacheKey(ItemIdentity id, int testRunId) {
    // For run 7 the key is "7|" followed by the identity's toString; the run id holds no '|', so
    // StateLoader splits at the first '|' even if the identity text contains one.
    return testRunId + "|" + id;
  }

  private String getCurrentUser() {
    return myAuthenticationContext.getUser().getKey();
  }

  @Override
  protected void stopComponent() throws Exception {
    myEventBridge.removeListener(this);
  }

  @Override
  protected void startComponent() throws Exception {
    // Registers for issue events; stopComponent removes the same listener.
    myEventBridge.addListener(this);
  }

  @Override
  public void onIssueChanged(@NotNull JiraChangeEvent event) {
    // Only issue events are handled; other Jira changes are ignored.
    if (!(event instanceof IssueChangeEvent))
      return;
    if (JiraChangeType.ISSUE_DELETED.equals(event.getChangeType())) {
      int deleted = myActiveObjects.delete(ItemTestStateAO.class, whereEq("C_ISSUE_ID",
        ((IssueChangeEvent) event).getIssueId()));
      if (deleted > 0) {
        // The whole cache is cleared because keys begin with the run id and the deleted issue's
        // entries cannot be picked out by issue id alone.
        myStateCache.invalidateAll();
      }
    }
  }

  private I18nHelper getI18n() {
    return myAuthenticationContext.getI18nHelper();
  }

  /**
   * Can't have more than one run with the same name in one structure
   */
  private String validateName(String name, long structureId) {
    // A valid name is non-null, has at least one non-whitespace character and its untrimmed length
    // is within NAME_MAX_LENGTH; the duplicate check is an exact match within the same structure.
    // Returns a localized error, or null when the name is acceptable.
    if (name != null && name.trim().length() >= 1 && name.length() <= ActiveObjectsEx.NAME_MAX_LENGTH) {
      if (myActiveObjects.hasAny(TestRunAO.class, whereEq("C_STRUCTURE_ID", structureId), whereEq("C_NAME", name))) {
        return getI18n().getText("testy.error.testrun.name.exists", name);
      }
    } else {
      return getI18n().getText("testy.error.testrun.invalid.name", name);
    }
    return null;
  }

  @Override
  public Result<ReadOnlyTestRun> createTestRun(String name, long structureId) {
    String error = validateName(name, structureId);
    if (error != null) {
      return Result.fail(error);
    } else {
      TestRunAO run = myActiveObjects.create(TestRunAO.class, new DBParam("C_NAME", name),
        new DBParam("C_STRUCTURE_ID", structureId), new DBParam("C_MODIFIED_USER", getCurrentUser()),
        new DBParam("C_MODIFIED_DATE", getNow()));
      // Marks the new run's item as changed so views showing runs pick it up.
      recordTestRunItemChange(run.getID());
      return Result.success(new TestRunData(run));
    }
  }

  @Override
  public Result<Void> deleteTestRun(int testRunId) {
    TestRunAO run = getTestRunAO(testRunId);
    if (run == null) {
      return Result.fail(getI18n().getText("testy.error.testrun.not.exists"));
    } else {
      long structureId = run.getStructureId();
      // Item states of the run are deleted before the run row itself.
      myActiveObjects.delete(ItemTestStateAO.class, whereEq("C_TEST_RUN_ID", testRunId));
      myActiveObjects.delete(run);
      // Update all structure issues, so cached testruns are updated
      if (structureId > 0) notifyStructureIssues(structureId);
      // The run entry and every row state are dropped, because state keys for this run cannot be
      // listed one by one.
      myTestRunCache.invalidate(testRunId);
      recordTestRunItemChange(testRunId);
      myStateCache.invalidateAll();
      return Result.success(null);
    }
  }

  private void notifyStructureIssues(final long structureId) {
    // Loads the latest forest of the structure, collects the item id of each row into one set, and
    // records all of them as changed in a single call. A StructureException is swallowed so the
    // run deletion still returns success.
    StructureAuth.sudo((SimpleCallable<Void>) () -> {
        try {
          ForestSource forestSource = myForestService.getForestSource(ForestSpec.structure(structureId));
          Forest forest = forestSource.getLatest().getForest();
          ItemIdentitySet items = new ItemIdentitySet();
          myRowManager.scanRows(forest.getRows().iterator(), false, LongCollector.DUMMY, row -> {
              items.add(row.getItemId());
              return true;
            });
          myItemTracker.recordChanges(items);
        } catch (StructureException e) {
          // ignored
        }
        return null;
      });
  }

  @Override
  public Result<ReadOnlyTestRun> updateTestRun(int testRunId, String name) {
    TestRunAO run = getTestRunAO(testRunId);
    if (run == null) {
      return Result.fail(getI18n().getText("testy.error.testrun.not.exists"));
    } else {
      // Validation uses the run's own structure; passing the run's current name is rejected as a
      // duplicate because the check also matches this run.
      String error = validateName(name, run.getStructureId());
      if (error != null) {
        return Result.fail(error);
      }
      run.setName(name);
      run.setModifiedDate(getNow());
      run.setModifiedUser(getCurrentUser());
      run.save();
      // The cache is invalidated before the read-back below, so the result carries the new name.
      myTestRunCache.invalidate(testRunId);
      recordTestRunItemChange(testRunId);
      return Result.success(getTestRunById(testRunId));
    }
  }

  @Override
  public List<ReadOnlyTestRun> getAllTestRuns() {
    return TO_MODEL.arrayList(myActiveObjects.findSorted(TestRunAO.class, TEST_RUNS_ORDER));
  }

  @Override
  public List<ReadOnlyTestRun> getTestRunsByStructure(long structureId) {
    return TO_MODEL.arrayList(
      myActiveObjects.findSorted(TestRunAO.class, TEST_RUNS_ORDER, whereEq("C_STRUCTURE_ID", structureId))
    );
  }

  @Override
  public LongSet selectStructuresWithTestRuns(Collection<Long> structureIds) {
    // Empty input returns the shared empty set without querying.
    if (structureIds.isEmpty()) return LongSet.EMPTY;
    LongOpenHashSet selectedStructures = new LongOpenHashSet();
    // Every batch adds into the same set, so a structure found in several batches appears only
    // once.
    StreamSupport.stream(Iterables.partition(structureIds, MAX_WHERE_PARAMS).spliterator(), false)
      .forEach(structureIdsBatch -> selectStructuresWithTestRuns(structureIdsBatch, selectedStructures));
    return selectedStructures;
  }

  private void selectStructuresWithTestRuns(List<Long> structureIds, LongOpenHashSet structureSelection) {
    // Streams distinct structure ids only, adding each one to the caller's set.
    myActiveObjects.streamDistinct(TestRunAO.class, testRunAO -> structureSelection.add(testRunAO.getStructureId()),
      Collections.singletonList("C_STRUCTURE_ID"), whereIn("C_STRUCTURE_ID", structureIds));
  }

  @Override
  public List<ReadOnlyTestRun> searchTestRunsByName(String name, int maxResults) {
    // Prefix match on the name, ordered by name and capped at maxResults.
    return TO_MODEL.arrayList(myActiveObjects.findSortedLimited(TestRunAO.class, TEST_RUNS_ORDER, maxResults,
      whereStartsWith("C_NAME", name)));
  }

  private ItemTestStateAO loadState(int testRunId, ItemIdentity id) {
    if (id == null)
      return null;
    Where itemWhere;
    // Issues are matched by numeric issue id, other items by their identity string;
    // createNewIssueTestRun stores them the same way, so lookups find what it writes.
    if (CoreIdentities.isIssue(id)) {
      itemWhere = whereEq("C_ISSUE_ID", id.getLongId());
    } else {
      itemWhere = whereEq("C_ITEM_ID", id.toString());
    }
    List<ItemTestStateAO> results = myActiveObjects.find(ItemTestStateAO.class, itemWhere, whereEq("C_TEST_RUN_ID", testRunId));
    // If several rows match, the first one returned is used.
    return !results.isEmpty() ? results.get(0) : null;
  }

  private TestRunAO getTestRunAO(int testRunId) {
    return myActiveObjects.get(TestRunAO.class, testRunId);
  }

  @Nullable
  @Override
  public ReadOnlyTestRun getTestRunById(int testRunId) {
    Option<TestRunData> option = null;
    try {
      option = myTestRunCache.get(testRunId);
    } catch (Cache.LoadException e) {
      logger.warn("Failed to load test run with id {}", testRunId);
    }
    // Both a load failure and a missing run give null.
    return option == null ? null : option.getOrNull();
  }

  private void saveUpdatedState(ItemTestStateAO state) {
    // Every update stamps the current time and user before saving.
    state.setModifiedDate(getNow());
    state.setModifiedUser(getCurrentUser());
    state.save();
  }

  private void createNewIssueTestRun(ItemIdentity item, final int testRunId, int statusId, String text) {
    boolean issue = CoreIdentities.isIssue(item);
    // Exactly one of issueId and itemId is non-null, matching the split used by loadState.
    final Long issueId = issue ? item.getLongId() : null;
    final String itemId = issue ? null : item.toString();
    myActiveObjects.create(ItemTestStateAO.class, new DBParam("C_TEST_RUN_ID", testRunId), new DBParam("C_ISSUE_ID", issueId),
      new DBParam("C_ITEM_ID", itemId), new DBParam("C_STATUS_ID", statusId), new DBParam("C_NOTES", text),
      new DBParam("C_MODIFIED_DATE", getNow()), new DBParam("C_MODIFIED_USER", getCurrentUser()));
  }

  private static Date getNow() {
    return new Date();
  }

  @Override
  public void clearCaches() {
    myTestRunCache.invalidateAll();
    myStateCache.invalidateAll();
  }

  @Override
  public void clearUserCaches(@NotNull ApplicationUser applicationUser) {
  }

  /**
   * Cached row state holds the raw status id; getItemState turns it into a TestStatus on each
   * read.
   */
  private static class TestyRowStateForCache {
    private final int myStatusId;
    private final String myAuthor;
    private final String myNotes;

    public TestyRowStateForCache(int statusId, String author, String notes) {
      myStatusId = statusId;
      myAuthor = author;
      myNotes = notes;
    }
  }

  private class TestRunLoader implements Cache.Loader<Integer, Option<TestRunData>> {
    @Override
    @NotNull
    public Option<TestRunData> load(@NotNull Integer key) {
      // Reads the entity directly from the database each time the cache misses.
      TestRunAO ao = getTestRunAO(key);
      if (ao == null) {
        return Option.none();
      } else {
        return Option.some(new TestRunData(ao));
      }
    }
  }

  private class StateLoader implements Cache.Loader<String, Option<TestyRowStateForCache>> {
    @Override
    @NotNull
    public Option<TestyRowStateForCache> load(@NotNull String key) {
      try {
        // Reverses getStateCacheKey by splitting at the first '|'.
        int separator = key.indexOf('|');
        if (separator < 0)
          throw new ParseException("no separator", 0);
        int testRunId = Integer.parseInt(key.substring(0, separator));
        ItemIdentity itemId = ItemIdentity.parse(key.substring(separator + 1));
        ItemTestStateAO ao = loadState(testRunId, itemId);
        if (ao == null)
          return Option.none();
        int statusId;
        // A stored status id is used as is. A row holding only a status name has it resolved to an
        // id and saved back with the name cleared, so later loads take the first branch; an
        // unknown name maps to NONE without rewriting.
        if (ao.getStatusId() != null) {
          statusId = ao.getStatusId();
        } else if (ao.getStatus() != null) {
          Option<TestStatus> statusByName = myTestStatusDataService.getStatusByName(ao.getStatus());
          if (statusByName.isDefined()) {
            statusId = statusByName.get().getId();
            ao.setStatusId(statusId);
            ao.setStatus(null);
            ao.save();
          } else {
            statusId = TestStatus.NONE.getId();
          }
        } else {
          statusId = TestStatus.NONE.getId();
        }
        return Option.some(new TestyRowStateForCache(statusId, ao.getModifiedUser(), ao.getNotes()));
      } catch (ParseException | IllegalArgumentException e) {
        logger.warn("cannot parse cache key [" + key + "]: " + e);
        return Option.none();
      }
    }
  }
}
