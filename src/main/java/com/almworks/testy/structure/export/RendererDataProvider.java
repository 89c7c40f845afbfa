/*
 * Turns a Structure view column's parameters into the attribute specs a test status export column
 * needs, and reads status, author and note text for each exported row. create reads the parameters
 * and resolves the column name. The constructor then decides which specs to build. prepare
 * registers the specs with the export request, and the getters read their values back from each
 * row. Specs that are not built stay null, and the author and note getters then return null.
 * Author display names are cached per instance.
 */
package com.almworks.testy.structure.export;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.AttributeSpecBuilder;
import com.almworks.jira.structure.api.attribute.ValueFormat;
import com.almworks.jira.structure.api.export.ExportRequestContext;
import com.almworks.jira.structure.api.export.ExportRow;
import com.almworks.jira.structure.api.item.ItemIdentitySet;
import com.almworks.jira.structure.api.util.La;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.api.view.ViewSpecification;
import com.almworks.testy.data.ReadOnlyTestRun;
import com.almworks.testy.data.TestStatus;
import com.almworks.testy.data.TestyDataService;
import com.almworks.testy.structure.AuthorsReport;
import com.almworks.testy.structure.DistinctStatusReport;
import com.almworks.testy.structure.TestStatusUtil;
import com.almworks.testy.structure.TestyAttributes;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.Nullable;

public class RendererDataProvider {

    /**
     * create chooses a value from the "aggregateMode" parameter, or from "aggregateSeparate" when
     * that parameter is absent.
     */
    enum AggregatedMode { NUMBERS, AGGREGATED, OWN }

    /**
     * Maps a user key to its display name, or to the key itself when no name was found. Entries
     * are never removed, so each lookup happens once per instance.
     */
    private final Map<String, String> myUserCache = new HashMap<String, String>();

    private final String myName;

    private final UserManager myUserManager;

    private AttributeSpec<TestStatus> myStatusSimple;
    private AttributeSpec<DistinctStatusReport> myStatusSeparate;
    private AttributeSpec<AuthorsReport> myAuthors;
    private AttributeSpec<String> myNotes;

    public RendererDataProvider(String name, Integer testRunId, AggregatedMode aggregateMode,
        boolean showUsers, boolean enableNotes, UserManager userManager) {
        myName = name;
        myUserManager = userManager;

        // Without a positive test run id, all four specs stay null.
        if (testRunId != null && testRunId > 0) {
            // Only NUMBERS uses the per-status report. AGGREGATED uses the aggregated status. OWN
            // and a null mode fall to the last branch and use the node's own status.
            if (AggregatedMode.NUMBERS.equals(aggregateMode))
                myStatusSeparate = attribute(TestyAttributes.STATUS_REPORT, TestyAttributes.REPORT_FORMAT, testRunId);
            else if (AggregatedMode.AGGREGATED.equals(aggregateMode))
                myStatusSimple = attribute(TestyAttributes.STATUS_AGGREGATED, TestyAttributes.STATUS_FORMAT, testRunId);
            else
                myStatusSimple = attribute(TestyAttributes.STATUS_OWN, TestyAttributes.STATUS_FORMAT, testRunId);

            // OWN mode reads the single-author attribute. The other modes read the attribute that
            // collects authors.
            if (showUsers)
                myAuthors = attribute(AggregatedMode.OWN.equals(aggregateMode) ?
                    TestyAttributes.AUTHOR : TestyAttributes.AUTHORS, TestyAttributes.AUTHORS_REPORT_FORMAT, testRunId);
            if (enableNotes)
                myNotes = attribute(TestyAttributes.NOTES, ValueFormat.TEXT, testRunId);
        }
    }

    public void prepare(ExportRequestContext context) {
        context.requireAttribute(myStatusSimple);
        context.requireAttribute(myStatusSeparate);
        context.requireAttribute(myAuthors);
        context.requireAttribute(myNotes);
    }

    /**
     * Every spec carries the test run id as its "testRun" parameter, so values come from that run
     * only.
     */
    private static <T> AttributeSpec<T> attribute(String id, ValueFormat<T> format, int testRunId) {
        return AttributeSpecBuilder.create(id, format).params().set("testRun", testRunId).build();
    }

