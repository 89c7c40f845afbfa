/*
 * JSON view of a stored test status: the fields inherited from RestNewTestStatus plus id, self
 * link, priority, system flag and selector order.
 */
package com.almworks.testy.rest.data;

import com.almworks.testy.data.TestStatus;
import com.almworks.testy.rest.TestStatusResource;
import com.webcohesion.enunciate.metadata.Label;

import java.net.URI;

import javax.ws.rs.core.UriInfo;
import javax.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.Nullable;

@XmlRootElement
@Label("TestStatus")
public class RestTestStatus extends RestNewTestStatus {
  public int id;
  public URI self;
  public int priority;
  public boolean system;
  public int selectorOrder;

  @Contract("_,!null->!null")
  public static RestTestStatus fromModel(UriInfo uriInfo, @Nullable TestStatus status) {
    // Null in gives null out, as the contract states; a non-null status always gives a non-null
    // result.
    if (status == null) return null;
    RestTestStatus restStatus = new RestTestStatus();
    restStatus.id = status.getId();
    // Built by TestStatusResource.statusUri, so it points at a /2/status/{id} path resolved
    // against the request's base URI.
    restStatus.self = TestStatusResource.statusUri(uriInfo, status.getId());
    restStatus.name = status.getName();
    restStatus.colorSet = status.getColorSet();
    restStatus.priority = status.getPriority();
    restStatus.system = status.isSystem();
    restStatus.suggestingNotes = status.isSuggestingNotes();
    restStatus.selectorOrder = status.getSelectorOrder();
    return restStatus;
  }
}
