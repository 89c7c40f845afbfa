/*
 * Report of test authors for one row, in one of two forms. A leaf carries a single author. A
 * parent carries a map from author name to the items credited to that author in its subtree.
 * getSortedAuthors flattens either form into a name list; subtree authors are ordered by item
 * count, highest first, then by name ignoring case. The sorted list is computed once and cached.
 */
package com.almworks.testy.structure;

import com.almworks.jira.structure.api.item.ItemIdentitySet;
import com.almworks.jira.structure.api.util.La;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class AuthorsReport {

  private static final Comparator<Map.Entry<String, ItemIdentitySet>> CONTRIBUTORS_COMPARATOR = new ContributorsComparator();
  /**
   * Pulls the author name out of each sorted entry to build the name list.
   */
  private static final La<Map.Entry<String,ItemIdentitySet>, String> ENTRY_TO_KEY = new La<Map.Entry<String, ItemIdentitySet>, String>() {
    @Override
    public String la(Map.Entry<String, ItemIdentitySet> e) {
      return e.getKey();
    }
  };

  private final String myAuthor;
  private final Map<String, ItemIdentitySet> mySubtreeAuthors;

  /**
   * Computed lazily. It is volatile so a list published by one thread is seen by others; if two
   * threads race, both compute the same list.
   */
  private transient volatile List<String> mySortedAuthors;

  public AuthorsReport(String author) {
    myAuthor = author;
    mySubtreeAuthors = null;
  }

  public AuthorsReport(@NotNull Map<String, ItemIdentitySet> subtreeAuthors) {
    myAuthor = null;
    // A read-only view of the given map, not a copy.
    mySubtreeAuthors = Collections.unmodifiableMap(subtreeAuthors);
  }

  public String getAuthor() {
    return myAuthor;
  }

  public Map<String, ItemIdentitySet> getSubtreeAuthors() {
    return mySubtreeAuthors;
  }

  /**
   * Leaf form gives zero or one name. Example of map form: {a: 3 items, B: 3, c: 5} sorts to [c,
   * a, B].
   */
  public List<String> getSortedAuthors() {
    if(mySubtreeAuthors == null) {
      return myAuthor == null ? Collections.<String>emptyList() : Collections.singletonList(myAuthor);
    }
    List<String> authorsCache = mySortedAuthors;
    if(authorsCache != null) return authorsCache;
    ArrayList<Map.Entry<String, ItemIdentitySet>> list = new ArrayList<Map.Entry<String, ItemIdentitySet>>(mySubtreeAuthors.entrySet());
    Collections.sort(list, CONTRIBUTORS_COMPARATOR);
    mySortedAuthors = authorsCache = Collections.unmodifiableList(ENTRY_TO_KEY.arrayList(list, false));
    return authorsCache;
  }

  private static class ContributorsComparator implements Comparator<Map.Entry<String, ItemIdentitySet>> {
    @Override
    public int compare(Map.Entry<String, ItemIdentitySet> e1, Map.Entry<String, ItemIdentitySet> e2) {
      // Entries with more items come first. Ties are ordered by name ignoring case. A null set
      // counts as zero items and a null name as "".
      if(e1 == e2) return 0;
      ItemIdentitySet s1 = e1.getValue();
      ItemIdentitySet s2 = e2.getValue();
      int v1 = s1 == null ? 0 : s1.size();
      int v2 = s2 == null ? 0 : s2.size();
      if(v1 < v2) return 1;
      if(v1 > v2) return -1;
      String u1 = e1.getKey();
      String u2 = e2.getKey();
      if (u1 == null) u1 = "";
      if (u2 == null) u2 = "";
      return String.CASE_INSENSITIVE_ORDER.compare(u1, u2);
    }
  }
}
