// Stand-in for the Structure API type RestForestSpec (host API, not served by any registry).
package com.almworks.jira.structure.api.rest;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class RestForestSpec {
  public Long structureId;
}
