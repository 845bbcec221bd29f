package androidx.sqlite.db;

/**
 * Simple query class that takes a query, and bind arguments.
 * <p>
 * It binds the arguments to the query based on their Java type.
 * <p>
 * Supported types and how they are bound:
 * <ul>
 *     <li>{@code null} -> {@link SupportSQLiteProgram#bindNull(int)}</li>
 *     <li>{@code byte[]} -> {@link SupportSQLiteProgram#bindBlob(int, byte[])}</li>
 *     <li>{@code float, double} -> {@link SupportSQLiteProgram#bindDouble(int, double)}</li>
 *     <li>{@code boolean, int, long, short, byte} -> {@link SupportSQLiteProgram#bindLong(int, long)}</li>
 *     <li>{@code String} -> {@link SupportSQLiteProgram#bindString(int, String)}</li>
 * </ul>
 */
 public final class SimpleSQLiteQuery implements SupportSQLiteQuery {
  private final String query;
  private final Object[] bindArgs;

  /**
   * Creates an SQLiteQuery.
   *
   * @param query    The query string.
   * @param bindArgs The array of bind arguments.
   */
  public SimpleSQLiteQuery(String query, Object[] bindArgs) {
    this.query = query;
    this.bindArgs = bindArgs;
  }

  /**
   * Creates an SQLiteQuery.
   *
   * @param query The query string.
   */
  public SimpleSQLiteQuery(String query) {
    this(query, null);
  }

  /**
   * Dispatches on the runtime type of each argument; a boxed type not listed here, such as
   * Character, falls through to the exception.
   */
  private static void bindValue(
      SupportSQLiteProgram program, int index,
      Object arg) {
    if (arg == null) {
      program.bindNull(index);
    } else if (arg instanceof byte[]) {
      program.bindBlob(index, (byte[]) arg);
    } else if (arg instanceof Float) {
      // Float is widened to double, so a value like 0.1f binds as its float approximation, not as
      // 0.1.
      program.bindDouble(index, (Float) arg);
    } else if (arg instanceof Double) {
      program.bindDouble(index, (Double) arg);
    } else if (arg instanceof Long) {
      program.bindLong(index, (Long) arg);
    } else if (arg instanceof Integer) {
      program.bindLong(index, (Integer) arg);
    } else if (arg instanceof Short) {
      program.bindLong(index, (Short) arg);
    } else if (arg instanceof Byte) {
      program.bindLong(index, (Byte) arg);
    } else if (arg instanceof String) {
      program.bindString(index, (String) arg);
    } else if (arg instanceof Boolean) {
      // Booleans are bound as longs
      Boolean bool = (Boolean) arg;
      // true binds as 1 and false as 0.
      program.bindLong(index, bool ? 1 : 0);
    } else {
      throw new IllegalArgumentException(
          "Cannot bind " + arg + " at index " + index + " Supported types:"
              + " null, byte[], float, double, long, int, short, byte, string");
    }
  }

  /**
   * Binds given bind arguments to a query.
   *
   * @param statement    compiled statement
   * @param bindArgs bindArgs
   */

  public static void bindAllArgs(SupportSQLiteProgram statement,
      Object[] bindArgs) {
    // A null array binds nothing, which is what the single-argument constructor relies on.
    if (bindArgs == null) {
      return;
    }
    final int limit = bindArgs.length;
    for (int i = 0; i < limit; i++) {
      final Object arg = bindArgs[i];
      // SQLite parameters are 1-based, so array slot 0 binds to index 1.
      bindValue(statement, i + 1, arg);
    }
  }

  @Override
  public void bind(SupportSQLiteProgram statement) {
    // Uses the array passed to the constructor as is, so later changes to its elements show up in
    // the next bind.
    bindAllArgs(statement, bindArgs);
  }

  @Override
  public String getSql() {
    return query;
  }
}
