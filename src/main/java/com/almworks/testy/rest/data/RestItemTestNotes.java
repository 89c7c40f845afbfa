/*
 * Notes of one item within one test run: the notes request shape plus the run id. create stores
 * the item identity in its encoded string form.
 */
package com.almworks.testy.rest.data;

import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.testy.rest.AbstractResource;
import com.webcohesion.enunciate.metadata.Label;

import javax.xml.bind.annotation.XmlRootElement;

@Label("ItemTestNotes")
@XmlRootElement
public class RestItemTestNotes extends RestSetItemTestNotes {
  public int testRunId;

  public static RestItemTestNotes create(ItemIdentity itemId, int testRunId, String notes) {
    RestItemTestNotes r = new RestItemTestNotes();
    r.itemId = AbstractResource.encodeItemIdentity(itemId);
    r.testRunId = testRunId;
    r.notes = notes;
    return r;
  }
}
