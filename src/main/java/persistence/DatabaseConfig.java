/*
 * OpenHelperFactory reads context and name from this object to build the SQLiteOpenHelper, and
 * PlaylistDatabase_Impl reads openHelperFactory to ask for that helper. Every stored field is
 * final and is set once in the constructor.
 */
package persistence;

import android.content.Context;
import android.content.Intent;

import sqlhelper.OpenHelperFactory;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

/**
 * How a database is to be built: its file, the factory of its open helper, its migrations,
 * journal mode (3: write-ahead logging), executor, and the specs and converters handed in. Of the
 * rest, the builder's options, nothing is used here.
 */
public class DatabaseConfig {
    public final Context context;
    public final String name;
    public final OpenHelperFactory openHelperFactory;
    /**
     * Kept exactly as given, so a null container stays null.
     */
    public final SqlDatabase.MigrationContainer migrationContainer;
    public final int journalMode;
    public final Executor queryExecutor;
    public final List<Object> typeConverters;
    public final List<Object> autoMigrationSpecs;

    public DatabaseConfig(Context context, String name, OpenHelperFactory openHelperFactory,
                          SqlDatabase.MigrationContainer migrationContainer, List<Object> callbacks,
                          boolean allowMainThreadQueries, int journalMode, Executor queryExecutor,
                          Executor transactionExecutor, Intent multiInstanceInvalidationIntent,
                          boolean requireMigration, boolean allowDestructiveMigrationOnDowngrade,
                          Set<Integer> migrationNotRequiredFrom, String copyFromAssetPath,
                          File copyFromFile, Callable<InputStream> copyFromInputStream,
                          List<Object> typeConverters, List<Object> autoMigrationSpecs) {
        // Only these eight values are stored. callbacks, allowMainThreadQueries, the transaction
        // executor, the copy-from sources and the other flags end with the constructor, so
        // SqlDatabase's fields of the same names are not set from here.
        this.context = context;
        this.name = name;
        this.openHelperFactory = openHelperFactory;
        this.migrationContainer = migrationContainer;
        this.journalMode = journalMode;
        this.queryExecutor = queryExecutor;
        // A null list becomes a new empty ArrayList, so readers never see null. A non-null list is
        // kept as the same object, so later changes to it show up here.
        this.typeConverters = typeConverters == null ? new ArrayList<>() : typeConverters;
        this.autoMigrationSpecs = autoMigrationSpecs == null ? new ArrayList<>() : autoMigrationSpecs;
    }
}
