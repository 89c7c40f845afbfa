// Part of the stand-in Jira host: the item tracker, which records the reported item changes.
package host;

import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemTracker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class HostItemTracker implements ItemTracker {
  private final List<ItemIdentity> myChanges = new ArrayList<>();

  public synchronized void recordChange(ItemIdentity item) {
    myChanges.add(item);
  }

  public synchronized void recordChanges(Collection<ItemIdentity> items) {
    myChanges.addAll(items);
  }

  /** The changes recorded so far, oldest first. */
  public synchronized List<ItemIdentity> getRecordedChanges() {
    return new ArrayList<>(myChanges);
  }
}