    public String getAuthorsText(ExportRow row) {
        if (myAuthors == null)
            return null;
        AuthorsReport value = row.get(myAuthors);
        if (value == null)
            return null;
        // Resolves each sorted author key through getUserName and keeps the sorted order. For
        // example, keys k1 and k2 with display names N1 and N2 give "N1, N2".
        List<String> users = new La<String, String>() {
            @Override
            public String la(String author) {
                return getUserName(author);
            }
        }.arrayList(value.getSortedAuthors(), false);
        return StringUtils.join(users, ", ");
    }

    @Nullable
    public String getNotesText(ExportRow row) {
        if (myNotes == null)
            return null;
        return row.get(myNotes);
    }

    public String getStatusText(ExportRow row) {
        if (row == null) {
            return "";
        }
        // The constructor sets at most one of the two status specs, and the simple one is checked
        // first.
        if (myStatusSimple != null) {
            return TestStatusUtil.getStatusText(row.get(myStatusSimple));
        }

        // Only evaluated when assertions are enabled.
        assert (myStatusSeparate != null);

        DistinctStatusReport report = row.get(myStatusSeparate);
        if (report == null) {
            return "";
        }

        // The report maps each status to the items under the node that have it.
        Map<TestStatus,ItemIdentitySet> subtreeStatuses = report.getLeaves();
        if (subtreeStatuses == null) {
            // the node itself
            return TestStatusUtil.getStatusText(report.getValue());
        }
        return TestStatusUtil.getMultiStatusText(subtreeStatuses);
    }

    /**
     * Looks up the user by key and uses the display name. It falls back to the key when the user
     * is missing or has no display name. The fallback is cached too, so a user who appears later
     * is not picked up by this instance.
     */
    public String getUserName(String author) {
        if (author == null)
            return null;
        String fullName = myUserCache.get(author);
        if (fullName == null) {
            ApplicationUser user = myUserManager.getUserByKey(author);
            if (user != null)
                fullName = user.getDisplayName();
            if (fullName == null)
                fullName = author;
            myUserCache.put(author, fullName);
        }
        return fullName;
    }

    public String getName() {
        return myName;
    }

    /**
     * The "aggregateMode" text is upper-cased and passed to valueOf, so "numbers" selects NUMBERS,
     * and an unknown value throws IllegalArgumentException. Without that parameter,
     * "aggregateSeparate" decides between NUMBERS and AGGREGATED. The name comes from the column,
     * then from the test run if the column name is empty, then from the i18n default.
     */
    public static RendererDataProvider create(ViewSpecification.Column columnSpec, ExportRequestContext context,
        TestyDataService dataService, UserManager userManager) {
        AggregatedMode aggregateMode = null;
        Map<String, Object> parameters = columnSpec.getParameters();
        String aggregateModeParam = StructureUtil.getSingleParameter(parameters, "aggregateMode");
        if (aggregateModeParam != null) {
            aggregateMode = AggregatedMode.valueOf(aggregateModeParam.toUpperCase());
        } else
            aggregateMode = StructureUtil.getSingleParameterBoolean(parameters, "aggregateSeparate") ? AggregatedMode.NUMBERS : AggregatedMode.AGGREGATED;

        boolean showUsers = StructureUtil.getSingleParameterBoolean(parameters, "showUsers");
        boolean enableNotes = isNotesEnabled(parameters);

        String name = columnSpec.getName();

        Integer testRunId = StructureUtil.getSingleParameterInteger(parameters, "testRunId");
        if (testRunId != null) {
            ReadOnlyTestRun testRun = dataService.getTestRunById(testRunId);
            if (testRun != null && StringUtils.isEmpty(name)) {
                name = testRun.getName(); // column name is empty, take the name from TestRun
            }
        }
        if (StringUtils.isEmpty(name)) {  // use default Status names
            name = context.getI18nHelper().getText("testy.status.column.name");
        }
        return new RendererDataProvider(name, testRunId, aggregateMode, showUsers, enableNotes, userManager);
    }

    /**
     * "notes" is expected to hold a nested map with an "enabled" flag. A non-map value makes the
     * cast throw, and that case is treated as disabled.
     */
    private static boolean isNotesEnabled(Map<String, Object> parameters) {
        try {
            return parameters.containsKey("notes") &&
                    StructureUtil.getSingleParameterBoolean((Map<String, Object>) parameters.get("notes"), "enabled");
        } catch (ClassCastException e) {
            return false;
        }
    }

}
