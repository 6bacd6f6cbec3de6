/*
 * Drives the home screen from launch: scanning and the permission prompt, search, the repeat and
 * speed toggles with their saved preferences, sharing, the saved-playlist item, double Back to
 * exit, and tapping a row. Files come from AppTest.audio with chosen modification times and
 * durations, and rows are compared as title, path, date and length text. Where the app works off
 * the main thread, the test waits with until before it asserts.
 */
package com.eltatia.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.MenuItem;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.karumi.dexter.DexterActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import app.database.PlaylistEntity;
import model.Song;

public class HomeScreenTest extends AppTest {
    /**
     * Epoch milliseconds; the other times in the first test are whole-minute offsets from it.
     */
    static final long MARCH_4_2021_0506_UTC = 1614834360000L;

    static MenuItem menuItem(MainActivity activity, int id) {
        return ((Toolbar) activity.findViewById(R.id.toolBar)).getMenu().findItem(id);
    }

    /**
     * Performs the item's action as a tap on the toolbar menu would; flag 0 asks for no special
     * handling.
     */
    static void press(MainActivity activity, int id) {
        ((Toolbar) activity.findViewById(R.id.toolBar)).getMenu().performIdentifierAction(id, 0);
    }

    @Test
    public void asksForStoragePermissionsAndListsAudioFilesNewestFirst() throws Exception {
        // With UTC as the default zone, the formatted times do not depend on the machine running
        // the test.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        // Denies both permissions after AppTest granted them, so launching must start the Dexter
        // permission screen.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        audio("old.mp3", MARCH_4_2021_0506_UTC, 125400);
        audio("inner/long.OGG", MARCH_4_2021_0506_UTC + 60000, 3725000);
        audio("new.wav", MARCH_4_2021_0506_UTC + 120000, 59000);
        // mixed.Mp3 and notes.txt are expected to be absent from the four rows below.
        audio("mixed.Mp3", MARCH_4_2021_0506_UTC, 1000);
        audio("notes.txt", MARCH_4_2021_0506_UTC, 1000);
        // Written directly, with no duration given to the shadows and a time one minute older than
        // old.mp3, so it sorts last and its length shows empty.
        File broken = new File(folder, "broken.mp3");
        Files.write(broken.toPath(), new byte[]{1});
        broken.setLastModified(MARCH_4_2021_0506_UTC - 60000);

        MainActivity activity = launch().get();

        // Dexter asks from its own activity, which the test builds by hand from the started
        // intent.
        Intent dexter = nextStartedActivity();
        assertEquals(DexterActivity.class.getName(), dexter.getComponent().getClassName());
        DexterActivity permissionScreen = Robolectric.buildActivity(DexterActivity.class, dexter).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(permissionScreen).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(request.requestedPermissions));
        // Both permissions are denied, yet the four rows below are still expected.
        permissionScreen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});

        List<String[]> rows = rows(activity);
        // Newest first: new.wav (+2 min), long.OGG (+1 min), old.mp3 (+0), broken.mp3 (-1 min).
        // Each length shows one second more than the duration's whole seconds: 59000 ms as 01:00,
        // 125400 ms as 02:06, and 3725000 ms (1 h 2 min 5 s) as 01:02:06 with an hour field.
        assertEquals(4, rows.size());
        assertEquals(Arrays.asList("new.wav", folder + "/new.wav", "04-Mar-2021 05:08", "01:00"), Arrays.asList(rows.get(0)));
        assertEquals(Arrays.asList("long.OGG", folder + "/inner/long.OGG", "04-Mar-2021 05:07", "01:02:06"), Arrays.asList(rows.get(1)));
        assertEquals(Arrays.asList("old.mp3", folder + "/old.mp3", "04-Mar-2021 05:06", "02:06"), Arrays.asList(rows.get(2)));
        assertEquals(Arrays.asList("broken.mp3", folder + "/broken.mp3", "04-Mar-2021 05:05", ""), Arrays.asList(rows.get(3)));
    }

    @Test
    public void grantingStorageAfterTheFirstScanScansAgain() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<MainActivity> controller = launch();
        // Empty because the folder holds no files yet when the activity launches.
        assertEquals(0, rows(controller.get()).size());
        // Readable only once the user grants the permissions
        audio("song.mp3", 1000, 5000);
        DexterActivity permissionScreen = Robolectric.buildActivity(DexterActivity.class, nextStartedActivity()).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(permissionScreen).getLastRequestedPermission();
        // Granting on the shadow first means the permission check the app makes after the result
        // also passes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        permissionScreen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // Lets the rescan that follows the grant finish before the rows are read.
        shadowOf(Looper.getMainLooper()).idle();

        List<String[]> rows = rows(controller.get());
        assertEquals(1, rows.size());
        assertEquals("song.mp3", rows.get(0)[0]);
    }

    @Test
    public void searchNarrowsRowsToNamesContainingTheTextInAnyCase() throws Exception {
        audio("Morning Song.mp3", 3000, 1000);
        audio("evening.mp3", 2000, 1000);
        audio("MORNING dew.aac", 1000, 1000);
        MainActivity activity = launch().get();
        // The search field is the action view of the toolbar's search item; a query set with
        // submit false filters as the text changes.
        SearchView search = (SearchView) menuItem(activity, R.id.action_search).getActionView();

        search.setQuery("morning", false);
        // Filtering may finish later, so the test polls. "morning" matches Morning Song.mp3 and
        // MORNING dew.aac whatever their case, but not evening.mp3.
        until(() -> rows(activity).size() == 2);
        // Still newest first: Morning Song.mp3 (3000) comes before MORNING dew.aac (1000).
        assertEquals("Morning Song.mp3", rows(activity).get(0)[0]);
        assertEquals("MORNING dew.aac", rows(activity).get(1)[0]);

        // An empty query brings all three files back.
        search.setQuery("", false);
        until(() -> rows(activity).size() == 3);
        assertEquals(3, rows(activity).size());
    }

    @Test
    public void repeatToggleIsKeptAndLoopsThePlayedSong() throws Exception {
        audio("a.mp3", 1000, 5000);
        MainActivity activity = launch().get();
        // The title names the action the next press will take, so it flips after each press.
        assertEquals("Repeat Music", menuItem(activity, R.id.action_repeat).getTitle().toString());

        press(activity, R.id.action_repeat);
        assertEquals("Don't Repeat Music", menuItem(activity, R.id.action_repeat).getTitle().toString());
        assertEquals("Repeat Music Set", ShadowToast.getTextOfLatestToast());
        // The flag is saved under loopSong in the MusicPlayerDB preferences.
        assertTrue(activity.getSharedPreferences("MusicPlayerDB", Context.MODE_PRIVATE).getBoolean("loopSong", false));

        // Tapping the single row starts PlayAudio; building that intent's activity shows whether
        // looping was applied.
        list(activity).getChildAt(0).performClick();
        PlayAudio player = Robolectric.buildActivity(PlayAudio.class, nextStartedActivity()).setup().get();
        assertTrue(player.mediaPlayer.isLooping());

        press(activity, R.id.action_repeat);
        // Pressing again saves false; the default of true in getBoolean makes the check fail if
        // the key were missing.
        assertEquals("Single Play Music Set", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.getSharedPreferences("MusicPlayerDB", Context.MODE_PRIVATE).getBoolean("loopSong", true));
    }

    @Test
    public void speedToggleIsKeptAndReadByThePlayer() throws Exception {
        audio("a.mp3", 1000, 5000);
        MainActivity activity = launch().get();
        assertEquals("Double Play Speed", menuItem(activity, R.id.action_play_speed).getTitle().toString());

        press(activity, R.id.action_play_speed);
        assertEquals("Normal Play Speed", menuItem(activity, R.id.action_play_speed).getTitle().toString());
        assertEquals("Double Play Speed Set", ShadowToast.getTextOfLatestToast());
        // The doubleSpeed key lives in the same preferences file.
        assertTrue(activity.getSharedPreferences("MusicPlayerDB", Context.MODE_PRIVATE).getBoolean("doubleSpeed", false));

        list(activity).getChildAt(0).performClick();
        // The player's doubleSpeed field reflects the saved flag.
        assertTrue(Robolectric.buildActivity(PlayAudio.class, nextStartedActivity()).setup().get().doubleSpeed);
    }

    @Test
    public void shareOpensAChooserWithTheText() throws Exception {
        MainActivity activity = launch().get();
        // Share starts a chooser that wraps an ACTION_SEND intent; the test unwraps it through
        // EXTRA_INTENT.
        press(activity, R.id.action_share);
        Intent chooser = nextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Try this Music Player"));
    }

    @Test
    public void playlistItemPlaysTheSavedPlaylistOrAsksForOne() throws Exception {
        MainActivity activity = launch().get();
        // With the store empty, the app reports the missing playlist by toast once its background
        // work ends, hence until.
        press(activity, R.id.action_run_playList);
        until(() -> "Please create Playlist first".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Please create Playlist first", ShadowToast.getTextOfLatestToast());

        String path = audio("saved.mp3", 1000, 5000).getAbsolutePath();
        store(dao -> {
            // Length 3 matches the three bytes that audio() writes.
            dao.insert(new PlaylistEntity("saved.mp3", path, 1000, 3));
            return null;
        });
        press(activity, R.id.action_run_playList);
        final Intent[] started = new Intent[1];
        // Assigns inside the condition so the first started intent is kept; a second call would
        // return the next intent or null.
        until(() -> (started[0] = nextStartedActivity()) != null);
        assertEquals(PlayAudio.class.getName(), started[0].getComponent().getClassName());
        assertTrue(started[0].getBooleanExtra("isPlayList", false));
        @SuppressWarnings("unchecked")
        ArrayList<Song> playlist = (ArrayList<Song>) started[0].getSerializableExtra("songlist");
        assertEquals(1, playlist.size());
        assertEquals("saved.mp3", playlist.get(0).name);
        assertEquals(path, playlist.get(0).path);
    }

    @Test
    public void backTwiceWithinThreeSecondsExits() throws Exception {
        MainActivity activity = launch().get();
        // The first Back only warns by toast.
        activity.onBackPressed();
        assertEquals("Please press Back again to exit", ShadowToast.getTextOfLatestToast());

        SecurityManager previous = System.getSecurityManager();
        // A temporary SecurityManager turns System.exit into an exception so the test JVM keeps
        // running; its empty checkPermission allows everything else, including putting the
        // previous manager back in finally.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            activity.onBackPressed();
            // Reached only if Back returned without calling exit; AssertionError is not a
            // SecurityException, so it escapes the catch and fails the test.
            throw new AssertionError("the second Back did not exit");
        } catch (SecurityException exit) {
            // Status 0 is a normal exit.
            assertEquals("exit 0", exit.getMessage());
        } finally {
            System.setSecurityManager(previous);
        }
    }

    @Test
    public void tappingARowOpensThePlayerOnTheVisibleListAtThatRow() throws Exception {
        audio("first.mp3", 2000, 5000);
        audio("second.mp3", 1000, 5000);
        MainActivity activity = launch().get();
        // first.mp3 (2000) is newer, so it is row 0 and second.mp3 is row 1.
        list(activity).getChildAt(1).performClick();
        Intent intent = nextStartedActivity();
        // The tapped row's index travels as position, and isPlayList false marks the visible list
        // rather than the saved playlist.
        assertEquals(1, intent.getIntExtra("position", -1));
        assertFalse(intent.getBooleanExtra("isPlayList", true));
        PlayAudio player = Robolectric.buildActivity(PlayAudio.class, intent).setup().get();
        // The player picks the song at that position and has a media player ready.
        assertEquals("second.mp3", player.currentSong.name);
        assertNotNull(player.mediaPlayer);
    }
}
