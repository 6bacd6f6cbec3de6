/*
 * Compiles the subclass's SQL into a new SQLiteStatement on every acquire and closes it on
 * release, so each acquire must be paired with exactly one release.
 */
package persistence;

import statements.SqlStatement;

/** A write statement of a DAO, compiled on the database when acquired and closed when released. */
public abstract class SharedSqlStatement {
    public final SqlDatabase database;

    public SharedSqlStatement(SqlDatabase database) {
        this.database = database;
    }

    public abstract String createQuery();

    public SqlStatement acquire() {
        // Checked before getWritableDatabase, which may open or create the database file on first
        // use.
        database.assertNotMainThread();
        return new SqlStatement(database.openHelper.getWritableDatabase().compileStatement(createQuery()));
    }

    public void release(SqlStatement statement) {
        statement.statement.close();
    }
}
