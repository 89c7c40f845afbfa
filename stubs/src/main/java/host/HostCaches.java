// Part of the stand-in Jira host: the cache factory (loading, expiring, invalidated caches).
package host;

import com.almworks.structure.commons.platform.Cache;
import com.almworks.structure.commons.platform.CommonCacheSettings;
import com.almworks.structure.commons.platform.SyncToolsFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * An entry lives for the milliseconds given by the system property named by the settings (default
 * from the settings), read at each load.
 */
public class HostCaches implements SyncToolsFactory {
  public <K, V> Cache<K, V> getCache(String cacheName, CommonCacheSettings settings, Cache.Loader<K, V> loader) {
    return new HostCache<>(settings, loader);
  }

  private static class HostCache<K, V> implements Cache<K, V> {
    private final CommonCacheSettings mySettings;
    private final Loader<K, V> myLoader;
    private final Map<K, Entry<V>> myEntries = new ConcurrentHashMap<>();
    /** Bumped by every invalidation, so a load that overlaps one does not store a stale value. */
    private final AtomicLong myGeneration = new AtomicLong();

    HostCache(CommonCacheSettings settings, Loader<K, V> loader) {
      mySettings = settings;
      myLoader = loader;
    }

    public V get(K key) throws LoadException {
      long now = System.currentTimeMillis();
      Entry<V> entry = myEntries.get(key);
      if (entry != null && entry.myExpires > now) return entry.myValue;
      long generation = myGeneration.get();
      V value;
      try {
        value = myLoader.load(key);
      } catch (RuntimeException e) {
        throw new LoadException(e);
      }
      long timeout = Long.getLong(mySettings.getTimeoutSettingName(), mySettings.getDefaultTimeoutMillis());
      synchronized (this) {
        if (generation == myGeneration.get()) myEntries.put(key, new Entry<>(value, now + timeout));
      }
      return value;
    }

    public synchronized void invalidate(K key) {
      myGeneration.incrementAndGet();
      myEntries.remove(key);
    }

    public synchronized void invalidateAll() {
      myGeneration.incrementAndGet();
      myEntries.clear();
    }
  }

  private static class Entry<V> {
    final V myValue;
    final long myExpires;

    Entry(V value, long expires) {
      myValue = value;
      myExpires = expires;
    }
  }
}
