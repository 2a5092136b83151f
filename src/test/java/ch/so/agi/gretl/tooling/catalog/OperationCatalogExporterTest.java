/*
 * Tests OperationCatalogExporter. export builds a catalog from operations grouped by provider name
 * plus supplements, sorting operations and providers and validating the result. write puts
 * operations.json and catalog-manifest.json into a directory, but only when the catalogId matches
 * the content. dataValue turns default values into DataValue trees. The static helpers op, input,
 * provider and sample build minimal metadata and are shared with the other catalog tests.
 */
package ch.so.agi.gretl.tooling.catalog;

import static ch.so.agi.gretl.tooling.catalog.OperationCatalogExporter.dataValue;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.so.agi.gretl.runtime.api.OperationType;
import ch.so.agi.gretl.tooling.catalog.MetadataSupplementLoader.Supplement;
import ch.so.agi.gretl.tooling.catalog.OperationCatalog.DataValue;
import ch.so.agi.gretl.tooling.catalog.OperationCatalog.OperationDescriptor;
import ch.so.agi.gretl.tooling.catalog.OperationCatalog.ValueShape;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OperationCatalogExporterTest {
  private final OperationCatalogExporter exporter = new OperationCatalogExporter();

  /// An operation with the given inputs, one output and a Long result.
  static OperationType<?, ?> op(String id, OperationType.Input... inputs) {
    // The symbol repeats the id and the example is null; the Long result is what makes voidResult
    // false for these operations in the catalog.
    return new OperationType<Object, Long>(
        id,
        id,
        "Test operation.",
        List.of(inputs),
        List.of(new OperationType.Output("count", "Count.", "integer", false)),
        null,
        Long.class);
  }

  static OperationType.Input input(String name, String valueType) {
    // Optional, with no default, no allowed values and no example, so only the name and value type
    // differ between tests.
    return new OperationType.Input(
        name, "Test input.", false, Optional.empty(), List.of(), null, valueType);
  }

  /// One provider, a.Provider, with the given operations.
  static Map<String, List<OperationType<?, ?>>> provider(OperationType<?, ?>... operations) {
    return Map.of("a.Provider", List.of(operations));
  }

  static OperationCatalog sample() {
    // Exported with no supplements; the codec and write tests reuse this catalog and its computed
    // catalogId.
    return new OperationCatalogExporter()
        .export(provider(op("a.op", input("x", "path"))), "3.0.0", List.of());
  }

  @Test
  void exportSortsOperationsAndMarksSecretsAndVoidResults() {
    // The Void result and the secret input are the two properties checked at index 2 below.
    var run =
        new OperationType<Object, Void>(
            "b.run", "Run", "Runs.", List.of(input("key", "secret")), List.of(), null, Void.class);
    // Both providers and their operations are given out of order, and Map.of has no fixed
    // iteration order, so the asserted order can only come from sorting by operation id and
    // provider name.
    var providers =
        Map.of("z.Provider", List.of(op("c.last"), op("a.first")), "a.Provider", List.of(op("b"), run));
    var catalog = exporter.export(providers, "3.0.0", List.of());
    // Sorted ids put b before b.run, because a string sorts before the longer strings it prefixes;
    // b.run therefore lands at index 2.
    assertEquals(
        List.of("a.first", "b", "b.run", "c.last"),
        catalog.operations().stream().map(OperationDescriptor::operationId).toList());
    assertEquals(List.of("a.Provider", "z.Provider"), catalog.providers());
    assertTrue(catalog.operations().get(2).voidResult());
    assertTrue(catalog.operations().get(2).inputs().get(0).sensitive());
    assertFalse(catalog.operations().get(0).voidResult());
    // Valid, so the catalogId is the one identify computes.
    assertEquals(List.of(), new CatalogJsonCodec().validate(catalog));
  }

  @Test
  void exportRejectsChangedShapesUnknownTypesAndInvalidCatalogs() {
    var operations = provider(op("a.op", input("x", "path")));
    // The declared type path gives ValueShape("path", "Path"); one supplement changes only
    // runtimeType and the other only kind, and each change must be rejected.
    for (var shape : List.of(new ValueShape("text", "Path"), new ValueShape("path", "Text"))) {
      var supplement = List.of(new Supplement("a.op", "x", shape, null, false, Map.of()));
      assertThrows(
          IllegalArgumentException.class, () -> exporter.export(operations, "3.0.0", supplement));
    }
    // blob is not one of the type names that ValueShape.fromMetadata accepts, and export must fail
    // with the same exception type.
    var blob = provider(op("a.op", input("x", "blob")));
    assertThrows(IllegalArgumentException.class, () -> exporter.export(blob, "3.0.0", List.of()));
    // A null description does not conform to the schema.
    var undescribed =
        provider(new OperationType<>("a.op", "Op", null, List.of(), List.of(), null, Void.class));
    var error =
        assertThrows(
            IllegalArgumentException.class, () -> exporter.export(undescribed, "3.0.0", List.of()));
    // The message prefix shows that the failure comes from checking the finished catalog, not from
    // building it.
    assertTrue(error.getMessage().startsWith("Invalid exported catalog"));
  }

  @Test
  void writtenCatalogDecodesWithTheManifestId(@TempDir Path temp) throws IOException {
    var catalog = sample();
    // out does not exist yet, so write must create it before writing both files into it.
    exporter.write(catalog, temp.resolve("out"));
    var manifest = new ObjectMapper().readTree(temp.resolve("out/catalog-manifest.json").toFile());
    var id = manifest.get("catalogId").textValue();
    var json = Files.readAllBytes(temp.resolve("out/operations.json"));
    // Decoding with the manifest's id gives a catalog equal to the exported one, so the written
    // bytes survive the codec's schema and id checks unchanged.
    assertEquals(Optional.of(catalog), new CatalogJsonCodec().decode(json, id).catalog());
  }

  @Test
  void writeRefusesACatalogWhoseIdDoesNotMatch(@TempDir Path temp) {
    var catalog = sample();
    // A new runtimeVersion with the old catalogId makes the id disagree with the hash of the
    // content.
    var changed =
        new OperationCatalog(
            1, "3.0.1", "1", catalog.catalogId(), catalog.providers(), catalog.operations(), "COMPLETE");
    assertThrows(IllegalArgumentException.class, () -> exporter.write(changed, temp.resolve("out")));
    // Nothing is left behind, so the id is checked before anything is written.
    assertFalse(Files.exists(temp.resolve("out")));
  }

  /**
   * Its toString differs from its name, so the test can tell which of the two dataValue uses.
   */
  enum Mode {
    FAST;

    @Override
    public String toString() {
      return "fast mode";
    }
  }

  @Test
  void dataValueUsesEnumNamesIsoDurationsAndSortedKeys() {
    // An enum gives its name, FAST, and not its toString; a Duration gives ISO-8601 text, and 90
    // seconds is PT1M30S.
    assertEquals(new DataValue("Enum", "FAST", List.of(), Map.of()), dataValue(Mode.FAST));
    assertEquals(
        new DataValue("Duration", "PT1M30S", List.of(), Map.of()), dataValue(Duration.ofSeconds(90)));
    // Inserting b before a, with a null value, checks that fields come out sorted by key and that
    // null becomes the Null kind.
    var unsorted = new LinkedHashMap<String, Object>();
    unsorted.put("b", 1);
    unsorted.put("a", null);
    var map = dataValue(unsorted);
    assertEquals(List.of("a", "b"), List.copyOf(map.fields().keySet()));
    assertEquals("Null", map.fields().get("a").kind());
  }

  @Test
  void dataValueRejectsOtherTypesNonTextKeysAndDeepNesting() {
    // Starting from an empty list, the 16 wraps give a value 17 lists deep, which dataValue still
    // accepts; the extra wrap below gives 18 levels, which must be rejected.
    Object nested = List.of();
    for (var level = 1; level < 17; level++) {
      nested = List.of(nested);
    }
    assertEquals("List", dataValue(nested).kind());
    // A Character is not an accepted type, and a map with an Integer key has a key that is not
    // text.
    for (var value : List.<Object>of('x', Map.of(1, "one"), List.of(nested))) {
      assertThrows(IllegalArgumentException.class, () -> dataValue(value));
    }
  }
}
