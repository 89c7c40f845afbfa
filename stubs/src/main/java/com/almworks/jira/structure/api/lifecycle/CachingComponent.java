// Stand-in for the Structure API type CachingComponent (host API, not served by any registry).
package com.almworks.jira.structure.api.lifecycle;

import com.atlassian.jira.user.ApplicationUser;

public interface CachingComponent {
  void clearCaches();

  void clearUserCaches(ApplicationUser user);
}
