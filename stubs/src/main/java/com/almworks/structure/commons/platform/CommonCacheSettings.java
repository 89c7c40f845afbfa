// Stand-in for the structure-commons API type CommonCacheSettings (host API, not served by any registry).
package com.almworks.structure.commons.platform;

import java.util.concurrent.TimeUnit;

public final class CommonCacheSettings {
  private final String myTimeoutSettingName;
  private final long myDefaultTimeoutMillis;

  private CommonCacheSettings(String timeoutSettingName, long defaultTimeoutMillis) {
    myTimeoutSettingName = timeoutSettingName;
    myDefaultTimeoutMillis = defaultTimeoutMillis;
  }

  /** Entries expire after an hour unless the named setting says otherwise. */
  public static CommonCacheSettings slowlyExpiring(String timeoutSettingName) {
    return new CommonCacheSettings(timeoutSettingName, TimeUnit.HOURS.toMillis(1));
  }

  public String getTimeoutSettingName() {
    return myTimeoutSettingName;
  }

  public long getDefaultTimeoutMillis() {
    return myDefaultTimeoutMillis;
  }

  @Override
  public String toString() {
    return myTimeoutSettingName + "=" + myDefaultTimeoutMillis + "ms";
  }
}
