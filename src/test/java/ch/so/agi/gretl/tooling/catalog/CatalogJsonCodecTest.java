/*
 * Checks that CatalogJsonCodec.decode answers malformed or mismatched catalog bytes with errors
 * and an empty catalog instead of exceptions, starting from the canonical encoding of a valid
 * sample.
 */
package ch.so.agi.gretl.tooling.catalog;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class CatalogJsonCodecTest {
  @Test
  void decodeRejectsDuplicateKeysUnknownPropertiesAndAnotherId() {
    var codec = new CatalogJsonCodec();
    var catalog = OperationCatalogExporterTest.sample();
    var json = new String(codec.encodeCanonical(catalog), UTF_8);
    // Canonical output writes record components in declaration order, so the JSON starts with this
    // prefix; the cases below add a duplicate key, which strict duplicate detection makes the
    // parser reject, add an unknown property, and drop a required input property that only the
    // raw-tree schema check can see.
    var start = "{\"schemaVersion\":1,";
    for (var bad : List.of(
        json.replace(start, start + "\"schemaVersion\":1,"),
        json.replace(start, start + "\"extra\":1,"),
        json.replace("\"required\":false,", ""))) {
      var decoded = codec.decode(bad.getBytes(UTF_8), catalog.catalogId());
      assertTrue(decoded.catalog().isEmpty(), bad);
      assertFalse(decoded.errors().isEmpty());
    }
    // The bytes are unchanged here, so only decode's comparison with expectedCatalogId can reject
    // them.
    var otherId = codec.decode(json.getBytes(UTF_8), "0".repeat(64));
    assertTrue(otherId.catalog().isEmpty());
    assertFalse(otherId.errors().isEmpty());
  }
}
