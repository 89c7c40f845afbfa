// Part of the stand-in Jira host: the authentication context, whose user is set per request by the HTTP layer.
package host;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;

import org.jetbrains.annotations.Nullable;

public class HostAuthContext implements JiraAuthenticationContext {
  private static final ThreadLocal<ApplicationUser> CURRENT_USER = new ThreadLocal<>();

  private final I18nHelper myI18n;

  public HostAuthContext(HostI18n i18n) {
    myI18n = i18n;
  }

  /** Sets the user of this thread; null = anonymous. */
  public static void setCurrentUser(@Nullable ApplicationUser user) {
    if (user == null) CURRENT_USER.remove();
    else CURRENT_USER.set(user);
  }

  @Nullable
  public static ApplicationUser getCurrentUser() {
    return CURRENT_USER.get();
  }

  public ApplicationUser getUser() {
    return CURRENT_USER.get();
  }

  public boolean isLoggedInUser() {
    return CURRENT_USER.get() != null;
  }

  public I18nHelper getI18nHelper() {
    return myI18n;
  }
}
