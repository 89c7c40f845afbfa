/*
 * Keeps two status-editing settings in application properties and serves them through a named
 * cache. On a miss, the cache's loader reads the property. Each setter writes its property and
 * then invalidates only that key, so the next read reloads it. Getters go through
 * getFromConfigurationCache, which returns a default when the loader yields Option.none() or
 * loading fails. clearCaches drops every cached entry.
 */
package com.almworks.testy.services;

import com.almworks.jira.structure.api.lifecycle.CachingComponent;
import com.almworks.jira.structure.api.permissions.PermissionSubject;
import com.almworks.jira.structure.api.util.La;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.structure.commons.platform.Cache;
import com.almworks.structure.commons.platform.CommonCacheSettings;
import com.almworks.structure.commons.platform.SyncToolsFactory;
import com.almworks.structure.commons.util.CommonUtil;
import com.atlassian.fugue.Option;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.user.ApplicationUser;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestyConfigurationImpl implements TestyConfiguration, CachingComponent {
  private static final Logger logger = LoggerFactory.getLogger(TestyConfigurationImpl.class);

  private static final String KEY_PREFIX = "com.almworks.jira.testy.config.";

  private static final String KEY_STATUS_EDITING_ENABLED_FOR_ANYONE = KEY_PREFIX + "statusEditingForAnyone";
  private static final String KEY_STATUS_EDITING_PERMISSION_SUBJECTS = KEY_PREFIX + "statusEditingSubjects";

  /**
   * This single-group list is the fallback when no subjects are stored or none of them decode. The
   * group name is chosen by comparing the version signature with 70000.
   */
  private static final List<PermissionSubject> DEFAULT_STATUS_EDITING_PERMISSIONS = Collections.singletonList(
    CommonUtil.getJiraVersionSignature() < 70000
      ? new PermissionSubject.JiraGroup("jira-users")
      : new PermissionSubject.JiraGroup("jira-software-users")
  );

  /**
   * A ParseException gives null, and decodeList drops null elements, so a malformed entry is
   * skipped instead of failing the whole list.
   */
  private static final La<String, PermissionSubject> FROM_STRING = new La<String, PermissionSubject>() {
    @Override
    public PermissionSubject la(String encoded) {
      try {
        return PermissionSubject.fromEncodedString(encoded);
      } catch (ParseException e) {
        return null;
      }
    }
  };

  private final ApplicationProperties myApplicationProperties;
  private final GlobalPermissionManager myGlobalPermissionManager;
  /**
   * Keys are the property keys themselves. Values are wrapped in Option so that "nothing stored"
   * can be cached as none rather than reloaded on every read.
   */
  private final Cache<String, Option<?>> myConfigurationCache;

  public TestyConfigurationImpl(ApplicationProperties applicationProperties, GlobalPermissionManager globalPermissionManager,
    SyncToolsFactory syncToolsFactory)
  {
    myApplicationProperties = applicationProperties;
    myGlobalPermissionManager = globalPermissionManager;
    // The loader is an inner class, so on each miss it reads through this instance's application
    // properties.
    myConfigurationCache = syncToolsFactory.getCache("com.almworks.testy.permissions", CommonCacheSettings.slowlyExpiring("structure.testy.configuration.cache.timeout"), new ConfigurationLoader());
  }

  @Override
  public void setStatusEditingEnabledForAnyone(boolean value) {
    myApplicationProperties.setString(KEY_STATUS_EDITING_ENABLED_FOR_ANYONE, String.valueOf(value));
    // Writing before invalidating means any reload after this point sees the new value.
    myConfigurationCache.invalidate(KEY_STATUS_EDITING_ENABLED_FOR_ANYONE);
  }

  @Override
  public void setStatusEditingSubjectsEncoded(@Nullable String encodedSubjects) {
    // The argument goes through StructureUtil.nn before it is stored as a long property, the same
    // kind that loadPermissionSubjects reads back with getLongProperty.
    StructureUtil.setLongProperty(myApplicationProperties, KEY_STATUS_EDITING_PERMISSION_SUBJECTS, StructureUtil.nn(encodedSubjects));
    myConfigurationCache.invalidate(KEY_STATUS_EDITING_PERMISSION_SUBJECTS);
  }

  @Override
  public boolean isStatusEditingEnabledForAnyone() {
    // An unset property loads as none and yields false. Any stored text other than "true" (in any
    // case) loads as false through Boolean.valueOf.
    return getFromConfigurationCache(KEY_STATUS_EDITING_ENABLED_FOR_ANYONE, false);
  }

  @Override
  public List<PermissionSubject> getStatusEditingPermissionSubjects() {
    // If the stored string is empty or every entry fails to decode, the loader returns none and
    // the default list comes back. For example, "bad,worse" with both entries unparsable gives the
    // default group.
    return getFromConfigurationCache(KEY_STATUS_EDITING_PERMISSION_SUBJECTS, DEFAULT_STATUS_EDITING_PERMISSIONS);
  }

  @Override
  public boolean isStatusEditingAllowed(@Nullable ApplicationUser user) {
    // Returns true only for a non-null user who holds the global ADMINISTER permission.
    return user != null && isAdmin(user);
  }

  private boolean isAdmin(ApplicationUser user) {
    return user != null && myGlobalPermissionManager.hasPermission(GlobalPermissionKey.ADMINISTER, user);
  }

  /**
   * Always returns a new mutable list, which is empty when the stored string is empty.
   */
  private List<PermissionSubject> loadPermissionSubjects(String key) {
    List<PermissionSubject> r = new ArrayList<PermissionSubject>();
    String encoded = StructureUtil.getLongProperty(myApplicationProperties, key);
    if (!encoded.isEmpty())
      r.addAll(decodeList(encoded, FROM_STRING));
    return r;
  }

  /**
   * Splits on commas, trims each piece, and skips blank pieces and pieces the factory maps to
   * null. For example, " a, ,b" calls the factory only for "a" and "b". A null or empty input
   * returns the shared immutable empty list.
   */
  private static <T> List<T> decodeList(String listString, Function<String, T> factory) {
    if (listString == null || listString.length() == 0) return Collections.emptyList();
    List<T> r = new ArrayList<T>();
    String[] pieces = listString.split(",");
    for (String piece : pieces) {
      piece = piece.trim();
      if (piece.length() != 0) {
        T element = factory.apply(piece);
        if(element != null) {
          r.add(element);
        }
      }
    }
    return r;
  }

  /**
   * The cast is unchecked, so the caller must pass an onEmpty of the same type the loader stores
   * for that key: a Boolean for the flag key and a List for the subjects key.
   */
  @NotNull
  private <T> T getFromConfigurationCache(@NotNull String key, @NotNull T onEmpty) {
    Option<?> val = null;
    try {
      val = myConfigurationCache.get(key);
    } catch (Cache.LoadException e) {
      // A load failure is only logged; val stays null and the caller gets onEmpty.
      logger.warn("Failed to load configuration for {}", key);
    }
    if(val != null && val.isDefined()) {
      return (T) val.get();
    }
    return onEmpty;
  }

  @Override
  public void clearCaches() {
    myConfigurationCache.invalidateAll();
  }

  public void clearUserCaches(@NotNull ApplicationUser applicationUser) {
    //todo invalidate only user cache
  }

  /**
   * Returns some(value) only when a known key has a usable stored value. Unknown keys, absent
   * values and empty subject lists give none, which the getter turns into the caller's default.
   */
  private class ConfigurationLoader implements Cache.Loader<String, Option<?>> {
    @Override
    @NotNull
    public Option<?> load(@NotNull String key) {
      switch(key) {
        case KEY_STATUS_EDITING_ENABLED_FOR_ANYONE: {
          String val = myApplicationProperties.getString(KEY_STATUS_EDITING_ENABLED_FOR_ANYONE);
          if (val != null) {
            // Boolean.valueOf is true only for "true", ignoring case.
            return Option.some(Boolean.valueOf(val));
          }
          break;
        }
        case KEY_STATUS_EDITING_PERMISSION_SUBJECTS: {
            List<PermissionSubject> subjects = loadPermissionSubjects(KEY_STATUS_EDITING_PERMISSION_SUBJECTS);
            // An empty list, whether nothing was stored or nothing decoded, is reported as none so
            // that the default subjects apply.
            if (!subjects.isEmpty()) {
              return Option.some(subjects);
            }
            break;
          }
        default:
          break;
      }
      return Option.none();
    }
  }
}
