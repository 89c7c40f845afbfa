/*
 * Brings the Active Objects model to version 2 by migrating the test status and item test state
 * tables, then seeding four system statuses into an empty status table. upgrade checks the version
 * first and does nothing if the store is already at version 2 or later. The seeding runs after
 * migrate because it reads from and writes to the migrated status table.
 */
package com.almworks.testy.structure.dbupgrade;

import com.almworks.testy.ao.entity.ItemTestStateAO;
import com.almworks.testy.ao.entity.TestStatusAO;
import com.almworks.testy.data.TestStatus;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;

import net.java.ao.DBParam;
import net.java.ao.RawEntity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DUpgradeV2StatusesInDB implements ActiveObjectsUpgradeTask {

    private static final Logger logger = LoggerFactory.getLogger(DUpgradeV2StatusesInDB.class);

    private final ModelVersion myVersion = ModelVersion.valueOf("2");

    public ModelVersion getModelVersion() {
        return myVersion;
    }

    public void upgrade(ModelVersion currentVersion, ActiveObjects ao) {
        // A null current version counts as older than version 2, so the migration and seeding run.
        if (currentVersion != null && currentVersion.compareTo(myVersion) >= 0) {
            logger.info("This upgrade is already done.");
            return;
        }
        logger.info("Start upgrading");
        ao.migrate(TestStatusAO.class, ItemTestStateAO.class);
        addSystemStatuses(ao);
        logger.info("Finished upgrading");
    }

    private void addSystemStatuses(ActiveObjects ao) {
        TestStatusAO[] statuses = ao.find(TestStatusAO.class);
        if (statuses.length == 0) {

            // Each row lists, in the order createStatus reads it, the name, color set, priority,
            // system flag, suggesting-notes flag and selector order.
            Object[][] systemStatuses = {
                    {"PASSED", "green", 1, true, false, 1},
                    {"BLOCKED", "yellow", -1, true, true, 3},
                    {"FAILED", "red", -2, true, true, 2},
                    {"SKIPPED", "grey", 2, true, false, 4}
            };

            for (Object[] status: systemStatuses) {
                TestStatusAO statusAO = createStatus(ao, status);
                if (statusAO.getID() == TestStatus.NONE.getId())
                {
                    // the id of NONE must not be taken by a stored status, so recreate it with the next id
                    ao.delete(statusAO);
                    // The second create is not checked against NONE's id again.
                    createStatus(ao, status);
                }
            }

        } else {
            // Existing rows are left as they are, so a repeated run cannot add duplicate system
            // statuses.
            logger.warn("TestStatusAO table already contains some records.");
        }
    }

    /**
     * Maps a row array to columns by position, so the array order must match the rows in
     * addSystemStatuses.
     */
    private TestStatusAO createStatus(ActiveObjects ao, Object[] status) {
        return ao.create(TestStatusAO.class,
                new DBParam("C_NAME", status[0]),
                new DBParam("C_COLOR_SET", status[1]),
                new DBParam("C_PRIORITY", status[2]),
                new DBParam("C_SYSTEM", status[3]),
                new DBParam("C_SUGGESTING_NOTES", status[4]),
                new DBParam("C_SELECTOR_ORDER", status[5]));
    }

}
