/*
 * Builds an OperationCatalog from the operations grouped by provider, merging in validated
 * supplements, and writes the catalog together with its schema, a manifest and a checksum file.
 * export first validates the supplements against all operations. It then walks the providers in
 * key order and builds an input descriptor for each field, combining SPI data with any matching
 * supplement, followed by the output descriptors and one operation descriptor per operation. The
 * descriptors are sorted by id, passed through CatalogJsonCodec.identify and validated before the
 * catalog is returned. write confirms that the catalog survives an encode/decode round trip before
 * writing anything. dataValue turns default values into a tree of kind-tagged nodes.
 */
package ch.so.agi.gretl.tooling.catalog;

import ch.so.agi.gretl.runtime.api.OperationType;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/// Deterministically projects immutable provider metadata and hints into exact catalog bytes.
public final class OperationCatalogExporter {
  /// Builds the canonical aggregate and embeds only supplements that match existing SPI fields.
  public OperationCatalog export(
      Map<String, List<OperationType<?, ?>>> operationsByProvider,
      String runtimeVersion,
      List<MetadataSupplementLoader.Supplement> supplements) {
    var operations = operationsByProvider.values().stream().flatMap(List::stream).toList();
    // Unknown or duplicate supplements fail here across all providers before any descriptor is
    // built.
    var hints = new MetadataSupplementLoader().validateAgainstOperations(supplements, operations);
    var descriptors = new ArrayList<OperationCatalog.OperationDescriptor>();
    // The TreeMap copy visits providers in sorted name order whatever the incoming map's order;
    // the stable sort at the end keeps this order among equal operation ids.
    for (var provider : new TreeMap<>(operationsByProvider).entrySet()) {
      for (var operation : provider.getValue()) {
        var inputs = new ArrayList<OperationCatalog.InputDescriptor>();
        for (var field : operation.inputs()) {
          var hint = hints.get(operation.id() + "/" + field.name());
          // A supplement shape may only restate the declared type: its runtimeType must equal
          // field.valueType() and its kind must match the kind fromMetadata derives, otherwise
          // export fails.
          if (hint != null
              && hint.shape() != null
              && (!hint.shape().runtimeType().equals(field.valueType())
                  || !hint
                      .shape()
                      .kind()
                      .equals(OperationCatalog.ValueShape.fromMetadata(field.valueType()).kind()))) {
            throw new IllegalArgumentException(
                "Supplement cannot override SPI value type: " + hint.key());
          }
          // Presence of a default is carried by its own flag, since the value is null when there
          // is no default. A field counts as sensitive when its type is "secret" or the supplement
          // says so, so a supplement cannot clear that flag.
          inputs.add(
              new OperationCatalog.InputDescriptor(
                  field.name(),
                  field.description(),
                  field.required(),
                  field.defaultValue().isPresent(),
                  field.defaultValue().map(OperationCatalogExporter::dataValue).orElse(null),
                  field.allowedValues(),
                  field.example(),
                  hint == null || hint.shape() == null
                      ? OperationCatalog.ValueShape.fromMetadata(field.valueType())
                      : hint.shape(),
                  hint == null ? null : hint.pathRole(),
                  field.valueType().equals("secret") || (hint != null && hint.sensitive()),
                  hint == null ? Map.of() : hint.hints()));
        }
        // Outputs take no supplement data; their shape always comes from the declared value type.
        var outputs =
            operation.outputs().stream()
                .map(
                    output ->
                        new OperationCatalog.OutputDescriptor(
                            output.name(),
                            output.description(),
                            OperationCatalog.ValueShape.fromMetadata(output.valueType()),
                            output.nullable()))
                .toList();
        // The final flag is true exactly when the declared result type is Void.
        descriptors.add(
            new OperationCatalog.OperationDescriptor(
                operation.id(),
                operation.symbol(),
                operation.description(),
                provider.getKey(),
                inputs,
                outputs,
                operation.example(),
                operation.resultType() == Void.class));
      }
    }
    // List.sort is stable, so operations that share an id keep their provider order.
    descriptors.sort(Comparator.comparing(OperationCatalog.OperationDescriptor::operationId));
    var codec = new CatalogJsonCodec();
    // Provider names are sorted so the catalog does not depend on map order. Any error the codec
    // reports afterwards becomes an IllegalArgumentException that lists the errors.
    var catalog =
        codec.identify(
            new OperationCatalog(
                1,
                runtimeVersion,
                "1",
                "",
                operationsByProvider.keySet().stream().sorted().toList(),
                descriptors,
                "COMPLETE"));
    var errors = codec.validate(catalog);
    if (!errors.isEmpty()) {
      throw new IllegalArgumentException("Invalid exported catalog: " + errors);
    }
    return catalog;
  }

