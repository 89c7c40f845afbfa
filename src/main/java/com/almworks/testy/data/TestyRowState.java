package com.almworks.testy.data;

/**
 * State of a row in one test run: its status, the key of the user who changed it last, and notes.
 */
public class TestyRowState {
  /**
   * All fields are final, so a changed state is a new instance.
   */
  private final TestStatus myStatus;
  /**
   * This holds a user key, not a display name.
   */
  private final String myAuthor;
  /**
   * This may be null.
   */
  private final String myNotes;

  public TestyRowState(TestStatus status, String author, String notes) {
    myStatus = status;
    myAuthor = author;
    myNotes = notes;
  }

  public TestStatus getStatus() {
    return myStatus;
  }

  public String getAuthor() {
    return myAuthor;
  }

  public String getNotes() {
    return myNotes;
  }
}
