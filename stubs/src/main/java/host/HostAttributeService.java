// Part of the stand-in Jira host: attribute values computed over a forest through the plug-in's loader providers.
package host;

import com.almworks.integers.LongList;
import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.AttributeValue;
import com.almworks.jira.structure.api.attribute.RowValues;
import com.almworks.jira.structure.api.attribute.StructureAttributeService;
import com.almworks.jira.structure.api.attribute.loader.AggregateAttributeContext;
import com.almworks.jira.structure.api.attribute.loader.AggregateAttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoaderProvider;
import com.almworks.jira.structure.api.attribute.loader.DerivedAttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.RowAttributeLoader;
import com.almworks.jira.structure.api.forest.raw.Forest;
import com.almworks.jira.structure.api.lifecycle.CachingComponent;
import com.almworks.jira.structure.api.row.RowManager;
import com.almworks.jira.structure.api.row.StructureRow;
import com.atlassian.jira.user.ApplicationUser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Asks the registered attribute loader providers in order; the first non-null loader serves the spec.
 * Values are memoized per call only (per spec and row), so there is no cache to clear.
 */
public class HostAttributeService implements StructureAttributeService, CachingComponent {
  public static final String PROVIDER_MODULE = "structure-attribute-loader-provider";

  private final JiraHost myHost;

  public HostAttributeService(JiraHost host) {
    myHost = host;
  }

  /** The provider instances, in descriptor order. */
  public List<AttributeLoaderProvider> getProviders() {
    List<AttributeLoaderProvider> r = new ArrayList<>();
    for (Object o : myHost.getModuleInstances(PROVIDER_MODULE)) {
      if (o instanceof AttributeLoaderProvider) r.add((AttributeLoaderProvider) o);
    }
    return r;
  }

  @Override
  public RowValues getAttributeValues(Forest forest, LongList rows, Collection<? extends AttributeSpec<?>> attributes) {
    Computation c = new Computation(forest, getProviders(), myHost.getComponent(RowManager.class));
    for (AttributeSpec<?> spec : attributes) {
      for (int i = 0; i < rows.size(); i++) c.value(spec, rows.get(i));
    }
    return new RowValues() {
      @Override
      @SuppressWarnings("unchecked")
      public <T> T get(long rowId, AttributeSpec<T> spec) {
        return spec == null ? null : ((AttributeValue<T>) c.value(spec, rowId)).getValue();
      }
    };
  }

  @Override
  public void clearCaches() {
  }

  @Override
  public void clearUserCaches(ApplicationUser user) {
  }

  private static class Computation {
    private final Forest myForest;
    private final List<AttributeLoaderProvider> myProviders;
    private final RowManager myRowManager;
    private final Map<AttributeSpec<?>, AttributeLoader<?>> myLoaders = new HashMap<>();
    private final Map<AttributeSpec<?>, Map<Long, AttributeValue<?>>> myValues = new HashMap<>();

    Computation(Forest forest, List<AttributeLoaderProvider> providers, RowManager rowManager) {
      myForest = forest;
      myProviders = providers;
      myRowManager = rowManager;
    }

    AttributeLoader<?> loader(AttributeSpec<?> spec) {
      if (myLoaders.containsKey(spec)) return myLoaders.get(spec);
      AttributeLoader<?> loader = null;
      for (AttributeLoaderProvider p : myProviders) {
        loader = p.createAttributeLoader(spec);
        if (loader != null) break;
      }
      myLoaders.put(spec, loader);
      return loader;
    }

    AttributeValue<?> value(AttributeSpec<?> spec, long rowId) {
      Map<Long, AttributeValue<?>> values = myValues.computeIfAbsent(spec, k -> new HashMap<>());
      AttributeValue<?> v = values.get(rowId);
      if (v != null) return v;
      // undefined while loading, so a dependency cycle ends instead of recursing forever
      values.put(rowId, AttributeValue.undefined());
      v = load(spec, rowId);
      if (v == null) v = AttributeValue.undefined();
      values.put(rowId, v);
      return v;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private AttributeValue<?> load(AttributeSpec<?> spec, long rowId) {
      AttributeLoader<?> loader = loader(spec);
      StructureRow row = row(rowId);
      if (loader == null || row == null) return AttributeValue.undefined();
      if (loader instanceof AggregateAttributeLoader) {
        List<AttributeValue> childValues = new ArrayList<>();
        List<StructureRow> children = new ArrayList<>();
        LongList ids = myForest.indexOf(rowId) < 0 ? LongList.EMPTY : myForest.getChildren(rowId);
        for (int i = 0; i < ids.size(); i++) {
          StructureRow child = row(ids.get(i));
          if (child == null) continue;
          children.add(child);
          childValues.add(value(spec, child.getRowId()));
        }
        return ((AggregateAttributeLoader) loader).loadValue(childValues, new Context(row, children));
      }
      if (loader instanceof DerivedAttributeLoader) return ((DerivedAttributeLoader<?>) loader).loadValue(new Context(row, List.of()));
      if (loader instanceof RowAttributeLoader) return ((RowAttributeLoader<?>) loader).loadValue(row);
      // Loader kinds other than aggregate, derived and row loaders, such as propagate or scanning
      // loaders, always give undefined in this stub, unlike Structure, which computes them.
      return AttributeValue.undefined();
    }

    private StructureRow row(long rowId) {
      try {
        return myRowManager.getRow(rowId);
      } catch (IllegalArgumentException e) {
        return null;
      }
    }

    private class Context implements AggregateAttributeContext {
      private final StructureRow myRow;
      private final List<StructureRow> myChildren;

      Context(StructureRow row, List<StructureRow> children) {
        myRow = row;
        myChildren = children;
      }

      @Override
      @SuppressWarnings("unchecked")
      public <D> AttributeValue<D> getDependencyAttributeValue(AttributeSpec<D> dependency) {
        return (AttributeValue<D>) value(dependency, myRow.getRowId());
      }

      @Override
      public StructureRow getRow() {
        return myRow;
      }

      @Override
      public List<StructureRow> getChildren() {
        return myChildren;
      }
    }
  }
}
