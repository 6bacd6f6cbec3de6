/*
 * Creates the schema through the config's open-helper factory and builds one PlaylistDaoImpl for
 * this database the first time the DAO is asked for.
 */
package com.eltatia.musicplayer.ROOM;

import android.database.sqlite.SQLiteOpenHelper;

import app.database.PlaylistDao;
import app.database.PlaylistDaoImpl;
import migration.Migration;
import persistence.DatabaseConfig;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The database "music-player", version 1, with the table PlaylistEntity keyed by sub_title (the
 * song's path). It requires no auto migration specs, migrations or type converters.
 */
public final class PlaylistDatabase_Impl extends PlaylistDatabase {
    public PlaylistDao playlistDao;

    @Override
    public SQLiteOpenHelper createOpenHelper(DatabaseConfig config) {
        // The helper runs this statement only when it creates the file. With sub_title as the
        // primary key, the table holds at most one row per song path.
        return config.openHelperFactory.create(config, 1,
                "CREATE TABLE IF NOT EXISTS `PlaylistEntity` (`main_title` TEXT, `sub_title` TEXT NOT NULL, "
                        + "`lastModified` INTEGER NOT NULL, `length` INTEGER NOT NULL, PRIMARY KEY(`sub_title`))");
    }

    @Override
    public Set<Class> getRequiredAutoMigrationSpecs() {
        return Collections.emptySet();
    }

    @Override
    public List<Migration> getAutoMigrations(Map<Class, Object> autoMigrationSpecs) {
        return Collections.emptyList();
    }

    @Override
    public Map<Class, List<Class>> getRequiredTypeConverters() {
        return Collections.emptyMap();
    }

    /**
     * Synchronized so that two threads making the first call at the same moment still create a
     * single PlaylistDaoImpl, which every later call returns.
     */
    @Override
    public synchronized PlaylistDao playlistDao() {
        if (playlistDao == null)
            playlistDao = new PlaylistDaoImpl(this);
        return playlistDao;
    }
}
