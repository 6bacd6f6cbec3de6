/*
 * Adds the playlist DAO accessor to SqlDatabase; PlaylistDatabase_Impl supplies the schema and
 * caches a single DAO.
 */
package com.eltatia.musicplayer.ROOM;

import app.database.PlaylistDao;
import persistence.SqlDatabase;

/** The saved playlist's database; PlaylistDatabaseProvider loads its implementation. */
public abstract class PlaylistDatabase extends SqlDatabase {
    public abstract PlaylistDao playlistDao();
}
