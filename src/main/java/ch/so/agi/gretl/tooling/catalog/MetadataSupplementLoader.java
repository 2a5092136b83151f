/*
 * Loads JSON supplements that add a value shape, path role, sensitivity flag and text hints to
 * operation input fields, then checks them against the inputs that providers declare.
 * loadFromOwnedResources uses ServiceLoader to find each provider, opens every JSON resource named
 * after that provider's type and passes each stream to read. read parses strictly and builds
 * immutable Supplement records. validateAgainstOperations then indexes the supplements by
 * "operationId/field" and rejects any that name an undeclared input or repeat a key. The shared
 * mapper's duplicate-property detection applies to every parse.
 */
package ch.so.agi.gretl.tooling.catalog;

import ch.so.agi.gretl.runtime.api.OperationProvider;
import ch.so.agi.gretl.runtime.api.OperationType;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.TreeMap;

/// Reads optional catalog-only metadata without giving it a deserialization path into runtime contracts.
public final class MetadataSupplementLoader {
  /// A non-authoritative local metadata target and its supplemental display, path, sensitivity, or vocabulary data.
  public record Supplement(
      String operationId,
      String field,
      OperationCatalog.ValueShape shape,
      String pathRole,
      boolean sensitive,
      Map<String, String> hints) {
    /// Copies hints so trusted metadata cannot be mutated by caller-owned maps.
    public Supplement {
      // Map.copyOf throws on a null map, key or value, so read passes Map.of() when the hints
      // property is absent.
      hints = Map.copyOf(hints);
    }

    /// Stable operation-qualified key used for deterministic duplicate and identity checks.
    public String key() {
      // For operation "copy" and field "source" the key is "copy/source"; the exporter's lookups
      // must build the same form.
      return operationId + "/" + field;
    }
  }

  /**
   * With this feature, readTree fails when an object repeats a property name instead of keeping
   * the last value.
   */
  private final ObjectMapper mapper =
      new ObjectMapper().enable(JsonParser.Feature.STRICT_DUPLICATE_DETECTION);

  /// Loads owned metadata resources named after each provider type found by ServiceLoader.
  public List<Supplement> loadFromOwnedResources(ClassLoader loader) throws IOException {
    var result = new ArrayList<Supplement>();
    for (var provider : ServiceLoader.load(OperationProvider.class, loader).stream().toList()) {
      var name = provider.type().getName();
      // A provider type a.b.P maps to META-INF/gretl/tooling/a.b.P.json; getResources returns
      // every copy visible to the loader, so several classpath entries can each contribute
      // supplements.
      var resources = loader.getResources("META-INF/gretl/tooling/" + name + ".json");
      while (resources.hasMoreElements()) {
        // The stream is closed even when read throws, and the exception aborts the whole load.
        try (var stream = resources.nextElement().openStream()) {
          result.addAll(read(stream));
        }
      }
    }
    return List.copyOf(result);
  }

  /// Reads the single versioned supplement envelope through a strict descriptor model.
  public List<Supplement> read(InputStream input) throws IOException {
    // Reading at most 1,048,577 bytes is enough to tell that the input exceeds the 1,048,576-byte
    // limit without reading all of it.
    var bytes = input.readNBytes((1 << 20) + 1);
    if (bytes.length > 1 << 20) {
      throw new IOException("Supplement too large");
    }
    var root = mapper.readTree(bytes);
    // path() yields a missing node rather than null, so an absent schemaVersion or fields fails
    // these checks instead of throwing a NullPointerException.
    if (root == null
        || !root.path("schemaVersion").isInt()
        || root.path("schemaVersion").asInt() != 1
        || !root.path("fields").isArray()) {
      throw new IOException("Supplement schema");
    }
    requireKeys(root, Set.of("schemaVersion", "fields"));
    var result = new ArrayList<Supplement>();
    for (var item : root.get("fields")) {
      // Only unknown names are rejected; operationId and field are checked separately below, and
      // the other four properties are optional.
      requireKeys(
          item, Set.of("operationId", "field", "shape", "pathRole", "sensitive", "hints"));
      if (!item.path("operationId").isTextual() || !item.path("field").isTextual()) {
        throw new IOException("Supplement target");
      }
      // has() is true for an explicit JSON null, so "sensitive": null or "pathRole": null is
      // rejected here.
      if (item.has("sensitive") && !item.get("sensitive").isBoolean()) {
        throw new IOException("Supplement sensitive must be boolean");
      }
      if (item.has("pathRole") && !item.get("pathRole").isTextual()) {
        throw new IOException("Supplement pathRole must be text");
      }
      if (item.has("hints")) {
        if (!item.get("hints").isObject()) {
          throw new IOException("Supplement hints must be an object");
        }
        // Iterating an object node visits its values, so every hint value must be a string.
        for (var hint : item.get("hints")) {
          if (!hint.isTextual()) {
            throw new IOException("Supplement hint values must be text");
          }
        }
      }
      // A missing sensitive defaults to false. The shape is bound through ValueShape's own
      // mapping, and the exporter checks it against the declared type.
      result.add(
          new Supplement(
              item.get("operationId").textValue(),
              item.get("field").textValue(),
              item.has("shape")
                  ? mapper.treeToValue(item.get("shape"), OperationCatalog.ValueShape.class)
                  : null,
              item.has("pathRole") ? item.get("pathRole").textValue() : null,
              item.path("sensitive").asBoolean(false),
              item.has("hints")
                  ? mapper.convertValue(
                      item.get("hints"), new TypeReference<Map<String, String>>() {})
                  : Map.of()));
    }
    return List.copyOf(result);
  }

  private static void requireKeys(JsonNode node, Set<String> allowed) throws IOException {
    if (!node.isObject()) {
      throw new IOException("Supplement object required");
    }
    for (var name = node.fieldNames(); name.hasNext(); ) {
      if (!allowed.contains(name.next())) {
        throw new IOException("Unknown supplement property");
      }
    }
  }

  /// Rejects unknown or duplicate targets, then indexes only targets that exist in SPI metadata.
  public Map<String, Supplement> validateAgainstOperations(
      List<Supplement> supplements, Collection<OperationType<?, ?>> operations) {
    // Only inputs become targets, so a supplement naming an output field is rejected as unknown.
    var targets = new HashSet<String>();
    operations.forEach(
        operation ->
            operation.inputs().forEach(input -> targets.add(operation.id() + "/" + input.name())));
    var result = new TreeMap<String, Supplement>();
    for (var supplement : supplements) {
      // putIfAbsent runs only for known targets and returns the earlier entry on a repeat, so a
      // second "copy/source" throws.
      if (!targets.contains(supplement.key())
          || result.putIfAbsent(supplement.key(), supplement) != null) {
        throw new IllegalArgumentException("Unknown or duplicate supplement: " + supplement.key());
      }
    }
    // Map.copyOf does not keep the TreeMap's order; the result serves lookups only.
    return Map.copyOf(result);
  }
}
