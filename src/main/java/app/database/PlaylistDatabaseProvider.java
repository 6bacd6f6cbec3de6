/*
 * Creates the one shared PlaylistDatabase for the "music-player" database and configures it. The
 * constructor builds a DatabaseConfig, loads the implementation class by reflection and creates
 * its open helper. It then checks that each required auto-migration spec and type converter is
 * matched by an instance in the config and that no supplied one goes unmatched. It adds the
 * database's auto migrations to the config's migration container and sets write-ahead logging, the
 * query executor and the main-thread policy before casting the result to PlaylistDatabase. A
 * missing class, spec or converter aborts construction with an exception.
 */
package app.database;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.eltatia.musicplayer.ROOM.PlaylistDatabase;

import executors.AppExecutors;
import migration.Migration;
import persistence.ConfigReceiver;
import persistence.DatabaseConfig;
import persistence.ExternalHandler;
import persistence.SqlDatabase;
import sqlhelper.OpenHelperFactory;

import java.util.BitSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Executor;

public class PlaylistDatabaseProvider {
    /**
     * Set on the first successful getInstance call under the class lock; later calls get the same
     * object and their context is ignored.
     */
    public static PlaylistDatabaseProvider instance;

    public final PlaylistDatabase database;

    public PlaylistDatabaseProvider(Context context) {
        // Starts empty; the auto migrations registered below are added to this same container
        // through the config.
        SqlDatabase.MigrationContainer allMigrations = new SqlDatabase.MigrationContainer();

        if (context == null)
            throw new IllegalArgumentException("Cannot provide null context for the database.");
        Executor ioExecutor = AppExecutors.ioExecutor;
        OpenHelperFactory helperFactory = new OpenHelperFactory();
        int sdkInt = Build.VERSION.SDK_INT;
        // If getSystemService returns null the mode drops to 2; before KitKat, where
        // isLowRamDevice is not called, a non-null manager always gives 3.
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // journal mode 3 enables write-ahead logging, unless the device is low on RAM
        int journalMode = activityManager != null
                && (sdkInt >= Build.VERSION_CODES.KITKAT ? !activityManager.isLowRamDevice() : true) ? 3 : 2;
        DatabaseConfig config = new DatabaseConfig(context, "music-player", helperFactory, allMigrations, null, false,
                journalMode, ioExecutor, ioExecutor, null, true, false, null, null, null, null, null, null);

        // Derives the implementation name: with the package prefix stripped the name is
        // PlaylistDatabase, dots from nesting become underscores (Outer.Inner would give
        // Outer_Inner), and _Impl is appended, giving PlaylistDatabase_Impl in the same package.
        String packageName = PlaylistDatabase.class.getPackage().getName();
        String canonicalName = PlaylistDatabase.class.getCanonicalName();
        String implName = (!packageName.isEmpty() ? canonicalName.substring(packageName.length() + 1) : canonicalName)
                .replace('.', '_') + "_Impl";
        Object implInstance;
        try {
            // The class is loaded and initialized with PlaylistDatabase's class loader, and
            // newInstance needs an accessible no-argument constructor; each reflective failure is
            // rethrown as a RuntimeException naming the class.
            implInstance = Class.forName(packageName.isEmpty() ? implName : packageName + "." + implName, true,
                    PlaylistDatabase.class.getClassLoader()).newInstance();
        } catch (ClassNotFoundException e) {
            String message = new StringBuilder("cannot find implementation for ")
                    .append(PlaylistDatabase.class.getCanonicalName())
                    .append(". ").append(implName).append(" does not exist").toString();
            throw new RuntimeException(message);
        } catch (IllegalAccessException e) {
            String message = new StringBuilder("Cannot access the constructor")
                    .append(PlaylistDatabase.class.getCanonicalName()).toString();
            throw new RuntimeException(message);
        } catch (InstantiationException e) {
            String message = new StringBuilder("Failed to create an instance of ")
                    .append(PlaylistDatabase.class.getCanonicalName()).toString();
            throw new RuntimeException(message);
        }

        SqlDatabase database1 = (SqlDatabase) implInstance;
        // The open helper is made from the config before any spec or converter check runs.
        database1.openHelper = database1.createOpenHelper(config);

        Set<Class> requiredSpecs = database1.getRequiredAutoMigrationSpecs();
        BitSet usedSpecs = new BitSet();
        Iterator<Class> iterator = requiredSpecs.iterator();
        while (iterator.hasNext()) {
            Class specClass = iterator.next();
            int foundIndex = -1;
            // The search runs from the last supplied spec to the first, so when two supplied specs
            // fit, the later one wins: with fitting specs at 0 and 2, index 2 is taken and marked
            // used.
            for (int index = config.autoMigrationSpecs.size() - 1; index >= 0; index--) {
                if (specClass.isAssignableFrom(config.autoMigrationSpecs.get(index).getClass())) {
                    usedSpecs.set(index);
                    foundIndex = index;
                    break;
                }
            }
            if (foundIndex < 0) {
                String message = new StringBuilder("A required auto migration spec (")
                        .append(specClass.getCanonicalName())
                        .append(") is missing in the database configuration.").toString();
                throw new IllegalArgumentException(message);
            }
            database1.autoMigrationSpecs.put(specClass, config.autoMigrationSpecs.get(foundIndex));
        }
        // Every supplied spec must have been taken by some required class; one left unmarked in
        // usedSpecs fails construction.
        for (int index = config.autoMigrationSpecs.size() - 1; index >= 0; index--) {
            if (!usedSpecs.get(index)) {
                throw new IllegalArgumentException("Unexpected auto migration specs found. Annotate AutoMigrationSpec implementation with @ProvidedAutoMigrationSpec annotation or remove this spec from the builder.");
            }
        }

        // each auto migration is registered under its start and end versions unless a migration
        // between those versions is already there
        for (Migration migration : database1.getAutoMigrations(database1.autoMigrationSpecs)) {
            // The unmodifiable view is only read for the check; the writes below go to the
            // container's own map.
            Map<Integer, TreeMap<Integer, Migration>> existing = Collections.unmodifiableMap(config.migrationContainer.migrations);
            if (!existing.containsKey(migration.startVersion)
                    || !existing.get(migration.startVersion).containsKey(migration.endVersion)) {
                SqlDatabase.MigrationContainer container = config.migrationContainer;
                HashMap<Integer, TreeMap<Integer, Migration>> byVersion = container.migrations;
                Integer version = migration.startVersion;
                // The first migration from a start version creates its TreeMap, which keeps end
                // versions in ascending order.
                TreeMap<Integer, Migration> targets = byVersion.get(version);
                if (targets == null) {
                    targets = new TreeMap<>();
                    container.migrations.put(version, targets);
                }
                Migration previous = targets.get(migration.endVersion);
                if (previous != null) {
                    Log.w("ROOM", "Overriding migration " + previous + " with " + migration);
                }
                targets.put(migration.endVersion, migration);
            }
        }

        // Hands the config to the open helper's ConfigReceiver when unwrapOpenHelper finds one.
        ConfigReceiver receiver = database1.unwrapOpenHelper(ConfigReceiver.class, database1.openHelper);
        if (receiver != null) {
            receiver.config = config;
        }
        if (database1.unwrapOpenHelper(ExternalHandler.class, database1.openHelper) != null) {
            // always fails with a NullPointerException
            throw null;
        }
        // Write-ahead logging is turned on only for journal mode 3, matching the RAM check above.
        boolean writeAheadLogging = config.journalMode == 3;
        database1.openHelper.setWriteAheadLoggingEnabled(writeAheadLogging);
        database1.callbacks = null;
        database1.queryExecutor = config.queryExecutor;
        database1.allowMainThreadQueries = false;

        // Maps each owning class to the converter classes it needs; the owner only appears in the
        // error text.
        Map<Class, List<Class>> requiredConverters = database1.getRequiredTypeConverters();
        BitSet usedConverters = new BitSet();
        for (Map.Entry<Class, List<Class>> entry : requiredConverters.entrySet()) {
            Class ownerClass = entry.getKey();
            for (Class converterClass : entry.getValue()) {
                // The index is declared outside the loop so it keeps the matched position after
                // break and ends at -1 when nothing fits; as with specs, the last fitting
                // converter wins.
                int index = config.typeConverters.size() - 1;
                for (; index >= 0; index--) {
                    if (converterClass.isAssignableFrom(config.typeConverters.get(index).getClass())) {
                        usedConverters.set(index);
                        break;
                    }
                }
                if (index < 0) {
                    String message = "A required type converter (" + converterClass + ") for "
                            + ownerClass.getCanonicalName() + " is missing in the database configuration.";
                    throw new IllegalArgumentException(message);
                }
                database1.typeConverters.put(converterClass, config.typeConverters.get(index));
            }
        }
        // Each supplied converter must match some requirement, or construction fails naming that
        // converter.
        for (int index = config.typeConverters.size() - 1; index >= 0; index--) {
            if (!usedConverters.get(index)) {
                String message = "Unexpected type converter " + config.typeConverters.get(index)
                        + ". Annotate TypeConverter class with @ProvidedTypeConverter annotation or remove this converter from the builder.";
                throw new IllegalArgumentException(message);
            }
        }
        // Throws ClassCastException if the loaded class is not a PlaylistDatabase.
        database = (PlaylistDatabase) database1;
    }

    /**
     * The class lock lets only one thread build the instance. If the first call throws, for
     * example on a null context, instance stays null and the next call tries again.
     */
    public static PlaylistDatabaseProvider getInstance(Context context){
        synchronized (PlaylistDatabaseProvider.class) {
            if (instance == null) {
                instance = new PlaylistDatabaseProvider(context);
            }
            return instance;
        }
    }
}
