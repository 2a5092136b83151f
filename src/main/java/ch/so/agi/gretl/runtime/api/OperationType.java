package ch.so.agi.gretl.runtime.api;

import java.util.List;
import java.util.Optional;

/// Immutable metadata of one operation taking parameters P and giving a result of type R.
public record OperationType<P, R>(
    String id,
    String symbol,
    String description,
    List<Input> inputs,
    List<Output> outputs,
    String example,
    Class<R> resultType) {
  /// Copies the field lists so that the metadata cannot change after it is declared.
  public OperationType {
    inputs = List.copyOf(inputs);
    outputs = List.copyOf(outputs);
  }

  /// One input; valueType is a type name such as "text", "secret" or "list<path>".
  public record Input(
      String name,
      String description,
      boolean required,
      Optional<?> defaultValue,
      List<String> allowedValues,
      String example,
      String valueType) {
    /// Copies the allowed values for the same reason as the field lists.
    public Input {
      allowedValues = List.copyOf(allowedValues);
    }
  }

  /// One output, typed like an input.
  public record Output(String name, String description, String valueType, boolean nullable) {}
}
