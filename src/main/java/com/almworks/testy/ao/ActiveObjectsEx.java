/*
 * Wraps ActiveObjects with composable Where conditions that are turned into parameterised SQL
 * where clauses. Each Where appends its text with "?" placeholders to a shared StringBuilder and
 * adds its values to a shared list in the same order, and buildWhere joins the conditions with
 * AND. The query helpers pass the resulting clause and argument array to Query.where or to
 * deleteWithSQL, while create, get and the single-entity delete just delegate.
 */
package com.almworks.testy.ao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.google.common.base.Function;
import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import net.java.ao.DBParam;
import net.java.ao.EntityStreamCallback;
import net.java.ao.Query;
import net.java.ao.RawEntity;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

public final class ActiveObjectsEx {
  public static final int USER_MAX_LENGTH = 64;
  public static final int NAME_MAX_LENGTH = 256;
  public static final int MAX_LENGTH = 190;

  /**
   * Implementations must add exactly one value to params per "?" they append, in the same order,
   * or the bound arguments will not line up with the placeholders.
   */
  public interface Where {
    void appendClause(StringBuilder sb, List<Object> params);
  }

  private static abstract class WherePair implements Where {
    private final String field;
    private final Object value;

    private WherePair(String field, Object value) {
      this.field = field;
      this.value = value;
    }

    protected abstract String getOp();

    public void appendClause(StringBuilder sb, List<Object> params) {
      // The field name goes into the SQL text as is; only the value is passed as a bound
      // parameter.
      sb.append(field).append(getOp()).append("?");
      params.add(value);
    }
  }

  private static class WhereIn implements Where {
    private final String myField;
    private final Collection<?> myValues;

    public WhereIn(String field, Collection<?> values) {
      // A null collection is rejected when the condition is built rather than when the query is
      // assembled.
      Validate.notNull(values, "Cannot accept null values collection");
      myField = field;
      myValues = values;
    }

    public void appendClause(StringBuilder sb, List<Object> params) {
      // One placeholder per value; three values on field "status" give "status in (?, ?, ?)".
      Iterable<String> questionMarks = Iterables.transform(myValues, new Function<Object, String>() {
        @Override
        public String apply(Object input) {
          return "?";
        }
      });
      sb.append(myField).append(" in (").append(StringUtils.join(questionMarks, ", ")).append(")");
      params.addAll(myValues);
    }
  }

  public static Where whereIn(String field, Collection<?> values) {
    return new WhereIn(field, values);
  }

  public static Where whereEq(String field, Object value) {
    return new WherePair(field, value) {
      @Override
      protected String getOp() {
        return " = ";
      }
    };
  }

  public static Where whereStartsWith(String field, Object value) {
    // Any "%" in the value is removed and a single "%" is appended, so "ab%c" becomes "abc%" and
    // matches values that start with "abc".
    return new WherePair(field, String.valueOf(value).replaceAll("%", "") + "%") {
      @Override
      protected String getOp() {
        return " like ";
      }
    };
  }

  /**
   * For example, whereEq("A", 1) and whereIn("B", [2, 3]) give "A = ? AND B in (?, ?)" with
   * arguments [1, 2, 3].
   */
  private static Pair<String, Object[]> buildWhere(Where... wheres) {
    StringBuilder sb = new StringBuilder();
    // The size is only an initial capacity; an IN condition can add more values than there are
    // conditions.
    List<Object> params = new ArrayList<Object>(wheres.length);
    for (Where where : wheres) {
      if (sb.length() > 0) sb.append(" AND ");
      where.appendClause(sb, params);
    }
    return ImmutablePair.of(sb.toString(), params.toArray());
  }

  private static Query selectWhere(Where... wheres) {
    return selectColumnsWhere(Collections.<String>emptyList(), wheres);
  }

  private static Query selectColumnsWhere(List<String> columns, Where... wheres) {
    // An empty column list selects whole entities; otherwise the column names are joined with
    // commas.
    Query query = columns.isEmpty() ? Query.select() : Query.select(StringUtils.join(columns, ','));
    // With no conditions, where is never called, so the query selects every row.
    if (wheres.length > 0) {
      Pair<String, Object[]> w = buildWhere(wheres);
      query.where(w.getKey(), w.getValue());
    }
    return query;
  }

  private final ActiveObjects myActiveObjects;

  public ActiveObjectsEx(ActiveObjects activeObjects) {
    myActiveObjects = activeObjects;
  }

  public <T extends RawEntity<K>, K> int delete(Class<T> tClass, Where... wheres) {
    Pair<String, Object[]> w = buildWhere(wheres);
    // Returns the count reported by deleteWithSQL.
    return myActiveObjects.deleteWithSQL(tClass, w.getKey(), w.getValue());
  }

  public <T extends RawEntity<K>, K> boolean hasAny(Class<T> tClass, Where... wheres) {
    Pair<String, Object[]> w = buildWhere(wheres);
    // Loads every matching entity and then checks that the resulting array is non-empty.
    return myActiveObjects.find(tClass, Query.select().where(w.getKey(), w.getValue())).length > 0;
  }

  public <T extends RawEntity<K>, K> List<T> find(Class<T> tClass, Where... wheres) {
    // Arrays.asList returns a fixed-size list backed by the result array, so callers cannot add or
    // remove elements.
    return Arrays.asList(myActiveObjects.find(tClass, selectWhere(wheres)));
  }

  public <T extends RawEntity<K>, K> List<T> findSorted(Class<T> tClass, String sort, Where... wheres) {
    Query query = selectWhere(wheres).order(sort);
    return Arrays.asList(myActiveObjects.find(tClass, query));
  }

  /**
   * The limit applies after sorting, so it keeps the first rows in sort order; a limit <= 0 means
   * no limit.
   */
  public <T extends RawEntity<K>, K> List<T> findSortedLimited(Class<T> tClass, String sort, int limit, Where... wheres) {
    // The limit applies after sorting, so it keeps the first rows in sort order; a limit <= 0 means no limit.
    Query query = selectWhere(wheres).order(sort);
    if (limit > 0) query.limit(limit);
    return Arrays.asList(myActiveObjects.find(tClass, query));
  }

  public <T extends RawEntity<K>, K> void streamDistinct(Class<T> tClass, EntityStreamCallback<T, K> callback, List<String> columns, Where... wheres) {
    // DISTINCT applies to the selected columns, and the callback is invoked for each entity as it
    // is streamed instead of collecting an array.
    myActiveObjects.stream(tClass, selectColumnsWhere(columns, wheres).distinct(), callback);
  }

  // Simple shared methods

  public <T extends RawEntity<K>, K> T create(Class<T> tClass, DBParam... params) {
    return myActiveObjects.create(tClass, params);
  }

  public <T extends RawEntity<K>, K> T get(Class<T> tClass, K key) {
    return myActiveObjects.get(tClass, key);
  }

  public <T extends RawEntity<K>, K> void delete(T entity) {
    myActiveObjects.delete(entity);
  }
}
