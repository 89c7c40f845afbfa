// Stand-in for the Structure API type AttributeSpec (host API, not served by any registry).
package com.almworks.jira.structure.api.attribute;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public final class AttributeSpec<T> {
  private final String myId;
  private final ValueFormat<T> myFormat;
  private final Map<String, Object> myParams;

  public AttributeSpec(String id, ValueFormat<T> format, Map<String, Object> params) {
    myId = Objects.requireNonNull(id);
    myFormat = Objects.requireNonNull(format);
    myParams = params == null || params.isEmpty() ? Collections.emptyMap()
      : Collections.unmodifiableMap(new LinkedHashMap<>(params));
  }

  @NotNull
  public String getId() {
    return myId;
  }

  @NotNull
  public ValueFormat<T> getFormat() {
    return myFormat;
  }

  @NotNull
  public Map<String, Object> getParams() {
    return myParams;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof AttributeSpec)) return false;
    AttributeSpec<?> that = (AttributeSpec<?>) o;
    return myId.equals(that.myId) && myFormat.equals(that.myFormat) && myParams.equals(that.myParams);
  }

  @Override
  public int hashCode() {
    return Objects.hash(myId, myFormat, myParams);
  }

  @Override
  public String toString() {
    return myId + ":" + myFormat + (myParams.isEmpty() ? "" : myParams.toString());
  }
}
