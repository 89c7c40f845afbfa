// Stand-in for the structure-commons API type Cache (host API, not served by any registry).
package com.almworks.structure.commons.platform;

public interface Cache<K, V> {
  V get(K key) throws LoadException;

  void invalidate(K key);

  void invalidateAll();

  interface Loader<K, V> {
    V load(K key);
  }

  class LoadException extends Exception {
    public LoadException(Throwable cause) {
      super(cause);
    }
  }
}
