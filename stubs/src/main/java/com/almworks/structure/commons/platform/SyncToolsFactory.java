// Stand-in for the structure-commons API type SyncToolsFactory (host API, not served by any registry).
package com.almworks.structure.commons.platform;

public interface SyncToolsFactory {
  <K, V> Cache<K, V> getCache(String cacheName, CommonCacheSettings settings, Cache.Loader<K, V> loader);
}
