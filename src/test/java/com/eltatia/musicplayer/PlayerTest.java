/*
 * Drives PlayAudio through playback, seeking, previous and next, end of track, renaming,
 * notifications, recreation and navigation. play creates one audio file per requested duration,
 * adds them to the shared songs list, and starts the activity with that list, a playlist flag and
 * position 0. The main looper is paused, so the tests move time with idleFor or idle to let timed
 * updates and completion callbacks run. The songs field keeps every song added, so a test that
 * builds a second player clears it first.
 */
package com.eltatia.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.database.PlaylistDao;
import app.database.PlaylistEntity;
import model.Song;

public class PlayerTest extends AppTest {
    ArrayList<Song> songs = new ArrayList<>();

    /**
     * Each length in durationsMs becomes song1.mp3, song2.mp3 and so on. setup() runs the activity
     * up to resumed, so playback has already started when the controller is returned.
     */
    ActivityController<PlayAudio> play(boolean isPlaylist, int... durationsMs) throws Exception {
        for (int i = 0; i < durationsMs.length; i++) {
            File file = audio("song" + (i + 1) + ".mp3", 1000, durationsMs[i]);
            songs.add(new Song(file.getName(), file.getAbsolutePath(), file.lastModified(), file.length()));
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayAudio.class)
                .putExtra("songlist", songs).putExtra("isPlayList", isPlaylist).putExtra("position", 0);
        return Robolectric.buildActivity(PlayAudio.class, intent).setup();
    }

