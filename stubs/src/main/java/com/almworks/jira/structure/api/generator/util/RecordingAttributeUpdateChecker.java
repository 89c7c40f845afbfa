// Stand-in for the Structure API type RecordingAttributeUpdateChecker (host API, not served by any registry).
package com.almworks.jira.structure.api.generator.util;

public class RecordingAttributeUpdateChecker {
}
