// Part of the stand-in Jira host: the JSON mapping of attribute values and request bodies for the structure endpoints.
package host.rest;

import com.almworks.jira.structure.api.item.ItemIdentity;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Map;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.Version;
import org.codehaus.jackson.map.JsonSerializer;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.SerializationConfig;
import org.codehaus.jackson.map.SerializerProvider;
import org.codehaus.jackson.map.module.SimpleModule;
import org.codehaus.jackson.map.ser.std.ToStringSerializer;

/**
 * Values go out as JSON of their getters, with an ItemIdentity as its text and a map key as its
 * name when it has a getName() (a test status), else as its text; a null key (an item with no
 * author) as an empty name.
 */
final class StructureJson {
  private static final ObjectMapper MAPPER = createMapper();

  private StructureJson() {}

  private static ObjectMapper createMapper() {
    SimpleModule module = new SimpleModule("host-structure", new Version(1, 0, 0, null));
    module.addSerializer(ItemIdentity.class, ToStringSerializer.instance);
    JsonSerializer<Object> keySerializer = new JsonSerializer<Object>() {
      @Override
      public void serialize(Object key, JsonGenerator gen, SerializerProvider provider) throws IOException {
        gen.writeFieldName(keyText(key));
      }
    };
    module.addKeySerializer(Object.class, keySerializer);
    ObjectMapper mapper = new ObjectMapper();
    mapper.registerModule(module);
    mapper.getSerializerProvider().setNullKeySerializer(keySerializer);
    mapper.configure(SerializationConfig.Feature.FAIL_ON_EMPTY_BEANS, false);
    return mapper;
  }

  static String keyText(Object key) {
    if (key == null) return "";
    if (key instanceof String || key instanceof ItemIdentity) return String.valueOf(key);
    try {
      Method getName = key.getClass().getMethod("getName");
      if (getName.getReturnType() == String.class) return String.valueOf(getName.invoke(key));
    } catch (ReflectiveOperationException e) {
      // no name: the text below
    }
    return key.toString();
  }

  static String write(Object value) {
    try {
      return MAPPER.writeValueAsString(value);
    } catch (IOException e) {
      throw new IllegalStateException("cannot write JSON: " + e.getMessage(), e);
    }
  }

  /** An empty body gives an empty map; a body that is not a JSON object gives 400. */
  @SuppressWarnings("unchecked")
  static Map<String, Object> readObject(String body) {
    if (body == null || body.trim().isEmpty()) return new java.util.LinkedHashMap<>();
    try {
      Object r = MAPPER.readValue(body, Object.class);
      if (r instanceof Map) return (Map<String, Object>) r;
    } catch (IOException e) {
      throw new WebApplicationException(error(Response.Status.BAD_REQUEST, "bad JSON: " + e.getMessage()));
    }
    throw new WebApplicationException(error(Response.Status.BAD_REQUEST, "a JSON object is expected"));
  }

  static Response ok(Object entity) {
    return Response.ok(write(entity), MediaType.APPLICATION_JSON_TYPE).build();
  }

  static Response error(Response.Status status, String message) {
    return Response.status(status).type(MediaType.APPLICATION_JSON_TYPE)
      .entity(write(Map.of("errorMessages", java.util.List.of(String.valueOf(message))))).build();
  }
}
