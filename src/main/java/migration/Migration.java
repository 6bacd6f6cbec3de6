package migration;

import android.database.sqlite.SQLiteDatabase;

/** Moves a database's file from one version of its schema to another. */
public interface Migration {
    void migrate(SQLiteDatabase database);
}
