/*
 * Builds an anonymous SQLiteOpenHelper for the config's context and file name at the version
 * given.
 */
package sqlhelper;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import persistence.DatabaseConfig;

/** Makes the open helper of the config's database file, which runs createStatements on a new file. */
public class OpenHelperFactory {
    public SQLiteOpenHelper create(DatabaseConfig config, int version, final String... createStatements) {
        // The null cursor factory makes the helper use SQLite's default cursors.
        return new SQLiteOpenHelper(config.context, config.name, null, version) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // Runs the statements in the order given, so a table must come before any
                // statement that refers to it.
                for (String sql : createStatements)
                    db.execSQL(sql);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                // Only version 1 exists, so no file is upgraded.
            }
        };
    }
}
