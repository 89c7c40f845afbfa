// Stand-in for the Jira API type UserManager (host API, not served by any registry).
package com.atlassian.jira.user.util;

import com.atlassian.jira.user.ApplicationUser;

public interface UserManager {
  ApplicationUser getUserByKey(String key);

  ApplicationUser getUserByName(String name);
}
