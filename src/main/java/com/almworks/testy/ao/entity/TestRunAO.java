/*
 * Active Objects entity for a test run that stores a name, an indexed structure id, and the key
 * and date of the last change. The structure id has a getter but no setter, so it can only be
 * given as a DBParam when the row is created.
 */
package com.almworks.testy.ao.entity;

import com.almworks.testy.ao.ActiveObjectsEx;

import java.util.Date;

import net.java.ao.Accessor;
import net.java.ao.Entity;
import net.java.ao.Mutator;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.StringLength;

/**
 * A test run: a named run, optionally bound to a structure (0 = none).
 */
public interface TestRunAO extends Entity {
  @Accessor("C_NAME")
  @StringLength(ActiveObjectsEx.NAME_MAX_LENGTH)
  String getName();

  @Mutator("C_NAME")
  void setName(String name);

  /**
   * Indexed because runs are looked up by structure; it cannot be changed afterwards through this
   * interface.
   */
  @Indexed
  @Accessor("C_STRUCTURE_ID")
  long getStructureId();

  @Accessor("C_MODIFIED_USER")
  @StringLength(ActiveObjectsEx.USER_MAX_LENGTH)
  String getModifiedUser();

  @Mutator("C_MODIFIED_USER")
  void setModifiedUser(String userKey);

  @Accessor("C_MODIFIED_DATE")
  Date getModifiedDate();

  @Mutator("C_MODIFIED_DATE")
  void setModifiedDate(Date date);
}
