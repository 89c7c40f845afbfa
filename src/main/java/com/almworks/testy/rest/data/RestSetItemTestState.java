/*
 * JSON body that sets one item's status, by encoded item id and status id.
 */
package com.almworks.testy.rest.data;

import com.webcohesion.enunciate.metadata.Label;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@Label("SetItemTestState")
public class RestSetItemTestState {
  public String itemId;
  public int statusId;
}
