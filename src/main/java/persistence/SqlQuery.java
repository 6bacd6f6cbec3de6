/*
 * Holds a read statement and a fixed-size array of its arguments, which CursorQueries binds when
 * the query runs.
 */
package persistence;

/** A read query with its arguments, each a String or null, bound by 1-based index. */
public class SqlQuery {
    public final String sql;
    public final String[] arguments;

    public SqlQuery(String sql, int argumentCount) {
        this.sql = sql;
        // Slots that are never bound stay null, so they reach SQLite as NULL.
        this.arguments = new String[argumentCount];
    }

    public static SqlQuery acquire(String sql, int argumentCount) {
        return new SqlQuery(sql, argumentCount);
    }

    public void bindNull(int index) {
        // Indexes are 1-based like SQLite's: index 1 writes arguments[0], and index 0 or an index
        // past argumentCount throws ArrayIndexOutOfBoundsException.
        arguments[index - 1] = null;
    }

    public void bindString(int index, String value) {
        arguments[index - 1] = value;
    }

    /** Queries are not pooled, so there is nothing to give back. */
    public void release() {
    }
}
