/*
 * JSON body for a new status; RestTestStatus extends it with stored fields.
 */
package com.almworks.testy.rest.data;

import com.webcohesion.enunciate.metadata.Label;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@Label("NewTestStatus")
public class RestNewTestStatus {
  public String name;
  public String colorSet;
  public boolean suggestingNotes;
}
