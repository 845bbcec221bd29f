package androidx.sqlite.db;

/**
 * A compiled statement that can also take bind arguments through the inherited bind methods.
 */
public interface SupportSQLiteStatement extends SupportSQLiteProgram {

  /**
   * Executes this SQL statement and returns an int result.
   */
  int executeUpdateDelete();

  /**
   * Executes this SQL statement and returns the ID of the row it inserted. The SQL
   * statement should be an INSERT for this to be a useful call.
   *
   * @return the row ID of the inserted row.
   */
  long executeInsert();
}
