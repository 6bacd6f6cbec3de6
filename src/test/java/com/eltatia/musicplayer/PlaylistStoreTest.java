/*
 * Tests the playlist store behind PlaylistDatabaseProvider: inserting, reading, matching by path,
 * deleting and clearing rows. All of this runs through AppTest.store off the main thread. The rows
 * must survive a new provider instance, and a second insert of a stored path must fail. A direct
 * DAO call on the main thread must be refused. SongTask's rename must not add a song that was
 * never saved.
 */
package com.eltatia.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.database.sqlite.SQLiteConstraintException;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.ExecutionException;

import app.database.PlaylistDao;
import app.database.PlaylistDatabaseProvider;
import app.database.PlaylistEntity;
import model.Song;
import task.SongTask;
import task.TaskListener;

public class PlaylistStoreTest extends AppTest {
    /**
     * A's subTitle holds the underscores that the existsBySubTitle checks below use as wildcards.
     */
    static final PlaylistEntity A = new PlaylistEntity("a_1.mp3", "/music/a_1.mp3", 1000, 10);
    static final PlaylistEntity B = new PlaylistEntity("b.mp3", "/music/b.mp3", 2000, 20);

    @Test
    public void storesFindsDeletesAndClearsRowsThatOutliveTheProvider() throws Exception {
        store(dao -> {
            dao.insert(A);
            dao.insert(B);
            return null;
        });
        List<PlaylistEntity> all = store(PlaylistDao::getAll);
        assertEquals(2, all.size());
        assertEquals("a_1.mp3", all.get(0).mainTitle);
        assertEquals(1000, all.get(0).lastModified);
        assertEquals(10, all.get(0).length);
        assertTrue(store(dao -> dao.existsBySubTitle("/music/a_1.mp3")));
        // existsBySubTitle matches as a pattern: "%" stands for any prefix and the match ignores
        // case, so "%/B.MP3" finds "/music/b.mp3".
        assertTrue(store(dao -> dao.existsBySubTitle("%/B.MP3")));
        // "_" matches any single character, so "/music/a_1_mp3" matches "/music/a_1.mp3".
        assertTrue(store(dao -> dao.existsBySubTitle("/music/a_1_mp3")));
        assertFalse(store(dao -> dao.existsBySubTitle("/music/c.mp3")));
        // A null path matches no row.
        assertFalse(store(dao -> dao.existsBySubTitle(null)));

        store(dao -> {
            dao.delete(A);
            return null;
        });
        // The open helper is closed and the singleton cleared, so the next store call builds a new
        // provider. It then reads the "music-player" database file from disk instead of an open
        // connection.
        PlaylistDatabaseProvider.instance.database.openHelper.close();
        PlaylistDatabaseProvider.instance = null;
        all = store(PlaylistDao::getAll);
        assertEquals(1, all.size());
        assertEquals("/music/b.mp3", all.get(0).subTitle);
        assertTrue(RuntimeEnvironment.getApplication().getDatabasePath("music-player").exists());

        store(dao -> {
            dao.deleteAll();
            return null;
        });
        assertTrue(store(PlaylistDao::getAll).isEmpty());
    }

    @Test
    public void insertOfASavedPathAbortsAndKeepsTheFirstRow() throws Exception {
        store(dao -> {
            dao.insert(A);
            return null;
        });
        try {
            store(dao -> {
                // Only the subTitle repeats A's; the title and numbers differ, so the path alone
                // causes the conflict.
                dao.insert(new PlaylistEntity("other", A.subTitle, 5, 5));
                return null;
            });
            fail("a second row with the same path was stored");
        } catch (ExecutionException e) {
            // store reports the failed insert as an ExecutionException whose cause is the SQLite
            // constraint error.
            assertTrue(e.getCause() instanceof SQLiteConstraintException);
        }
        List<PlaylistEntity> all = store(PlaylistDao::getAll);
        assertEquals(1, all.size());
        assertEquals("a_1.mp3", all.get(0).mainTitle);
    }

    @Test
    public void refusesTheMainThread() {
        PlaylistDao dao = PlaylistDatabaseProvider.getInstance(RuntimeEnvironment.getApplication()).database.playlistDao();
        // The test body runs on the main thread, so each DAO call must throw
        // IllegalStateException. A return value such as getAll's list is dropped by the Runnable.
        for (Runnable work : new Runnable[]{dao::getAll, () -> dao.insert(A), dao::deleteAll, () -> dao.existsBySubTitle("x")}) {
            try {
                work.run();
                fail("the store ran on the main thread");
            } catch (IllegalStateException expected) {
            }
        }
    }

    @Test
    public void renameTaskLeavesAnUnsavedSongOutOfThePlaylist() throws Exception {
        // A one-element array lets the anonymous listener set a flag that the test can read after
        // polling.
        boolean[] succeeded = new boolean[1];
        // SongTask is run with code 3 on an old and a new song. "/music/old.mp3" was never saved,
        // so the rename must report success and still leave the store empty.
        new SongTask(RuntimeEnvironment.getApplication(), new TaskListener() {
            @Override
            public void onSuccess() {
                succeeded[0] = true;
            }

            @Override
            public void onResult(Object result) {
            }

            @Override
            public void onError(Exception e) {
                throw new AssertionError(e);
            }
        }, 3).execute(new Song("old.mp3", "/music/old.mp3", 1, 1), new Song("new.mp3", "/music/new.mp3", 1, 1));
        until(() -> succeeded[0]);
        assertTrue(succeeded[0]);
        assertTrue(store(PlaylistDao::getAll).isEmpty());
    }
}
