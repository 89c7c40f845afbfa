// Part of the stand-in Jira host: users and global permissions from the host data.
package host;

import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;

/** ADMINISTER is held by the users marked admin; other permissions by nobody. */
public class HostUsers implements UserManager, GlobalPermissionManager {
  private final HostData myData;

  public HostUsers(HostData data) {
    myData = data;
  }

  public ApplicationUser getUserByKey(String key) {
    return myData.getUserByKey(key);
  }

  public ApplicationUser getUserByName(String name) {
    return myData.getUserByName(name);
  }

  public boolean hasPermission(GlobalPermissionKey permission, ApplicationUser user) {
    // Unlike Jira, no other global permission is ever granted, even to admins.
    HostData.User u = user == null ? null : myData.getUserByKey(user.getKey());
    return u != null && u.admin && GlobalPermissionKey.ADMINISTER.equals(permission);
  }
}
