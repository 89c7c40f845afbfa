// Part of the stand-in Jira host: ActiveObjects over net.java.ao.EntityManager on H2, with the AO module's upgrade tasks.
package host;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.java.ao.ActiveObjectsException;
import net.java.ao.DBParam;
import net.java.ao.DefaultSchemaConfiguration;
import net.java.ao.DisposableDataSource;
import net.java.ao.EntityManager;
import net.java.ao.EntityManagerConfiguration;
import net.java.ao.EntityStreamCallback;
import net.java.ao.Query;
import net.java.ao.RawEntity;
import net.java.ao.SchemaConfiguration;
import net.java.ao.atlassian.AtlassianFieldNameConverter;
import net.java.ao.atlassian.AtlassianIndexNameConverter;
import net.java.ao.atlassian.AtlassianSequenceNameConverter;
import net.java.ao.atlassian.AtlassianTableNameConverter;
import net.java.ao.atlassian.AtlassianTriggerNameConverter;
import net.java.ao.atlassian.AtlassianUniqueNameConverter;
import net.java.ao.db.H2DatabaseProvider;
import net.java.ao.schema.FieldNameConverter;
import net.java.ao.schema.IndexNameConverter;
import net.java.ao.schema.NameConverters;
import net.java.ao.schema.SequenceNameConverter;
import net.java.ao.schema.TableNameConverter;
import net.java.ao.schema.TriggerNameConverter;
import net.java.ao.schema.UniqueNameConverter;
import net.java.ao.schema.info.CachingEntityInfoResolverFactory;
import net.java.ao.schema.info.EntityInfoResolverFactory;

import org.h2.jdbcx.JdbcConnectionPool;

/**
 * Tables are named AO_&lt;6 hex digits of the plug-in key&gt;_&lt;ENTITY&gt;. The model version of the
 * plug-in's data is kept in the host's own table HOST_AO_MODEL_VERSION.
 */
public class HostActiveObjects implements ActiveObjects {
  private final JdbcConnectionPool myPool;
  private final EntityManager myEntityManager;

  public HostActiveObjects(JiraHost host) {
    myPool = JdbcConnectionPool.create(host.getSetting(JiraHost.DB), "sa", "");
    DisposableDataSource dataSource = (DisposableDataSource) Proxy.newProxyInstance(getClass().getClassLoader(),
      new Class<?>[] {DisposableDataSource.class},
      (proxy, method, args) -> method.getName().equals("dispose") ? disposePool() : method.invoke(myPool, args));
    String prefix = String.format("AO_%06X_", host.getPluginKey().hashCode() & 0xFFFFFF);
    NameConverters names = new NameConverters() {
      private final TableNameConverter myTables = new AtlassianTableNameConverter(name -> prefix + name);
      private final FieldNameConverter myFields = new AtlassianFieldNameConverter();

      public TableNameConverter getTableNameConverter() { return myTables; }
      public FieldNameConverter getFieldNameConverter() { return myFields; }
      public SequenceNameConverter getSequenceNameConverter() { return new AtlassianSequenceNameConverter(); }
      public TriggerNameConverter getTriggerNameConverter() { return new AtlassianTriggerNameConverter(); }
      public IndexNameConverter getIndexNameConverter() { return new AtlassianIndexNameConverter(); }
      public UniqueNameConverter getUniqueNameConverter() { return new AtlassianUniqueNameConverter(); }
    };
    EntityManagerConfiguration configuration = new EntityManagerConfiguration() {
      public boolean useWeakCache() { return false; }
      public NameConverters getNameConverters() { return names; }
      public SchemaConfiguration getSchemaConfiguration() { return new DefaultSchemaConfiguration(); }
      public EntityInfoResolverFactory getEntityInfoResolverFactory() { return new CachingEntityInfoResolverFactory(); }
    };
    myEntityManager = new EntityManager(new H2DatabaseProvider(dataSource), configuration);
  }

  private Object disposePool() {
    myPool.dispose();
    return null;
  }