  /// Writes canonical JSON first, then its schema, a manifest and a checksum derived from those bytes.
  public void write(OperationCatalog catalog, Path outputDirectory) throws IOException {
    var codec = new CatalogJsonCodec();
    // Rejecting a catalog that fails to decode happens before the directory is created, so a bad
    // catalog leaves no files behind.
    if (codec.decode(codec.encodeCanonical(catalog), catalog.catalogId()).catalog().isEmpty()) {
      throw new IllegalArgumentException("Invalid catalog");
    }
    Files.createDirectories(outputDirectory);
    // The same bytes feed the operations file, the manifest hash and the checksum line, so all
    // three agree.
    var json = codec.encodeCanonical(catalog);
    Files.write(outputDirectory.resolve("operations.json"), json);
    try (var schema =
        CatalogJsonCodec.class.getResourceAsStream("operations.schema.json")) {
      if (schema == null) {
        throw new IOException("Missing catalog schema");
      }
      Files.write(outputDirectory.resolve("operations.schema.json"), schema.readAllBytes());
    }
    // Sorted keys, so the manifest's bytes do not change with Map.of's per-run order.
    var manifest =
        new TreeMap<>(Map.of(
            "schemaVersion",
            1,
            "runtimeVersion",
            catalog.runtimeVersion(),
            "catalogId",
            catalog.catalogId(),
            "operationsSha256",
            CatalogJsonCodec.hash(json),
            "schemaSha256",
            CatalogJsonCodec.hash(Files.readAllBytes(outputDirectory.resolve("operations.schema.json")))));
    Files.write(
        outputDirectory.resolve("catalog-manifest.json"),
        new ObjectMapper().writeValueAsBytes(manifest));
    // The line follows the "hash, two spaces, file name" layout that sha256sum uses for check
    // files.
    Files.writeString(
        outputDirectory.resolve("operations.sha256"),
        CatalogJsonCodec.hash(json) + "  operations.json\n");
  }

  /// Projects declared Java constant types without retaining executable or declaration information.
  public static OperationCatalog.DataValue dataValue(Object value) {
    // Top-level values start at depth 0.
    return dataValue(value, 0);
  }

  private static OperationCatalog.DataValue dataValue(Object value, int depth) {
    // Depths 0 through 16 are allowed, so a scalar wrapped in 17 nested lists fails. A list that
    // contains itself also ends here instead of recursing without limit.
    if (depth > 16) {
      throw new IllegalArgumentException("Metadata default nesting limit");
    }
    if (value == null) {
      return new OperationCatalog.DataValue("Null", null, List.of(), Map.of());
    }
    if (value instanceof List<?> list) {
      return new OperationCatalog.DataValue(
          "List",
          null,
          list.stream().map(item -> dataValue(item, depth + 1)).toList(),
          Map.of());
    }
    if (value instanceof Map<?, ?> map) {
      // Sorted keys fix the field order whatever the source map's order is; a null or non-String
      // key throws.
      var fields = new TreeMap<String, OperationCatalog.DataValue>();
      for (var entry : map.entrySet()) {
        if (!(entry.getKey() instanceof String key)) {
          throw new IllegalArgumentException("Default map key must be text");
        }
        fields.put(key, dataValue(entry.getValue(), depth + 1));
      }
      return new OperationCatalog.DataValue("Map", null, List.of(), fields);
    }
    // Classification goes by runtime class, and BigInteger counts as Integer. Any other type, such
    // as Character or a java.time date, gets null and fails below.
    var kind =
        value instanceof String
            ? "Text"
            : value instanceof Boolean
                ? "Boolean"
                : value instanceof Byte
                        || value instanceof Short
                        || value instanceof Integer
                        || value instanceof Long
                        || value instanceof java.math.BigInteger
                    ? "Integer"
                    : value instanceof java.math.BigDecimal
                            || value instanceof Float
                            || value instanceof Double
                        ? "Decimal"
                        : value instanceof Enum<?>
                            ? "Enum"
                            : value instanceof Path
                                ? "Path"
                                : value instanceof java.net.URI
                                    ? "Uri"
                                    : value instanceof java.time.Duration
                                        ? "Duration"
                                        : null;
    if (kind == null) {
      throw new IllegalArgumentException("Unsupported descriptive default type");
    }
    // Enums use name(), so an overridden toString has no effect; other values use toString, so
    // Duration.ofSeconds(90) becomes "PT1M30S".
    var scalar =
        value instanceof Enum<?> enumValue
            ? enumValue.name()
            : value instanceof Path path
                ? path.toString()
                : value instanceof java.net.URI uri
                    ? uri.toString()
                    : value.toString();
    // Scalar nodes carry empty list and map parts, just as container nodes carry a null scalar.
    return new OperationCatalog.DataValue(kind, scalar, List.of(), Map.of());
  }
}
