// Stand-in for the Structure API type AttributeSpecBuilder (host API, not served by any registry).
package com.almworks.jira.structure.api.attribute;

import java.util.LinkedHashMap;
import java.util.Map;

public class AttributeSpecBuilder<T> {
  private String myId;
  private ValueFormat<T> myFormat;
  private final Map<String, Object> myParams;

  private AttributeSpecBuilder(String id, ValueFormat<T> format, Map<String, Object> params) {
    myId = id;
    myFormat = format;
    myParams = new LinkedHashMap<>(params);
  }

  public static <T> AttributeSpecBuilder<T> create(String id, ValueFormat<T> format) {
    return new AttributeSpecBuilder<>(id, format, Map.of());
  }

  public static <T> AttributeSpecBuilder<T> create(AttributeSpec<T> spec) {
    return new AttributeSpecBuilder<>(spec.getId(), spec.getFormat(), spec.getParams());
  }

  public AttributeSpecBuilder<T> setId(String id) {
    myId = id;
    return this;
  }

  @SuppressWarnings("unchecked")
  public <F> AttributeSpecBuilder<F> setFormat(ValueFormat<F> format) {
    AttributeSpecBuilder<F> self = (AttributeSpecBuilder<F>) this;
    self.myFormat = format;
    return self;
  }

  public ParamsBuilder<T> params() {
    return new ParamsBuilder<>(this);
  }

  public AttributeSpec<T> build() {
    return new AttributeSpec<>(myId, myFormat, myParams);
  }

  public static class ParamsBuilder<T> {
    private final AttributeSpecBuilder<T> myOwner;

    ParamsBuilder(AttributeSpecBuilder<T> owner) {
      myOwner = owner;
    }

    public ParamsBuilder<T> set(String name, Object value) {
      myOwner.myParams.put(name, value);
      return this;
    }

    public AttributeSpec<T> build() {
      return myOwner.build();
    }
  }
}
