/*
 * JSON body that sets notes text on one item, named by its encoded item id.
 */
package com.almworks.testy.rest.data;

import com.webcohesion.enunciate.metadata.Label;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@Label("SetItemTestNotes")
public class RestSetItemTestNotes {
  public String itemId;
  public String notes;
}
