package galmerio;

import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteStatement;

class CompiledStatement {
  private SQLiteStatement statement;
  private boolean valid;

  private SqlDatabase owner;

  CompiledStatement(SqlDatabase d, String sql) {
    this(d, sql, null);
  }

  /**
   * Args are null from the public constructor, so nothing is bound at construction.
   */
  private CompiledStatement(SqlDatabase d, String sql, Object[] args) {
    validateArgs(args);

    statement = d.compileStatement(sql);
    // The statement is usable only if compilation returned one; owner is set only then.
    valid = (statement != null);
    if (valid) {
      owner = d;
    }
    bindArgs(args);
  }

  @Override
  public String toString() {
    return statement.toString();
  }

  /**
   * Binding indexes are 1-based. Earlier bindings are cleared first, so an argument of an unlisted
   * type is left unbound. Integer is bound as long, Float as double.
   */
  void bindArgs(Object[] args) {
    if (!valid)
      return;

    if (args != null) {
      statement.clearBindings();

      int len = args.length;
      for (int i = 0; i < len; i++) {
        final Object obj = args[i];
        if (obj == null) {
          statement.bindNull(i + 1);
        } else if (obj instanceof Long) {
          statement.bindLong(i + 1, (Long) obj);
        } else if (obj instanceof Integer) {
          statement.bindLong(i + 1, (Integer) obj);
        } else if (obj instanceof Double) {
          statement.bindDouble(i + 1, (Double) obj);
        } else if (obj instanceof String) {
          statement.bindString(i + 1, obj.toString());
        } else if (obj instanceof byte[]) {
          statement.bindBlob(i + 1, (byte[]) obj);
        } else if (obj instanceof Float) {
          statement.bindDouble(i + 1, (Float) obj);
        } else {
          // Ignore invalid type
        }
      }
    }
  }

  /**
   * Execute stmt that returns a single scalar value. If failed, false is set in
   * OUT param ok (if caller supplies non-null ok) and 0 is returned; otherwise,
   * true is set in OUT param ok (if caller supplies non-null ok) and scalar
   * value is returned.
   *
   * Returns 0 upon any error.
   *
   * @param ok
   * @return 0 for failure, otherwise the long value
   */
  int executeScalar(boolean[] ok) {
    int rc = 0;
    boolean okLocal = false;
    if (valid) {
      try {
        // The long result is narrowed to int.
        rc = (int) statement.simpleQueryForLong();
        okLocal = true;
      } catch (SQLiteDoneException err) {
        // nothing to fetch
      }
    }

    // ok is written only when the caller passes a non-empty array.
    if (ok != null && ok.length != 0) {
      ok[0] = okLocal;
    }

    return rc;
  }

  boolean isValid() {
    return valid;
  }

  /**
   * Calling close again does nothing once valid is false.
   */
  void close() {
    if (isValid()) {
      valid = false;
      statement.close();
      statement = null;
    }
  }

  private void validateArgs(Object[] args) {
    if (args != null) {
      for (int i = 0; i < args.length; i++) {
      }
    }
  }
}
