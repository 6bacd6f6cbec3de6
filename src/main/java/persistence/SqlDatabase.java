/*
 * Holds the open helper and shared settings of one database and wraps its transaction calls.
 * beginTransaction checks the thread first, and the transaction is then ended by
 * setTransactionSuccessful followed by endTransaction. If endTransaction runs without the success
 * call, the transaction is rolled back. Subclasses supply the helper through createOpenHelper.
 */
package persistence;

import android.database.sqlite.SQLiteOpenHelper;
import android.os.Looper;

import migration.Migration;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Executor;

/**
 * A database on Android's SQLite, reached through its open helper. Subclasses create the helper
 * and say which auto migration specs, auto migrations and type converters they require.
 */
public abstract class SqlDatabase {
    /**
     * Null until it is set; every transaction method below and the query paths elsewhere
     * dereference it.
     */
    public SQLiteOpenHelper openHelper;
    public final Map<Class, Object> autoMigrationSpecs = new HashMap<>();
    public final Map<Class, Object> typeConverters = new HashMap<>();
    public List<Object> callbacks;
    public Executor queryExecutor;
    public boolean allowMainThreadQueries;

    public abstract SQLiteOpenHelper createOpenHelper(DatabaseConfig config);

    public abstract Set<Class> getRequiredAutoMigrationSpecs();

    public abstract List<Migration> getAutoMigrations(Map<Class, Object> autoMigrationSpecs);

    public abstract Map<Class, List<Class>> getRequiredTypeConverters();

    /** The helper as the given type when it is one, else null. */
    public <T> T unwrapOpenHelper(Class<T> type, SQLiteOpenHelper helper) {
        // Returns null, instead of throwing ClassCastException, for a helper of another type and
        // for a null helper.
        return type.isInstance(helper) ? type.cast(helper) : null;
    }

    /** No transaction here is suspended across threads, so there is nothing to wait for. */
    public void ensureNotSuspended() {
    }

    public void assertNotMainThread() {
        // The check passes on background threads. allowMainThreadQueries defaults to false, so
        // unless it is set, any call from the UI thread throws.
        if (!allowMainThreadQueries && Looper.getMainLooper().isCurrentThread())
            throw new IllegalStateException("Cannot access database on the main thread since it may potentially lock the UI for a long period of time.");
    }

    public void beginTransaction() {
        assertNotMainThread();
        // SQLite transactions belong to the calling thread, so setTransactionSuccessful and
        // endTransaction must be called on the same thread that began.
        openHelper.getWritableDatabase().beginTransaction();
    }

    public void setTransactionSuccessful() {
        openHelper.getWritableDatabase().setTransactionSuccessful();
    }

    public void endTransaction() {
        openHelper.getWritableDatabase().endTransaction();
    }

    /** Migrations by start version, then by end version. */
    public static class MigrationContainer {
        /**
         * The outer key is the start version; the TreeMap keeps that start's end versions sorted,
         * so the lowest or highest end can be read directly.
         */
        public final HashMap<Integer, TreeMap<Integer, Migration>> migrations = new HashMap<>();
    }
}
