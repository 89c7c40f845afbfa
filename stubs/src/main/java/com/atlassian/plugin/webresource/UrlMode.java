// Stand-in for the Atlassian plug-in API type UrlMode (host API, not served by any registry).
package com.atlassian.plugin.webresource;

public enum UrlMode {
  ABSOLUTE, RELATIVE, AUTO
}
