// Stand-in for the Structure API type ValueFormat (host API, not served by any registry).
package com.almworks.jira.structure.api.attribute;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.Nullable;

/** Every format registers itself by id; a later format with the same id replaces the earlier one. */
public final class ValueFormat<T> {
  private static final Map<String, ValueFormat<?>> REGISTRY = new ConcurrentHashMap<>();

  public static final ValueFormat<String> TEXT = new ValueFormat<>("text", String.class);
  @SuppressWarnings("rawtypes")
  public static final ValueFormat<List> ARRAY = new ValueFormat<>("array", List.class);

  private final String myFormatId;
  private final Class<T> myValueClass;

  public ValueFormat(String formatId, Class<T> valueClass) {
    myFormatId = Objects.requireNonNull(formatId);
    myValueClass = Objects.requireNonNull(valueClass);
    REGISTRY.put(formatId, this);
  }

  public String getFormatId() {
    return myFormatId;
  }

  public Class<T> getValueClass() {
    return myValueClass;
  }

  @Nullable
  public static ValueFormat<?> forId(String id) {
    return id == null ? null : REGISTRY.get(id);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof ValueFormat && ((ValueFormat<?>) o).myFormatId.equals(myFormatId);
  }

  @Override
  public int hashCode() {
    return myFormatId.hashCode();
  }

  @Override
  public String toString() {
    return myFormatId;
  }
}
