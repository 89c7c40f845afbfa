/*
 * JSON body of the public API that describes one item's state in one test run: a self link, the
 * encoded item, the run id, the status and the notes. create fills every field from the run and an
 * optional row state.
 */
package com.almworks.testy.rest3;

import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.testy.data.ReadOnlyTestRun;
import com.almworks.testy.data.TestStatus;
import com.almworks.testy.data.TestyRowState;
import com.almworks.testy.rest.data.RestTestStatus;
import com.webcohesion.enunciate.metadata.Label;

import java.net.URI;

import javax.ws.rs.core.UriInfo;
import javax.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.Nullable;

@XmlRootElement
@Label("ItemTestState")
public class RestPubItemTestState {
  public URI self;
  /**
   * The item as it appears in the item state URL.
   */
  public String item;
  public int testRunId;
  public RestTestStatus status;
  public String notes;

  /**
   * An item with no state gets NONE and no notes.
   */
  public static RestPubItemTestState create(UriInfo uriInfo, ItemIdentity item, ReadOnlyTestRun run, @Nullable TestyRowState state) {
    RestPubItemTestState r = new RestPubItemTestState();
    // Built from the same run id and item, so it points back at this item's own state resource.
    r.self = PubTestRunItemsResource.itemStateUri(uriInfo, run.getId(), item);
    r.item = EncodedItemId.encode(item);
    r.testRunId = run.getId();
    // A null state means the item has no state in the run, so it is shown as NONE instead of
    // failing.
    r.status = RestTestStatus.fromModel(uriInfo, state == null ? TestStatus.NONE : state.getStatus());
    r.notes = state == null ? null : state.getNotes();
    return r;
  }
}
