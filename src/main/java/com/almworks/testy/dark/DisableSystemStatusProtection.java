package com.almworks.testy.dark;

import com.almworks.testy.ao.entity.TestStatusAO;

/**
 * Dark feature: with the system property below set to true, system statuses are treated as
 * ordinary ones and may be changed or deleted.
 */
public class DisableSystemStatusProtection {
  public static final String SETTING = "com.almworks.testy.disableSystemStatusProtection";

  public static boolean isSystemStatus(TestStatusAO status) {
    // The property is read on every call, so setting it at runtime takes effect at once. Only
    // "true", in any case, disables the protection.
    return status.isSystem() && !Boolean.getBoolean(SETTING);
  }
}
