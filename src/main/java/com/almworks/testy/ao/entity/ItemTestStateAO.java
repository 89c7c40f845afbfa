package com.almworks.testy.ao.entity;

import com.almworks.testy.ao.ActiveObjectsEx;

import java.util.Date;

import net.java.ao.Accessor;
import net.java.ao.Entity;
import net.java.ao.Mutator;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.StringLength;

/**
 * State of one item in one test run. Issues are stored by C_ISSUE_ID, other items by the text of
 * their identity in C_ITEM_ID.
 */
public interface ItemTestStateAO extends Entity {
  /**
   * Run, issue and item columns have no mutators here, so they are fixed when the row is created.
   */
  @Indexed
  @Accessor("C_TEST_RUN_ID")
  int getTestRunId();

  /**
   * Long rather than long, because rows for non-issue items keep their identity in C_ITEM_ID
   * instead.
   */
  @Indexed
  @Accessor("C_ISSUE_ID")
  Long getIssueId();

  @Indexed
  @Accessor("C_ITEM_ID")
  @StringLength(ActiveObjectsEx.MAX_LENGTH)
  String getItemId();

  /**
   * Nullable Integer, because a row may still carry only the legacy C_STATUS name.
   */
  @Accessor("C_STATUS_ID")
  Integer getStatusId();

  @Mutator("C_STATUS_ID")
  void setStatusId(Integer statusId);

  /**
   * Legacy status name, kept until it is migrated to C_STATUS_ID.
   */
  @Accessor("C_STATUS")
  @StringLength(ActiveObjectsEx.NAME_MAX_LENGTH)
  String getStatus();

  @Mutator("C_STATUS")
  void setStatus(String status);

  @Accessor("C_NOTES")
  @StringLength(StringLength.UNLIMITED)
  String getNotes();

  @Mutator("C_NOTES")
  void setNotes(String notes);

  @Accessor("C_MODIFIED_USER")
  @StringLength(ActiveObjectsEx.USER_MAX_LENGTH)
  String getModifiedUser();

  /**
   * Takes a user key, not a display name.
   */
  @Mutator("C_MODIFIED_USER")
  void setModifiedUser(String userKey);

  @Accessor("C_MODIFIED_DATE")
  Date getModifiedDate();

  @Mutator("C_MODIFIED_DATE")
  void setModifiedDate(Date date);
}
