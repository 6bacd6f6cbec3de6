/*
 * Describes one schema step by its start and end versions; a subclass puts the SQL in migrate, and
 * SqlDatabase.MigrationContainer indexes migrations by those versions.
 */
package migration;

import android.database.sqlite.SQLiteDatabase;

/** Moves a database's file from one version of its schema to another. */
public abstract class Migration {
    public final int startVersion;
    public final int endVersion;

    public Migration(int startVersion, int endVersion) {
        this.startVersion = startVersion;
        this.endVersion = endVersion;
    }

    public abstract void migrate(SQLiteDatabase database);
}
