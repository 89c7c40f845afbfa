// Stand-in for the Structure API type PermissionSubject (host API, not served by any registry).
package com.almworks.jira.structure.api.permissions;

import java.text.ParseException;
import java.util.Objects;

/** Encoded as "group:&lt;name&gt;" (toString gives the encoded form). */
public abstract class PermissionSubject {
  private static final String GROUP_PREFIX = "group:";

  PermissionSubject() {}

  public static PermissionSubject fromEncodedString(String encoded) throws ParseException {
    if (encoded == null) throw new ParseException("null permission subject", 0);
    if (encoded.startsWith(GROUP_PREFIX) && encoded.length() > GROUP_PREFIX.length())
      return new JiraGroup(encoded.substring(GROUP_PREFIX.length()));
    throw new ParseException("cannot decode permission subject: " + encoded, 0);
  }

  public static class JiraGroup extends PermissionSubject {
    private final String myGroupName;

    public JiraGroup(String groupName) {
      myGroupName = Objects.requireNonNull(groupName);
    }

    public String getGroupName() {
      return myGroupName;
    }

    @Override
    public boolean equals(Object o) {
      return o instanceof JiraGroup && ((JiraGroup) o).myGroupName.equals(myGroupName);
    }

    @Override
    public int hashCode() {
      return myGroupName.hashCode();
    }

    @Override
    public String toString() {
      return GROUP_PREFIX + myGroupName;
    }
  }
}
