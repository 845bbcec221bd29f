package androidx.sqlite.db;

import android.database.Cursor;
import android.os.CancellationSignal;

import java.io.Closeable;
import java.util.List;

/**
 * A database abstraction over the backing database engine (e.g. SQLite).
 */
 public interface SupportSQLiteDatabase extends Closeable {

  /**
   * Compiles an SQL statement into a reusable statement object.
   *
   * @param sql The statement to compile.
   * @return The compiled statement.
   */
  
  SupportSQLiteStatement compileStatement(String sql);

  /**
   * Begins a transaction.
   */
  void beginTransaction();

  /**
   * Marks the current transaction as successful.
   */
  void setTransactionSuccessful();

  /**
   * Ends a transaction.
   */
  void endTransaction();

  /**
   * Executes the specified SQL statement using the bind arguments, if any.
   *
   * @param sql The SQL statement to execute.
   */
  void execSQLWithArgs(String sql, Object[] bindArgs);

  /**
   * Executes the specified SQL statement.
   */
  void execSQL(String sql);

  /**
   * Query the given SQL query and return the result cursor.
   *
   * @param query The SQL query.
   * @return A {@link Cursor}.
   */

  Cursor query(String query);

  /**
   * Query the SupportSQLiteQuery query and return cursor result of it.
   *
   * @param query SQL query.
   * @return Result cursor for the query.
   */
  
  Cursor query(SupportSQLiteQuery query);

  /**
   * Query the SupportSQLiteQuery and return the cursor result.
   *
   * @param query              Query to run.
   * @param cancellationSignal A signal to cancel the operation in progress.
   * @return {@link Cursor} that was returned by the query.
   */
  
  Cursor query(final SupportSQLiteQuery query,
      CancellationSignal cancellationSignal);


  /**
   * Returns a raw List; callers must cast its elements themselves.
   */
  List getAttachedDbs();

  /**
   * @return Whether database is open or not.
   */
  boolean isOpen();

  /**
   * @return database path
   */
  
  String getPath();

  /**
   * True if currently in a transaction.
   */
  boolean inTransaction();
}
