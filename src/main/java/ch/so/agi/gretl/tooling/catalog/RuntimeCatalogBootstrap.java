package ch.so.agi.gretl.tooling.catalog;

import ch.so.agi.gretl.runtime.api.OperationProvider;
import ch.so.agi.gretl.runtime.api.OperationType;

import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.TreeMap;

/// Enumerates explicitly declared trusted Java providers without plugin or script discovery.
public final class RuntimeCatalogBootstrap {
  private RuntimeCatalogBootstrap() {}

  /// Collects providers by fully-qualified provider type and preserves declared operation order.
  public static Map<String, List<OperationType<?, ?>>> collectOperations(ClassLoader loader) {
    // Keyed by provider class name, so the aggregate is ordered by name.
    var result = new TreeMap<String, List<OperationType<?, ?>>>();
    for (var provider : ServiceLoader.load(OperationProvider.class, loader)) {
      // Snapshot of the provider's list; List.copyOf also throws on null elements.
      var operations = List.copyOf(provider.operations());
      // The same provider class seen twice, for example from two service files, is an error.
      if (result.putIfAbsent(provider.getClass().getName(), operations) != null) {
        throw new IllegalArgumentException("Duplicate provider");
      }
    }
    // Fails rather than exporting an empty catalog.
    if (result.isEmpty()) {
      throw new IllegalStateException("No trusted operation providers");
    }
    return Collections.unmodifiableMap(result);
  }

  /// Generates one aggregate from the provider service declarations visible to this class loader.
  public static void main(String[] arguments) throws Exception {
    // Arguments are the output directory first, then the runtime version.
    if (arguments.length != 2) {
      throw new IllegalArgumentException(
          "Usage: RuntimeCatalogBootstrap <output-directory> <runtime-version>");
    }
    var loader = RuntimeCatalogBootstrap.class.getClassLoader();
    var exporter = new OperationCatalogExporter();
    // Supplements come from the same loader as the providers, so only their resource names are
    // searched.
    exporter.write(
        exporter.export(
            collectOperations(loader),
            arguments[1],
            new MetadataSupplementLoader().loadFromOwnedResources(loader)),
        Path.of(arguments[0]));
  }
}
