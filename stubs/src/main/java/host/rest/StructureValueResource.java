// Part of the stand-in Jira host: POST /rest/structure/2.0/value, attribute values of structure rows.
package host.rest;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongList;
import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.RowValues;
import com.almworks.jira.structure.api.attribute.ValueFormat;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoaderProvider;
import com.almworks.jira.structure.api.forest.raw.Forest;
import host.HostAttributeService;
import host.JiraHost;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Body {"requests":[{"forestSpec":{"structureId":N},"rows":[rowId...] (absent = all rows),
 * "attributes":[{"id":..,"format":..,"params":{..}}]}]}; answer {"responses":[{"forestSpec":{..},
 * "data":[{"attribute":{..},"values":{"rowId":value}}]}]}, undefined values left out.
 */
@Path("rest/structure/2.0/value")
public class StructureValueResource {
  private final JiraHost myHost;

  public StructureValueResource(JiraHost host) {
    myHost = host;
  }

  @POST
  @Consumes(MediaType.WILDCARD)
  @Produces(MediaType.APPLICATION_JSON)
  public Response values(String body) {
    HostAttributeService service = myHost.getComponent(HostAttributeService.class);
    Object requests = StructureJson.readObject(body).get("requests");
    if (!(requests instanceof List)) return StructureJson.error(Response.Status.BAD_REQUEST, "requests is required");
    List<Object> responses = new ArrayList<>();
    for (Object r : (List<?>) requests) {
      responses.add(answer(service, asMap(r, "request")));
    }
    return StructureJson.ok(Map.of("responses", responses));
  }

  private Map<String, Object> answer(HostAttributeService service, Map<String, Object> request) {
    Map<String, Object> forestSpec = asMap(request.get("forestSpec"), "forestSpec");
    Object structureId = forestSpec.get("structureId");
    if (!(structureId instanceof Number) || ((Number) structureId).longValue() <= 0)
      throw bad("forestSpec.structureId is required");
    Forest forest = StructureForests.viewableForest(myHost, ((Number) structureId).longValue());

    LongList rows = forest.getRows();
    if (request.get("rows") != null) {
      if (!(request.get("rows") instanceof List)) throw bad("rows must be a list of row ids");
      LongArray given = new LongArray();
      for (Object row : (List<?>) request.get("rows")) {
        if (!(row instanceof Number)) throw bad("bad row id: " + row);
        given.add(((Number) row).longValue());
      }
      rows = given;
    }

    List<AttributeSpec<?>> specs = new ArrayList<>();
    Object attributes = request.get("attributes");
    if (!(attributes instanceof List)) throw bad("attributes is required");
    for (Object a : (List<?>) attributes) specs.add(spec(asMap(a, "attribute"), service.getProviders()));

    RowValues values = service.getAttributeValues(forest, rows, specs);
    List<Object> data = new ArrayList<>();
    for (AttributeSpec<?> spec : specs) {
      Map<String, Object> byRow = new LinkedHashMap<>();
      for (int i = 0; i < rows.size(); i++) {
        Object value = values.get(rows.get(i), spec);
        if (value != null) byRow.put(String.valueOf(rows.get(i)), value);
      }
      Map<String, Object> attribute = new LinkedHashMap<>();
      attribute.put("id", spec.getId());
      attribute.put("format", spec.getFormat().getFormatId());
      attribute.put("params", spec.getParams());
      Map<String, Object> entry = new LinkedHashMap<>();
      entry.put("attribute", attribute);
      entry.put("values", byRow);
      data.add(entry);
    }
    Map<String, Object> response = new LinkedHashMap<>();
    response.put("forestSpec", Map.of("structureId", ((Number) structureId).longValue()));
    response.put("data", data);
    return response;
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  private static AttributeSpec<?> spec(Map<String, Object> a, List<AttributeLoaderProvider> providers) {
    Object id = a.get("id");
    if (!(id instanceof String) || ((String) id).isEmpty()) throw bad("attribute id is required");
    Object params = a.get("params");
    if (params != null && !(params instanceof Map)) throw bad("params must be an object");
    String formatId = String.valueOf(a.get("format"));
    ValueFormat<?> format = ValueFormat.forId(formatId);
    if (format == null) {
      // A plug-in's formats register when its classes are initialised: asking the providers about
      // the id (in text format) makes the one that knows it compare the format with its own.
      AttributeSpec<String> probe = new AttributeSpec<>((String) id, ValueFormat.TEXT, (Map<String, Object>) params);
      for (AttributeLoaderProvider p : providers) {
        try {
          p.createAttributeLoader(probe);
        } catch (RuntimeException e) {
          // only the class initialisation matters here
        }
      }
      format = ValueFormat.forId(formatId);
    }
    if (format == null) throw bad("unknown format: " + formatId);
    return new AttributeSpec((String) id, format, (Map<String, Object>) params);
  }

  @SuppressWarnings("unchecked")
  private static Map<String, Object> asMap(Object o, String what) {
    if (!(o instanceof Map)) throw bad(what + " must be an object");
    return (Map<String, Object>) o;
  }

  private static WebApplicationException bad(String message) {
    return new WebApplicationException(StructureJson.error(Response.Status.BAD_REQUEST, message));
  }
}
