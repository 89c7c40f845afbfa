// Stand-in for the Atlassian plug-in API type WebResourceUrlProvider (host API, not served by any registry).
package com.atlassian.plugin.webresource;

public interface WebResourceUrlProvider {
  String getStaticPluginResourceUrl(String moduleCompleteKey, String resourceName, UrlMode urlMode);
}
