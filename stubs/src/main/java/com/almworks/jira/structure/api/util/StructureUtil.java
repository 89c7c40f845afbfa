// Stand-in for the Structure API type StructureUtil (host API, not served by any registry).
package com.almworks.jira.structure.api.util;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.ApplicationProperties;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class StructureUtil {
  private StructureUtil() {}

  /** A one-element list counts as its element; other lists and other value types give null. */
  @Nullable
  private static Object getSingleValue(@Nullable Map<String, Object> params, String name) {
    if (params == null) return null;
    Object value = params.get(name);
    if (value instanceof List) {
      List<?> list = (List<?>) value;
      value = list.size() == 1 ? list.get(0) : null;
    }
    return value instanceof String || value instanceof Number || value instanceof Boolean ? value : null;
  }

  @Nullable
  public static String getSingleParameter(@Nullable Map<String, Object> params, String name) {
    Object value = getSingleValue(params, name);
    return value == null ? null : String.valueOf(value);
  }

  /** Null when absent, blank or not an integer. */
  @Nullable
  public static Integer getSingleParameterInteger(@Nullable Map<String, Object> params, String name) {
    Object value = getSingleValue(params, name);
    if (value instanceof Number) {
      Number n = (Number) value;
      long v = n.longValue();
      return v == (int) v && n.doubleValue() == v ? (int) v : null;
    }
    if (!(value instanceof String)) return null;
    String text = ((String) value).trim();
    if (text.isEmpty()) return null;
    try {
      return Integer.valueOf(text);
    } catch (NumberFormatException e) {
      return null;
    }
  }

  public static boolean getSingleParameterBoolean(@Nullable Map<String, Object> params, String name) {
    Object value = getSingleValue(params, name);
    return Boolean.TRUE.equals(value) || value instanceof String && "true".equalsIgnoreCase(((String) value).trim());
  }

  public static String getTextInCurrentUserLocale(String key, Object... args) {
    return ComponentAccessor.getJiraAuthenticationContext().getI18nHelper().getText(key, args);
  }

  /** Never null: "" when the property is not set. */
  @NotNull
  public static String getLongProperty(ApplicationProperties properties, String key) {
    return nn(properties.getString(key));
  }

  public static void setLongProperty(ApplicationProperties properties, String key, String value) {
    properties.setString(key, value);
  }

  @NotNull
  public static String nn(@Nullable String s) {
    return s == null ? "" : s;
  }
}
