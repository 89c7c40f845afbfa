/*
 * JSON object carrying a forest spec with its signature, plus one row id and one status id.
 */
package com.almworks.testy.rest.data;

import com.almworks.jira.structure.api.rest.RestForestSpec;
import com.webcohesion.enunciate.metadata.Label;

import javax.xml.bind.annotation.XmlRootElement;

@Label("ForestTestState")
@XmlRootElement
public class RestForestTestState {
  public RestForestSpec forestSpec;
  public int signature;
  public long rowId;
  public int statusId;
}
