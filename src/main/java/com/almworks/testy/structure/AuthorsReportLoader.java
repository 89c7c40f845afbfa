/*
 * Aggregates AuthorsReport values up the tree. A row without testable children reports its own
 * author, taken from its row state. A parent merges its testable children's reports into one map
 * from author name to items.
 */
package com.almworks.testy.structure;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.AttributeValue;
import com.almworks.jira.structure.api.attribute.loader.AggregateAttributeContext;
import com.almworks.jira.structure.api.item.ItemIdentitySet;
import com.almworks.jira.structure.api.row.StructureRow;
import com.almworks.testy.data.TestyRowState;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class AuthorsReportLoader extends AbstractTestyAggregate<AuthorsReport> {
  public AuthorsReportLoader(AttributeSpec<AuthorsReport> spec) {
    super(spec);
  }

  @Override
  protected AttributeValue<AuthorsReport> loadValue(List<AttributeValue<AuthorsReport>> filteredValues,
    List<StructureRow> filteredChildren, @NotNull AggregateAttributeContext context)
  {
    if (filteredValues.isEmpty()) {

      TestyRowState rowState = getRowState(context);
      // A missing row state gives a null author, which getSortedAuthors turns into an empty list.
      String author = rowState == null ? null : rowState.getAuthor();
      return AttributeValue.of(new AuthorsReport(author));
    }
    Map<String, ItemIdentitySet> map = new HashMap<String, ItemIdentitySet>();
    for (int i = 0; i < filteredValues.size(); i++) {
      AttributeValue<AuthorsReport> value = filteredValues.get(i);
      AuthorsReport report = value == null || !value.isDefined() ? null : value.getValue();
      if (report == null) continue;
      // A child in map form contributes its whole map. A child in single-author form contributes
      // its own item under its author, found through the aligned filteredChildren index. Undefined
      // child values are skipped.
      Map<String, ItemIdentitySet> subtreeAuthors = report.getSubtreeAuthors();
      if(subtreeAuthors != null) {
        TestyAttributes.mergeIdMap(map, subtreeAuthors);
      } else {
        TestyAttributes.addToIdMap(map, filteredChildren.get(i).getItemId(), report.getAuthor());
      }

    }
    // A parent always produces the map form, even when every child value was skipped and the map
    // is empty.
    return AttributeValue.of(new AuthorsReport(map));
  }
}
