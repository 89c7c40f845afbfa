// Stand-in for the Structure API type DataVersion (host API, not served by any registry).
package com.almworks.jira.structure.api.forest;

public class DataVersion {
  private final int mySignature;
  private final int myVersion;

  public DataVersion(int signature, int version) {
    mySignature = signature;
    myVersion = version;
  }

  public int getSignature() {
    return mySignature;
  }

  public int getVersion() {
    return myVersion;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof DataVersion && ((DataVersion) o).mySignature == mySignature && ((DataVersion) o).myVersion == myVersion;
  }

  @Override
  public int hashCode() {
    return 31 * mySignature + myVersion;
  }

  @Override
  public String toString() {
    return mySignature + ":" + myVersion;
  }
}
