// Stand-in for the ActiveObjects plug-in API type ModelVersion (host API, not served by any registry).
package com.atlassian.activeobjects.external;

public final class ModelVersion implements Comparable<ModelVersion> {
  private final int myVersion;

  private ModelVersion(int version) {
    myVersion = version;
  }

  /** @throws IllegalArgumentException if the text is not a number */
  public static ModelVersion valueOf(String version) {
    if (version == null) throw new IllegalArgumentException("null model version");
    return new ModelVersion(Integer.parseInt(version.trim()));
  }

  @Override
  public int compareTo(ModelVersion o) {
    return Integer.compare(myVersion, o.myVersion);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof ModelVersion && ((ModelVersion) o).myVersion == myVersion;
  }

  @Override
  public int hashCode() {
    return myVersion;
  }

  @Override
  public String toString() {
    return String.valueOf(myVersion);
  }
}
