package androidx.sqlite.db;

import java.io.Closeable;

/**
 * An interface to map Java null, long, double, String and byte[] types to SQLite types for
 * prepared statements.
 */
 public interface SupportSQLiteProgram extends Closeable {
  /**
   * Bind a NULL value to this statement.
   *
   * @param bindIndex The 1-based index to the parameter to bind null to
   */
  void bindNull(int bindIndex);

  /**
   * Bind a long value to this statement.
   *
   * @param bindIndex The 1-based index to the parameter to bind
   * @param value The value to bind
   */
  void bindLong(int bindIndex, long value);

  /**
   * Bind a double value to this statement.
   *
   * @param bindIndex The 1-based index to the parameter to bind
   * @param value The value to bind
   */
  void bindDouble(int bindIndex, double value);

  /**
   * Bind a String value to this statement.
   *
   * @param bindIndex The 1-based index to the parameter to bind.
   * @param value The value to bind.
   */
  void bindString(int bindIndex, String value);

  /**
   * Bind a byte array value to this statement.
   *
   * @param bindIndex The 1-based index to the parameter to bind.
   * @param value The value to bind.
   */
  void bindBlob(int bindIndex, byte[] value);
}
