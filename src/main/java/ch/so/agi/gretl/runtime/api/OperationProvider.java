package ch.so.agi.gretl.runtime.api;

import java.util.List;

/// Supplies operation metadata; implementations are declared in META-INF/services.
public interface OperationProvider {
  /// The provider's operations in their declared order.
  List<OperationType<?, ?>> operations();
}
