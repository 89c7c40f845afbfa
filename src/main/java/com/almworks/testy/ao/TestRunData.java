/*
 * An immutable snapshot of a test run exposed through ReadOnlyTestRun, built either from plain
 * values or from a TestRunAO entity. equals and hashCode compare id, name and structure id but
 * ignore the modified date, so two snapshots of the same run taken at different modification times
 * are equal.
 */
package com.almworks.testy.ao;

import com.almworks.testy.ao.entity.TestRunAO;
import com.almworks.testy.data.ReadOnlyTestRun;

import java.util.Date;

import org.jetbrains.annotations.NotNull;

public class TestRunData implements ReadOnlyTestRun {
  private final int myId;
  private final String myName;
  private final long myStructureId;
  private final Date myModifiedDate;

  /**
   * Runs built this way carry no modified date, so getModifiedDate returns null for them.
   */
  public TestRunData(int id, String name, long structureId) {
    myId = id;
    myName = name;
    myStructureId = structureId;
    myModifiedDate = null;
  }

  /**
   * Package-private; the entity's fields are read once here, so later changes to the entity do not
   * show up in this object.
   */
  TestRunData(@NotNull TestRunAO run) {
    myId = run.getID();
    myName = run.getName();
    myStructureId = run.getStructureId();
    myModifiedDate = run.getModifiedDate();
  }

  @Override
  public int getId() {
    return myId;
  }

  @Override
  public String getName() {
    return myName;
  }

  @Override
  public long getStructureId() {
    return myStructureId;
  }

  @Override
  public Date getModifiedDate() {
    return myModifiedDate;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // Compares exact classes, so an instance of a subclass is never equal to a TestRunData.
    if (o == null || getClass() != o.getClass()) return false;

    TestRunData that = (TestRunData) o;

    if (myId != that.myId) return false;
    if (myStructureId != that.myStructureId) return false;
    return myName != null ? myName.equals(that.myName) : that.myName == null;

  }

  @Override
  public int hashCode() {
    int result = myId;
    result = 31 * result + (myName != null ? myName.hashCode() : 0);
    // Folds the 64-bit id into an int by XORing its high and low halves, the same way
    // Long.hashCode does.
    result = 31 * result + (int) (myStructureId ^ (myStructureId >>> 32));
    return result;
  }

  @Override
  public String toString() {
    return "TestRunData{" +
            "id=" + myId +
            ", name='" + myName + '\'' +
            ", structureId=" + myStructureId +
            '}';
  }
}
