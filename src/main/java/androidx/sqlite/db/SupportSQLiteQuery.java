package androidx.sqlite.db;

/**
 * A callback interface for a query that has bind arguments.
 * <p>
 * Instead of passing bind arguments into {@link SupportSQLiteDatabase}'s query methods, you can
 * use this SupportSQLiteQuery.
 */
 public interface SupportSQLiteQuery {
  /**
   * Returns the SQL query string.
   *
   * @return the SQL query.
   */
  String getSql();

  /**
   * Callback to bind parameters to the given {@code program}.
   *
   * @param program The target program.
   */
  void bind(SupportSQLiteProgram program);
}
