/*
 * Status of one item within one test run: the status request shape plus the run id. create stores
 * the item identity in its encoded string form.
 */
package com.almworks.testy.rest.data;

import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.testy.data.TestStatus;
import com.almworks.testy.rest.AbstractResource;
import com.webcohesion.enunciate.metadata.Label;

import javax.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.NotNull;

@Label("ItemTestState")
@XmlRootElement
public class RestItemTestState extends RestSetItemTestState {
  public int testRunId;

  public static RestItemTestState create(@NotNull ItemIdentity id, int testRunId, TestStatus status) {
    RestItemTestState r = new RestItemTestState();
    r.itemId = AbstractResource.encodeItemIdentity(id);
    r.testRunId = testRunId;
    // Only the status id is kept, so status must be non-null here.
    r.statusId = status.getId();
    return r;
  }
}