    /**
     * Moves the paused main looper's clock forward and runs every task that falls due in that
     * time, such as progress updates and track completion.
     */
    static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Reads the resource id that the play/pause button's current drawable was created from, so a
     * test can tell whether the play or the pause image is showing.
     */
    static int shownImage(PlayAudio player) {
        return shadowOf(((ImageView) player.findViewById(R.id.playPause)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void playsPausesStepsThroughAPlaylistAndFollowsTheSeekBar() throws Exception {
        PlayAudio player = play(true, 61001, 4000, 5000).get();
        assertEquals("song1.mp3", text(player.getWindow().getDecorView(), R.id.audioPath));
        // A 61001 ms track is expected to show as 01:02, so any part of a second counts as a whole
        // second.
        assertEquals("01:02", text(player.getWindow().getDecorView(), R.id.songDuration));
        assertEquals("PlayList\n\n1. song1.mp3\n2. song2.mp3\n3. song3.mp3\n", player.playlistDetailView.getText().toString());
        assertTrue(player.mediaPlayer.isPlaying());

        idleFor(2500);
        int progress = player.seekBar.getProgress();
        // Progress updates come on a timer, so after 2.5 s the bar has moved past one second but
        // not beyond the time that has passed.
        assertTrue(progress > 1000 && progress <= 2500);
        // progress is at most 2500 here, so progress / 1000 is a single digit; for example, 2000
        // gives "00:02".
        assertEquals("00:0" + progress / 1000, player.currentPositionView.getText().toString());
        // Calling the listener with fromUser true acts like a drag. The idle lets the posted seek
        // and label update run before the position is checked.
        shadowOf(player.seekBar).getOnSeekBarChangeListener().onProgressChanged(player.seekBar, 30000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(30000, player.mediaPlayer.getCurrentPosition());
        assertEquals("00:30", player.currentPositionView.getText().toString());

        player.findViewById(R.id.playPause).performClick();
        assertFalse(player.mediaPlayer.isPlaying());
        assertEquals(R.drawable.play, shownImage(player));
        player.findViewById(R.id.playPause).performClick();
        assertTrue(player.mediaPlayer.isPlaying());
        assertEquals(R.drawable.pause, shownImage(player));

        // previous from the first song wraps to the last, and next from the last wraps back to the
        // first.
        player.previous(null);
        assertEquals("song3.mp3", player.currentSong.name);
        player.next(null);
        assertEquals("song1.mp3", player.currentSong.name);
        player.next(null);
        assertEquals("song2.mp3", player.currentSong.name);
        // The label follows the new song: song2 is 4000 ms long, so it shows 00:04.
        assertEquals("00:04", player.durationView.getText().toString());
    }

    @Test
    public void atTheEndAPlaylistMovesOnAndASingleSongStops() throws Exception {
        PlayAudio player = play(true, 3000, 4000).get();
        // At 3.5 s the 3 s first song has finished, so the playlist has moved to song2.
        idleFor(3500);
        assertEquals("song2.mp3", player.currentSong.name);
        assertTrue(player.mediaPlayer.isPlaying());
        // A further 4.5 s passes the end of the last song, so playback stops instead of wrapping
        // around.
        idleFor(4500);
        assertFalse(player.isPlaying);
        // Pressing play after the playlist has ended starts again from song1.
        player.findViewById(R.id.playPause).performClick();
        assertEquals("song1.mp3", player.currentSong.name);
        assertTrue(player.mediaPlayer.isPlaying());
        player.findViewById(R.id.playPause).performClick();
        assertFalse(player.mediaPlayer.isPlaying());
        assertEquals(R.drawable.play, shownImage(player));

        // Without clearing, the second player's list would also hold the two songs from the first
        // call.
        songs.clear();
        PlayAudio single = play(false, 3000, 4000).get();
        idleFor(3500);
        assertEquals("song1.mp3", single.currentSong.name);
        // With the playlist flag off, the end of the track stops playback on the same song. The
        // position label then equals the duration label.
        assertFalse(single.isPlaying);
        assertEquals(R.drawable.play, shownImage(single));
        assertEquals(single.durationView.getText().toString(), single.currentPositionView.getText().toString());
    }

    /**
     * Opens the rename dialog from the toolbar menu. It checks that the field is prefilled with
     * oldName, then types newName and confirms. The idle lets the dialog be shown before it is
     * fetched as the latest one.
     */
    static void renameFromTheMenu(PlayAudio player, String oldName, String newName) {
        ((Toolbar) player.findViewById(R.id.toolBar)).getMenu().performIdentifierAction(R.id.action_rename, 0);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText field = (EditText) shadowOf(dialog).getView();
        assertEquals(oldName, field.getText().toString());
        field.setText(newName);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void renameFromTheMenuFollowsInFileLabelListingAndSavedPlaylist() throws Exception {
        PlayAudio player = play(true, 3000, 4000).get();
        // The saved row for song1 is stored before the rename, so the test can check that the
        // rename also updates it.
        store(dao -> {
            dao.insert(new PlaylistEntity(songs.get(0).name, songs.get(0).path, 1000, 3));
            return null;
        });
        renameFromTheMenu(player, "song1.mp3", "renamed.mp3");

        File renamed = new File(folder, "renamed.mp3");
        assertTrue(renamed.exists());
        assertEquals("renamed.mp3", player.audioPathView.getText().toString());
        assertEquals(renamed.getAbsolutePath(), player.currentPath);
        assertEquals("PlayList\n\n1. renamed.mp3\n2. song2.mp3\n", player.playlistDetailView.getText().toString());
        // The stored row is updated off the main thread, so the test polls until the new path
        // appears before reading all rows.
        until(() -> store(dao -> dao.existsBySubTitle(renamed.getAbsolutePath())));
        List<PlaylistEntity> saved = store(PlaylistDao::getAll);
        assertEquals("renamed.mp3", saved.get(0).mainTitle);
        assertEquals(renamed.getAbsolutePath(), saved.get(0).subTitle);

        songs.clear();
        PlayAudio single = play(false, 3000, 4000).get();
        renameFromTheMenu(single, "song1.mp3", "single.mp3");
        String path = new File(folder, "single.mp3").getAbsolutePath();
        // The new path gets a duration so that reloading it after next and previous can be
        // prepared. In single-song mode, next then previous must come back to the renamed path,
        // not the old one.
        decoderReports(path, 3000);
        single.next(null);
        single.previous(null);
        assertEquals(path, single.currentPath);
    }

    @Test
    public void leavingPostsANotificationThatReopensTheSongAndClosingCancelsIt() throws Exception {
        ActivityController<PlayAudio> controller = play(true, 3000, 4000);
        controller.get().next(null);
        // Pausing the activity posts notification 1, whose text is the song playing at that
        // moment.
        controller.pause();
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(1);
        assertEquals("song2.mp3", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // The notification's content intent is started as a fresh activity. It must carry the
        // current song and the whole two-song list.
        Intent reopen = shadowOf(notification.contentIntent).getSavedIntent();
        ActivityController<PlayAudio> reopenedController = Robolectric.buildActivity(PlayAudio.class, reopen).setup();
        PlayAudio reopened = reopenedController.get();
        assertEquals("song2.mp3", reopened.currentSong.name);
        assertEquals(2, reopened.songList.size());

        controller.stop().destroy();
        // Destroying the first activity cancels notification 1.
        assertNull(shadowOf(manager).getNotification(1));
        reopenedController.pause().stop().destroy();
        idleFor(2000);
        // Duration.ZERO means no task is scheduled on the main looper, so both destroyed players
        // have stopped their timed updates.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void keepsThePositionAcrossRecreationPausesOnPowerAndGoesHomeOnBackAndUp() throws Exception {
        ActivityController<PlayAudio> controller = play(false, 60000);
        PlayAudio player = controller.get();
        // Seeks to 25 s before recreating, so the new instance must restore the position, not
        // restart from zero.
        shadowOf(player.seekBar).getOnSeekBarChangeListener().onProgressChanged(player.seekBar, 25000, true);
        player = controller.recreate().get();
        assertEquals(25000, player.progress);
        // Playback resumes after recreation, so the position may already be a little past 25000
        // but is below 26000.
        assertTrue(player.mediaPlayer.getCurrentPosition() >= 25000 && player.mediaPlayer.getCurrentPosition() < 26000);

        // The power key is consumed (onKeyDown returns true) and pauses playback rather than being
        // passed on.
        assertTrue(player.onKeyDown(KeyEvent.KEYCODE_POWER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_POWER)));
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(player.mediaPlayer).getState());
        assertEquals(R.drawable.play, shownImage(player));
        player.findViewById(R.id.playPause).performClick();
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player.mediaPlayer).getState());

        // Back and toolbar Up both start MainActivity and finish the player.
        player.onBackPressed();
        assertEquals(MainActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
        assertTrue(player.isFinishing());

        PlayAudio other = play(false, 1000).get();
        other.onSupportNavigateUp();
        assertEquals(MainActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
        assertTrue(other.isFinishing());
    }
}
