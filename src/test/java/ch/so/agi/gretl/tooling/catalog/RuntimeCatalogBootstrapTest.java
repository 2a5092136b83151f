/*
 * Tests RuntimeCatalogBootstrap. main takes an output directory and a runtime version and writes
 * operations.json, its sha256 file, the schema and a manifest whose hashes and catalogId agree.
 * collectOperations finds OperationProvider services through a class loader and returns their
 * operations keyed by provider class name in name order. Within each provider, it keeps that
 * provider's own order of operations.
 */
package ch.so.agi.gretl.tooling.catalog;

import static ch.so.agi.gretl.tooling.catalog.OperationCatalogExporterTest.op;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.so.agi.gretl.runtime.api.OperationProvider;
import ch.so.agi.gretl.runtime.api.OperationType;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RuntimeCatalogBootstrapTest {
  /// Declared only by the services file that collectOperationsKeysProvidersByName writes.
  public static final class ZuluProvider implements OperationProvider {
    @Override
    public List<OperationType<?, ?>> operations() {
      // The ids are out of order, so the test can show that a provider's list is kept as declared
      // and not sorted.
      return List.of(op("z.second"), op("z.first"));
    }
  }

  public static final class AlphaProvider implements OperationProvider {
    @Override
    public List<OperationType<?, ?>> operations() {
      return List.of(op("a.op"));
    }
  }

  @Test
  void mainWritesFourFilesThatAgree(@TempDir Path temp) throws Exception {
    var out = temp.resolve("catalog");
    RuntimeCatalogBootstrap.main(new String[] {out.toString(), "3.0.0"});
    var json = Files.readAllBytes(out.resolve("operations.json"));
    var manifest = new ObjectMapper().readTree(out.resolve("catalog-manifest.json").toFile());
    var hash = CatalogJsonCodec.hash(json);
    // The sha256 file has the sha256sum layout: the hex digest, two spaces, the file name and a
    // newline.
    assertEquals(hash + "  operations.json\n", Files.readString(out.resolve("operations.sha256")));
    assertEquals(hash, manifest.get("operationsSha256").textValue());
    // schemaSha256 is the hash of the schema file written beside the catalog, so each file can be
    // checked against the manifest.
    assertEquals(
        CatalogJsonCodec.hash(Files.readAllBytes(out.resolve("operations.schema.json"))),
        manifest.get("schemaSha256").textValue());
    // Both sides are JsonNodes, so the ids must be equal as JSON text values.
    assertEquals(new ObjectMapper().readTree(json).get("catalogId"), manifest.get("catalogId"));
    // A fixed key order keeps the manifest's bytes the same in every run.
    var names = new ArrayList<String>();
    manifest.fieldNames().forEachRemaining(names::add);
    // The expected keys are in alphabetical order.
    assertEquals(
        List.of("catalogId", "operationsSha256", "runtimeVersion", "schemaSha256", "schemaVersion"),
        names);
    var error =
        assertThrows(IllegalArgumentException.class, () -> RuntimeCatalogBootstrap.main(new String[1]));
    assertTrue(error.getMessage().startsWith("Usage:"));
  }

  @Test
  void collectOperationsKeysProvidersByName(@TempDir Path temp) throws IOException {
    // A file named after the OperationProvider interface under META-INF/services is the standard
    // service-provider layout; this one lists Zulu before Alpha.
    var services = Files.createDirectories(temp.resolve("META-INF/services"));
    // Found after the stand-in that the parent loader declares, and out of name order.
    Files.writeString(
        services.resolve(OperationProvider.class.getName()),
        ZuluProvider.class.getName() + "\n" + AlphaProvider.class.getName() + "\n");
    var urls = new URL[] {temp.toUri().toURL()};
    // The new loader delegates to the test class loader, so providers declared on the test class
    // path are found as well, and the two nested classes named in the file resolve through that
    // parent.
    try (var loader = new URLClassLoader(urls, getClass().getClassLoader())) {
      var operations = RuntimeCatalogBootstrap.collectOperations(loader);
      // The keys come out sorted by class name whatever the file's order; the stubs package sorts
      // before tooling, and AlphaProvider sorts before ZuluProvider.
      assertEquals(
          List.of(
              "ch.so.agi.gretl.stubs.StubOperationProvider",
              AlphaProvider.class.getName(),
              ZuluProvider.class.getName()),
          List.copyOf(operations.keySet()));
      assertEquals(
          List.of("z.second", "z.first"),
          operations.get(ZuluProvider.class.getName()).stream().map(OperationType::id).toList());
    }
    // A null parent means only the bootstrap class loader is searched, so no provider is found and
    // collectOperations must throw.
    try (var empty = new URLClassLoader(new URL[0], null)) {
      var error =
          assertThrows(
              IllegalStateException.class, () -> RuntimeCatalogBootstrap.collectOperations(empty));
      assertEquals("No trusted operation providers", error.getMessage());
    }
  }
}
