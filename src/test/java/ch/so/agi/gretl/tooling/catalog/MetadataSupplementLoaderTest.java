/*
 * Tests MetadataSupplementLoader in three ways: loading supplements from resources on the test
 * class path, rejecting malformed supplement JSON with an IOException, and checking supplements
 * against declared operations. Results are keyed as operationId/field, as both the key list and
 * the validated map show.
 */
package ch.so.agi.gretl.tooling.catalog;

import static ch.so.agi.gretl.tooling.catalog.OperationCatalogExporterTest.input;
import static ch.so.agi.gretl.tooling.catalog.OperationCatalogExporterTest.op;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import ch.so.agi.gretl.runtime.api.OperationType;
import ch.so.agi.gretl.tooling.catalog.MetadataSupplementLoader.Supplement;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class MetadataSupplementLoaderTest {
  private final MetadataSupplementLoader loader = new MetadataSupplementLoader();

  @Test
  void loadsTheSupplementOfADeclaredProvider() throws IOException {
    // Target comes before table, which is not alphabetical, because table would sort first; the
    // loader therefore keeps an order other than field-name order.
    var supplements = loader.loadFromOwnedResources(getClass().getClassLoader());
    assertEquals(
        List.of("db.export/target", "db.export/table"),
        supplements.stream().map(Supplement::key).toList());
    // Index 0 is the target supplement, which carries the output path role and a csv extension
    // hint.
    assertEquals("output", supplements.get(0).pathRole());
    assertEquals(Map.of("extension", "csv"), supplements.get(0).hints());
  }

  @Test
  void readRejectsMalformedEnvelopes() {
    // Single quotes stand for double quotes, to keep the cases readable.
    for (var json :
        List.of(
            "{'schemaVersion':'1','fields':[]}",
            "{'schemaVersion':1.0,'fields':[]}",
            "{'schemaVersion':1,'fields':[],'extra':0}",
            "{'schemaVersion':1,'fields':[{'operationId':'a','field':'b','label':'x'}]}",
            "{'schemaVersion':1,'schemaVersion':1,'fields':[]}",
            "{'schemaVersion':1,'fields':[{'operationId':'a','field':'b','hints':{'k':1}}]}",
            "{'schemaVersion':1,'fields':[{'operationId':'a','field':'b','sensitive':'yes'}]}",
            "{'schemaVersion':1,'fields':[]}" + " ".repeat(1 << 20))) {
      // Each case breaks one rule: a text or decimal schemaVersion, an unknown envelope or field
      // property, a duplicate key, a non-text hint value, or a non-boolean sensitive flag. The
      // last case is a valid envelope followed by 1 << 20 = 1,048,576 spaces, so only its size can
      // be at fault. Every case must fail with an IOException and not with another exception type.
      var bytes = json.replace('\'', '"').getBytes(UTF_8);
      assertThrows(IOException.class, () -> loader.read(new ByteArrayInputStream(bytes)), json);
    }
  }

  @Test
  void validateRejectsUnknownAndDuplicateTargets() {
    var operations = List.<OperationType<?, ?>>of(op("a.op", input("x", "path")));
    // The arguments are operationId, field, shape, pathRole, sensitive and hints. A null shape is
    // accepted, and the result maps a.op/x to this same supplement.
    var known = new Supplement("a.op", "x", null, "output", false, Map.of());
    assertEquals(Map.of("a.op/x", known), loader.validateAgainstOperations(List.of(known), operations));
    var unknown = new Supplement("a.op", "other", null, null, false, Map.of());
    // There are two failing inputs: a field that a.op does not declare, and the same supplement
    // twice, which would claim the key a.op/x twice.
    for (var supplements : List.of(List.of(unknown), List.of(known, known))) {
      assertThrows(
          IllegalArgumentException.class,
          () -> loader.validateAgainstOperations(supplements, operations));
    }
  }
}
