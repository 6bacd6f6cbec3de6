/*
 * Wraps one compiled SQLiteStatement and forwards binds and executes to it, with 1-based indexes.
 */
package statements;

import android.database.sqlite.SQLiteStatement;

/** A compiled write statement on Android's SQLite. */
public class SqlStatement {
    public final SQLiteStatement statement;

    public SqlStatement(SQLiteStatement statement) {
        this.statement = statement;
    }

    public void bindNull(int index) {
        statement.bindNull(index);
    }

    public void bindString(int index, String value) {
        statement.bindString(index, value);
    }

    public void bindLong(int index, long value) {
        statement.bindLong(index, value);
    }

    public long executeInsert() {
        // Returns the new row's id, or -1 when the insert fails.
        return statement.executeInsert();
    }

    public int executeUpdateDelete() {
        // Returns the number of rows changed; for a delete, that is the number of rows removed.
        return statement.executeUpdateDelete();
    }
}
