/*
 * Runs a read SqlQuery on the writable database through a cursor factory that binds the query's
 * stored arguments in order.
 */
package cursors;

import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.os.CancellationSignal;

import persistence.SqlDatabase;
import persistence.SqlQuery;

public final class CursorQueries {
    /**
     * Runs the query with its arguments bound, NULL included, off the main thread. The cursor is
     * read from the database as it is, so maybeCopy changes nothing here.
     */
    public static Cursor query(SqlDatabase database, final SqlQuery query, boolean maybeCopy, CancellationSignal signal) {
        database.assertNotMainThread();
        // selectionArgs and editTable are passed as null, so the factory is the only place
        // arguments get bound; the signal lets the caller cancel a running query.
        return database.openHelper.getWritableDatabase().rawQueryWithFactory(
                (db, driver, editTable, program) -> {
                    // SQLite parameters are 1-based, so slot i binds to index i + 1: with two
                    // arguments, slots 0 and 1 fill ?1 and ?2.
                    for (int i = 0; i < query.arguments.length; i++) {
                        if (query.arguments[i] == null)
                            program.bindNull(i + 1);
                        else
                            program.bindString(i + 1, query.arguments[i]);
                    }
                    return new SQLiteCursor(driver, editTable, program);
                }, query.sql, null, null, signal);
    }
}
