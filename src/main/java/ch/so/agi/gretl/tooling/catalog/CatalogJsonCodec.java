package ch.so.agi.gretl.tooling.catalog;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.networknt.schema.JsonSchema;
import com.networknt.schema.JsonSchemaFactory;
import com.networknt.schema.SpecVersion;
import com.networknt.schema.ValidationMessage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Optional;

/// Encodes catalogs as canonical JSON and reads them back only when they conform to the schema.
public final class CatalogJsonCodec {
  /// The catalog when the bytes were valid and had the expected id, else the problems found.
  public record Decoded(Optional<OperationCatalog> catalog, List<String> errors) {}

  // Records keep their component order; map entries are sorted, since Map.copyOf's order changes
  // from run to run.
  private final ObjectMapper mapper =
      new ObjectMapper()
          .enable(SerializationFeature.ORDER_MAP_ENTRIES_BY_KEYS)
          .enable(JsonParser.Feature.STRICT_DUPLICATE_DETECTION);
  // Static, so the exporter's two codecs per run read and parse the schema resource only once.
  private static final JsonSchema SCHEMA =
      JsonSchemaFactory.getInstance(SpecVersion.VersionFlag.V202012)
          .getSchema(CatalogJsonCodec.class.getResourceAsStream("operations.schema.json"));

  /// Compact UTF-8 JSON, the same bytes for the same catalog in every run.
  public byte[] encodeCanonical(OperationCatalog catalog) {
    try {
      return mapper.writeValueAsBytes(catalog);
    } catch (JsonProcessingException e) {
      throw new UncheckedIOException(e);
    }
  }

  /// Lowercase hex SHA-256 of the bytes.
  public static String hash(byte[] bytes) {
    try {
      return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }

  /// The same catalog with catalogId set to the hash of its canonical bytes without an id.
  public OperationCatalog identify(OperationCatalog catalog) {
    return withId(catalog, hash(encodeCanonical(withId(catalog, ""))));
  }

  /// One message a problem: schema violations and a catalogId that does not match the content.
  public List<String> validate(OperationCatalog catalog) {
    var errors = schemaErrors(mapper.valueToTree(catalog));
    if (!catalog.catalogId().equals(identify(catalog).catalogId())) {
      errors.add("catalogId does not match the catalog content");
    }
    return errors;
  }

  /// Strictly parses and validates catalog bytes; bad input gives errors, not exceptions.
  public Decoded decode(byte[] json, String expectedCatalogId) {
    try {
      // The raw tree is checked too, so a missing property is not hidden by a default value.
      var tree = mapper.readTree(json);
      var errors = schemaErrors(tree);
      if (errors.isEmpty()) {
        var catalog = mapper.treeToValue(tree, OperationCatalog.class);
        errors.addAll(validate(catalog));
        if (!catalog.catalogId().equals(expectedCatalogId)) {
          errors.add("catalogId is not the expected one");
        }
        if (errors.isEmpty()) {
          return new Decoded(Optional.of(catalog), List.of());
        }
      }
      return new Decoded(Optional.empty(), List.copyOf(errors));
    } catch (IOException e) {
      return new Decoded(Optional.empty(), List.of(e.getMessage()));
    }
  }

  private List<String> schemaErrors(JsonNode tree) {
    var errors = new ArrayList<String>();
    for (ValidationMessage message : SCHEMA.validate(tree)) {
      errors.add(message.getMessage());
    }
    return errors;
  }

  private static OperationCatalog withId(OperationCatalog catalog, String catalogId) {
    return new OperationCatalog(
        catalog.schemaVersion(),
        catalog.runtimeVersion(),
        catalog.spiVersion(),
        catalogId,
        catalog.providers(),
        catalog.operations(),
        catalog.completeness());
  }
}
