package ch.so.agi.gretl.tooling.catalog;

import java.util.List;
import java.util.Map;

/// The catalog of all operations of one runtime, as written to operations.json.
public record OperationCatalog(
    int schemaVersion,
    String runtimeVersion,
    String spiVersion,
    String catalogId,
    List<String> providers,
    List<OperationDescriptor> operations,
    String completeness) {
  /// One operation, with the provider type that declares it.
  public record OperationDescriptor(
      String operationId,
      String symbol,
      String description,
      String provider,
      List<InputDescriptor> inputs,
      List<OutputDescriptor> outputs,
      String example,
      boolean voidResult) {}

  /// One input with its projected default and the supplement's path role, sensitivity and hints.
  public record InputDescriptor(
      String name,
      String description,
      boolean required,
      boolean hasDefault,
      DataValue defaultValue,
      List<String> allowedValues,
      String example,
      ValueShape shape,
      String pathRole,
      boolean sensitive,
      Map<String, String> hints) {}

  /// One output of an operation.
  public record OutputDescriptor(
      String name, String description, ValueShape shape, boolean nullable) {}

  /// A declared constant: a scalar in text form, or the items of a List or fields of a Map.
  public record DataValue(
      String kind, String scalar, List<DataValue> items, Map<String, DataValue> fields) {}

  /// An SPI value type and the DataValue kind it holds.
  public record ValueShape(String runtimeType, String kind) {
    /// Maps an SPI type name to its shape; an unknown type is rejected.
    public static ValueShape fromMetadata(String valueType) {
      // list<...> and map<...> are keyed by their prefix, whatever their element type.
      var base =
          valueType.matches("(list|map)<.+>")
              ? valueType.substring(0, valueType.indexOf('<') + 1)
              : valueType;
      var kind =
          switch (base) {
            case "text", "secret" -> "Text";
            case "boolean" -> "Boolean";
            case "integer" -> "Integer";
            case "decimal" -> "Decimal";
            case "enum" -> "Enum";
            case "path" -> "Path";
            case "uri" -> "Uri";
            case "duration" -> "Duration";
            case "list<" -> "List";
            case "map<" -> "Map";
            default -> throw new IllegalArgumentException("Unknown value type: " + valueType);
          };
      return new ValueShape(valueType, kind);
    }
  }
}