  /**
   * Runs, in model version order, the tasks whose version is above the stored one (all of them on a
   * new database), records each version reached, then migrates the entities.
   */
  void upgradeAndMigrate(String pluginKey, List<ActiveObjectsUpgradeTask> tasks, List<Class<? extends RawEntity<?>>> entities) {
    ModelVersion current = readModelVersion(pluginKey);
    List<ActiveObjectsUpgradeTask> sorted = new ArrayList<>(tasks);
    sorted.sort(Comparator.comparing(ActiveObjectsUpgradeTask::getModelVersion));
    for (ActiveObjectsUpgradeTask task : sorted) {
      if (current != null && task.getModelVersion().compareTo(current) <= 0) continue;
      task.upgrade(current, this);
      current = task.getModelVersion();
      writeModelVersion(pluginKey, current);
    }
    @SuppressWarnings("unchecked")
    Class<? extends RawEntity<?>>[] all = entities.toArray(new Class[0]);
    migrate(all);
  }

  private ModelVersion readModelVersion(String pluginKey) {
    try (Connection c = myPool.getConnection()) {
      try (Statement s = c.createStatement()) {
        s.execute("CREATE TABLE IF NOT EXISTS HOST_AO_MODEL_VERSION (PLUGIN_KEY VARCHAR(255) PRIMARY KEY, MODEL_VERSION VARCHAR(32))");
      }
      try (PreparedStatement s = c.prepareStatement("SELECT MODEL_VERSION FROM HOST_AO_MODEL_VERSION WHERE PLUGIN_KEY = ?")) {
        s.setString(1, pluginKey);
        try (ResultSet rs = s.executeQuery()) {
          return rs.next() ? ModelVersion.valueOf(rs.getString(1)) : null;
        }
      }
    } catch (SQLException e) {
      throw new ActiveObjectsException(e);
    }
  }

  private void writeModelVersion(String pluginKey, ModelVersion version) {
    try (Connection c = myPool.getConnection();
         PreparedStatement s = c.prepareStatement("MERGE INTO HOST_AO_MODEL_VERSION (PLUGIN_KEY, MODEL_VERSION) KEY (PLUGIN_KEY) VALUES (?, ?)")) {
      s.setString(1, pluginKey);
      s.setString(2, version.toString());
      s.executeUpdate();
    } catch (SQLException e) {
      throw new ActiveObjectsException(e);
    }
  }

  void dispose() {
    myEntityManager.getProvider().dispose();
  }

  public EntityManager getEntityManager() {
    return myEntityManager;
  }

  @SafeVarargs
  public final void migrate(Class<? extends RawEntity<?>>... entities) {
    try {
      myEntityManager.migrate(entities);
    } catch (SQLException e) {
      throw new ActiveObjectsException(e);
    }
  }

  public <T extends RawEntity<K>, K> T create(Class<T> type, DBParam... params) {
    try {
      return myEntityManager.create(type, params);
    } catch (SQLException e) {
      throw new ActiveObjectsException(e);
    }
  }

  public <T extends RawEntity<K>, K> T get(Class<T> type, K key) {
    try {
      return myEntityManager.get(type, key);
    } catch (SQLException e) {
      throw new ActiveObjectsException(e);
    }
  }

  public <T extends RawEntity<K>, K> T[] find(Class<T> type) {
    try {
      return myEntityManager.find(type);
    } catch (SQLException e) {
      throw new ActiveObjectsException(e);
    }
  }

  public <T extends RawEntity<K>, K> T[] find(Class<T> type, Query query) {
    try {
      return myEntityManager.find(type, query);
    } catch (SQLException e) {
      throw new ActiveObjectsException(e);
    }
  }

  public <T extends RawEntity<K>, K> void stream(Class<T> type, Query query, EntityStreamCallback<T, K> callback) {
    try {
      myEntityManager.stream(type, query, callback);
    } catch (SQLException e) {
      throw new ActiveObjectsException(e);
    }
  }

  public void delete(RawEntity<?>... entities) {
    try {
      myEntityManager.delete(entities);
    } catch (SQLException e) {
      throw new ActiveObjectsException(e);
    }
  }

  public <K> int deleteWithSQL(Class<? extends RawEntity<K>> type, String criteria, Object... parameters) {
    try {
      return myEntityManager.deleteWithSQL(type, criteria, parameters);
    } catch (SQLException e) {
      throw new ActiveObjectsException(e);
    }
  }
}
