package com.almworks.testy.data;

/**
 * Immutable test status. Equality is by id only, since instances are rebuilt on every reload.
 */
public class TestStatus {
  /**
   * The status of an item that has none. It has no database row; its id is the first one a
   * database assigns, so a stored status that gets it is recreated with the next id.
   */
  public static final TestStatus NONE = new TestStatus(1, "NONE", "default", 0, true, false, 0);

  /**
   * Every field is final, so a changed status is a new instance.
   */
  private final int myId;
  private final String myName;
  private final String myColorSet;
  private final int myPriority;
  private final boolean mySystem;
  private final boolean mySuggestingNotes;
  private final int mySelectorOrder;

  public TestStatus(int id, String name, String colorSet, int priority, boolean system, boolean suggestingNotes,
    int selectorOrder)
  {
    myId = id;
    myName = name;
    myColorSet = colorSet;
    myPriority = priority;
    mySystem = system;
    mySuggestingNotes = suggestingNotes;
    mySelectorOrder = selectorOrder;
  }

  public int getId() {
    return myId;
  }

  public String getName() {
    return myName;
  }

  public String getColorSet() {
    return myColorSet;
  }

  public int getPriority() {
    return myPriority;
  }

  public boolean isSystem() {
    return mySystem;
  }

  public boolean isSuggestingNotes() {
    return mySuggestingNotes;
  }

  public int getSelectorOrder() {
    return mySelectorOrder;
  }

  @Override
  public boolean equals(Object o) {
    // Equality uses the id only, so a reloaded status with a new name still equals the old one,
    // for example as a map key.
    return this == o || o instanceof TestStatus && myId == ((TestStatus) o).myId;
  }

  @Override
  public int hashCode() {
    // This must stay in step with equals: both use only the id.
    return myId;
  }

  @Override
  public String toString() {
    // Only the name is returned, so string joins and logs show names rather than ids.
    return myName;
  }
}
