// Stand-in for the runtime's operation providers, which live outside this module: it only
// declares sample metadata for the catalog tool to read, and runs nothing.
package ch.so.agi.gretl.stubs;

import ch.so.agi.gretl.runtime.api.OperationProvider;
import ch.so.agi.gretl.runtime.api.OperationType;
import ch.so.agi.gretl.runtime.api.OperationType.Input;
import ch.so.agi.gretl.runtime.api.OperationType.Output;

import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/// Sample operations that use each kind of metadata the exporter handles.
public final class StubOperationProvider implements OperationProvider {
  @Override
  public List<OperationType<?, ?>> operations() {
    return List.of(
        new OperationType<Map<String, Object>, Long>(
            "db.export",
            "DbExport",
            "Exports a table to a CSV file.",
            List.of(
                new Input("table", "Qualified table name.", true, Optional.empty(), List.of(),
                    "public.parcels", "text"),
                new Input("password", "Database password.", true, Optional.empty(), List.of(),
                    null, "secret"),
                new Input("target", "CSV file to write.", false, Optional.of(Path.of("out.csv")),
                    List.of(), null, "path"),
                new Input("delimiter", "Field delimiter.", false, Optional.of(";"),
                    List.of(";", ","), null, "text"),
                new Input("batchSize", "Rows a batch.", false, Optional.of(1000), List.of(),
                    null, "integer")),
            List.of(new Output("rows", "Rows written.", "integer", false)),
            "DbExport(table: \"public.parcels\", password: secret)",
            Long.class),
        new OperationType<Map<String, Object>, Void>(
            "files.cleanup",
            "FilesCleanup",
            "Deletes files older than a given age.",
            List.of(
                new Input("directories", "Directories to clean.", false,
                    Optional.of(List.of(Path.of("tmp"))), List.of(), null, "list<path>"),
                new Input("maxAge", "Age above which files go.", false,
                    Optional.of(Duration.ofDays(7)), List.of(), "PT24H", "duration"),
                new Input("options", "Walk options.", false,
                    Optional.of(Map.of("recursive", true, "depth", 3)), List.of(), null,
                    "map<text>")),
            List.of(),
            null,
            Void.class));
  }
}
