/*
 * Active Objects entity for a stored test status: its name, color set, priority, whether it
 * suggests notes, a system flag and an order in the selector. The system flag and selector order
 * have getters only, so this interface cannot change them.
 */
package com.almworks.testy.ao.entity;

import com.almworks.testy.ao.ActiveObjectsEx;

import net.java.ao.Accessor;
import net.java.ao.Entity;
import net.java.ao.Mutator;
import net.java.ao.schema.StringLength;

/**
 * A stored test status. NONE has no row.
 */
public interface TestStatusAO extends Entity {
  @Accessor("C_NAME")
  @StringLength(ActiveObjectsEx.NAME_MAX_LENGTH)
  String getName();

  @Mutator("C_NAME")
  void setName(String name);

  @Accessor("C_COLOR_SET")
  @StringLength(ActiveObjectsEx.NAME_MAX_LENGTH)
  String getColorSet();

  @Mutator("C_COLOR_SET")
  void setColorSet(String colorSet);

  @Accessor("C_PRIORITY")
  int getPriority();

  @Mutator("C_PRIORITY")
  void setPriority(int priority);

  /**
   * DisableSystemStatusProtection reads this flag and can override it with a system property.
   */
  @Accessor("C_SYSTEM")
  boolean isSystem();

  @Accessor("C_SUGGESTING_NOTES")
  boolean isSuggestingNotes();

  @Mutator("C_SUGGESTING_NOTES")
  void setSuggestingNotes(boolean suggestingNotes);

  @Accessor("C_SELECTOR_ORDER")
  int getSelectorOrder();

}
