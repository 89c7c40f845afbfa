// Stand-in for the Jira API type RequestMethod (host API, not served by any registry).
package com.atlassian.jira.security.request;

public enum RequestMethod {
  GET, POST, PUT, DELETE
}
