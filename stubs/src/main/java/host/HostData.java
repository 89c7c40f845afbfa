// Part of the stand-in Jira host: the host data (users, issues, structures and their rows) read from a JSON file.
package host;

import com.almworks.integers.IntArray;
import com.almworks.integers.LongArray;
import com.almworks.jira.structure.api.forest.raw.ArrayForest;
import com.almworks.jira.structure.api.forest.raw.Forest;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.row.StructureRow;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.jetbrains.annotations.Nullable;

/**
 * The file holds users, issues and structures; the host assigns row ids, unique across structures
 * and starting at 1, in file order. Issues can be removed; everything else is fixed once loaded.
 */
public class HostData {
  public List<User> users = new ArrayList<>();
  public List<HostIssue> issues = new ArrayList<>();
  public List<StructureData> structures = new ArrayList<>();

  private final Map<Long, Row> myRows = new LinkedHashMap<>();

  public static class User implements ApplicationUser {
    public String key;
    public String name;
    public String displayName;
    public boolean admin;

    public String getKey() { return key; }
    public String getName() { return name; }
    public String getDisplayName() { return displayName; }
    public String toString() { return key; }
  }

  public static class HostIssue implements Issue {
    public long id;
    public String key;
    public String summary;

    public Long getId() { return id; }
    public String getKey() { return key; }
    public String toString() { return key; }
  }

  public static class StructureData {
    public long id;
    public String name;
    /** User keys; "*" = everyone, anonymous included. */
    public List<String> viewers = new ArrayList<>();
    /** User keys; "*" = every signed-in user. */
    public List<String> editors = new ArrayList<>();
    public List<Node> forest = new ArrayList<>();

    private Forest myForest;

    /** The fixed forest signature of this structure. */
    public int getSignature() {
      return (int) (id * 7919 + 101);
    }

    public Forest getForest() {
      return myForest;
    }
  }

  /** One forest row as written in the file: an issue key or an item identity text, and a depth. */
  public static class Node {
    public String item;
    public int depth;
  }

  public static class Row implements StructureRow {
    private final long myRowId;
    private final ItemIdentity myItemId;
    private final int myDepth;

    Row(long rowId, ItemIdentity itemId, int depth) {
      myRowId = rowId;
      myItemId = itemId;
      myDepth = depth;
    }

    public long getRowId() { return myRowId; }
    public ItemIdentity getItemId() { return myItemId; }
    public int getDepth() { return myDepth; }
    public String toString() { return myRowId + ":" + myItemId; }
  }

  /** Reads the file at path, or the classpath resource host-data.json when path is null. */
  public static HostData load(@Nullable String path) throws IOException {
    ObjectMapper mapper = new ObjectMapper().configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    HostData data;
    if (path != null) {
      data = mapper.readValue(new File(path), HostData.class);
    } else {
      try (InputStream in = HostData.class.getResourceAsStream("/host-data.json")) {
        if (in == null) throw new IOException("host-data.json is not on the classpath");
        data = mapper.readValue(in, HostData.class);
      }
    }
    data.buildRows();
    return data;
  }

  private void buildRows() throws IOException {
    long rowId = 1;
    for (StructureData s : structures) {
      LongArray rows = new LongArray();
      IntArray depths = new IntArray();
      for (Node node : s.forest) {
        myRows.put(rowId, new Row(rowId, toItem(node.item), node.depth));
        rows.add(rowId++);
        depths.add(node.depth);
      }
      try {
        s.myForest = new ArrayForest(rows, depths);
      } catch (IllegalArgumentException e) {
        throw new IOException("structure " + s.id + ": " + e.getMessage());
      }
    }
  }

  private ItemIdentity toItem(String item) throws IOException {
    if (item != null && item.indexOf('/') < 0) {
      HostIssue issue = getIssueByKey(item);
      if (issue == null) throw new IOException("unknown issue " + item);
      return CoreIdentities.issue(issue.id);
    }
    try {
      return ItemIdentity.parse(item);
    } catch (ParseException e) {
      throw new IOException("bad item " + item);
    }
  }

  @Nullable
  public User getUserByKey(String key) {
    for (User u : users) if (u.key.equals(key)) return u;
    return null;
  }

  @Nullable
  public User getUserByName(String name) {
    for (User u : users) if (u.name.equals(name)) return u;
    return null;
  }

  @Nullable
  public synchronized HostIssue getIssue(long id) {
    for (HostIssue i : issues) if (i.id == id) return i;
    return null;
  }

  @Nullable
  public synchronized HostIssue getIssueByKey(String key) {
    for (HostIssue i : issues) if (i.key.equalsIgnoreCase(key)) return i;
    return null;
  }

  public synchronized List<HostIssue> getIssues() {
    return new ArrayList<>(issues);
  }

  /** Rows of the removed issue stay in the forests. */
  public synchronized boolean removeIssue(long id) {
    return issues.removeIf(i -> i.id == id);
  }

  @Nullable
  public StructureData getStructure(long id) {
    for (StructureData s : structures) if (s.id == id) return s;
    return null;
  }

  public List<StructureData> getStructures() {
    return Collections.unmodifiableList(structures);
  }

  @Nullable
  public Row getRow(long rowId) {
    return myRows.get(rowId);
  }
}
