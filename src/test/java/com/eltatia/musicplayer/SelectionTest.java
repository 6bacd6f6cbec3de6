/*
 * Checks the home screen's selection mode. A long press toggles a row and its check image, and the
 * contextual bar's subtitle counts the selected rows. The bar's actions play, delete, rename, save
 * as playlist or share the selection. Each test launches MainActivity on first.mp3 and second.mp3,
 * which list in that order. Some tests seed the saved playlist with savePlaylistOf, then wait with
 * until for its background updates before reading savedPaths.
 */
package com.eltatia.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.database.PlaylistEntity;
import app.songlist.SongAdapter;
import model.Song;

public class SelectionTest extends AppTest {
    File first, second;
    MainActivity activity;

    /**
     * first is row 0 and second is row 1 in the launched list.
     */
    void launchWithTwoSongs() throws Exception {
        first = audio("first.mp3", 2000, 5000);
        second = audio("second.mp3", 1000, 5000);
        activity = launch().get();
    }

    void longPress(int row) {
        list(activity).getChildAt(row).performLongClick();
    }

    /**
     * Runs an item from the contextual bar's menu, then idles so dialogs, toasts and started
     * activities are in place before the test looks.
     */
    void pressInBar(int id) {
        activity.songAdapter.actionMode.getMenu().performIdentifierAction(id, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the resource id behind a row's image: the check mark when selected, the launcher
     * icon otherwise.
     */
    int shownImage(int row) {
        return shadowOf(((ImageView) list(activity).getChildAt(row).findViewById(R.id.list_image)).getDrawable()).getCreatedFromResId();
    }

    void savePlaylistOf(File... files) throws Exception {
        store(dao -> {
            for (File file : files)
                dao.insert(new PlaylistEntity(file.getName(), file.getAbsolutePath(), 1, 3));
            return null;
        });
    }

    List<String> savedPaths() throws Exception {
        return store(dao -> {
            List<String> paths = new ArrayList<>();
            for (PlaylistEntity entity : dao.getAll())
                paths.add(entity.subTitle);
            return paths;
        });
    }

    @Test
    public void longPressSelectsAndTheContextualBarCountsUntilTheLastDeselect() throws Exception {
        launchWithTwoSongs();
        longPress(0);
        assertEquals(R.drawable.ic_baseline_check_24, shownImage(0));
        assertEquals("1", activity.songAdapter.actionMode.getSubtitle().toString());
        longPress(1);
        assertEquals("2", activity.songAdapter.actionMode.getSubtitle().toString());

        longPress(0);
        assertEquals(R.mipmap.ic_launcher, shownImage(0));
        assertEquals("1", activity.songAdapter.actionMode.getSubtitle().toString());
        longPress(1);
        // Deselecting the last row ends the contextual bar, so actionMode becomes null.
        assertNull(activity.songAdapter.actionMode);
        assertEquals(R.mipmap.ic_launcher, shownImage(1));
    }

    @Test
    public void playSelectedOpensThePlayerOnThemAsAPlaylist() throws Exception {
        launchWithTwoSongs();
        // Rows are selected in reverse list order. The playlist follows selection order, so
        // second.mp3 comes first.
        longPress(1);
        longPress(0);
        pressInBar(R.id.action_play_list);
        Intent intent = nextStartedActivity();
        assertEquals(PlayAudio.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("isPlayList", false));
        @SuppressWarnings("unchecked")
        ArrayList<Song> playlist = (ArrayList<Song>) intent.getSerializableExtra("songlist");
        assertEquals("second.mp3", playlist.get(0).name);
        assertEquals("first.mp3", playlist.get(1).name);
    }

    @Test
    public void deleteConfirmedRemovesTheFileTheRowAndItsPlaylistEntry() throws Exception {
        launchWithTwoSongs();
        savePlaylistOf(first, second);
        longPress(1);
        pressInBar(R.id.action_delete);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure to delete ?", shadowOf(dialog).getTitle().toString());

        // Confirming removes the file, the list row and the saved entry for that path, and closes
        // the bar. The saved entry is removed in the background, so the test polls.
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertFalse(second.exists());
        assertEquals("second.mp3 deleted successfully", ShadowToast.getTextOfLatestToast());
        assertEquals(1, rows(activity).size());
        assertEquals("first.mp3", rows(activity).get(0)[0]);
        assertNull(activity.songAdapter.actionMode);
        until(() -> savedPaths().size() == 1);
        assertEquals(List.of(first.getAbsolutePath()), savedPaths());
    }

    @Test
    public void deleteCancelledOrOfTwoSongsKeepsEverything() throws Exception {
        launchWithTwoSongs();
        longPress(0);
        pressInBar(R.id.action_delete);
        // Cancelling only dismisses the dialog, so the file stays and the single selection and its
        // count remain.
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertTrue(first.exists());
        assertEquals("1", activity.songAdapter.actionMode.getSubtitle().toString());

        longPress(1);
        // Clearing the dialog record makes the null check below prove that no new dialog opened.
        ShadowAlertDialog.reset();
        pressInBar(R.id.action_delete);
        // Delete works on exactly one selection; with two rows selected it only shows this toast.
        assertEquals("Please select single file to Delete", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(first.exists() && second.exists());
        assertEquals(2, rows(activity).size());
    }

    EditText renameField() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return (EditText) shadowOf(dialog).getView();
    }

    @Test
    public void renameChangesTheFileTheRowAndItsPlaylistEntry() throws Exception {
        launchWithTwoSongs();
        savePlaylistOf(second);
        longPress(0);
        longPress(1);
        // Selecting 0, 1, then 0 again leaves only row 1 selected, so the dialog is prefilled with
        // second.mp3.
        longPress(0);
        pressInBar(R.id.action_rename);
        assertEquals("second.mp3", renameField().getText().toString());

        renameField().setText("renamed.mp3");
        // The renamed path gets a duration before confirming, so the reloaded row can read its
        // length.
        decoderReports(new File(folder, "renamed.mp3").getAbsolutePath(), 5000);
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        File renamed = new File(folder, "renamed.mp3");
        assertTrue(renamed.exists());
        assertFalse(second.exists());
        assertEquals("File Name changed successfully", ShadowToast.getTextOfLatestToast());
        assertEquals("renamed.mp3", rows(activity).get(1)[0]);
        assertEquals(renamed.getAbsolutePath(), rows(activity).get(1)[1]);
        until(() -> savedPaths().contains(renamed.getAbsolutePath()));
        // The saved entry for second.mp3 is replaced, not joined, by the renamed path.
        assertEquals(List.of(renamed.getAbsolutePath()), savedPaths());
    }

    @Test
    public void renameThatFailsSaysSoAndChangesNothing() throws Exception {
        launchWithTwoSongs();
        longPress(0);
        pressInBar(R.id.action_rename);
        // An empty name makes the rename fail, so only the error toast appears and the file and
        // row stay as they were.
        renameField().setText("");
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("Some Error occurred", ShadowToast.getTextOfLatestToast());
        assertTrue(first.exists());
        assertEquals("first.mp3", rows(activity).get(0)[0]);
    }

    @Test
    public void createPlaylistReplacesTheSavedOneWithTheSelection() throws Exception {
        launchWithTwoSongs();
        // old.mp3 is saved but not selected; creating the playlist must drop it.
        File old = audio("old.mp3", 500, 5000);
        savePlaylistOf(old);
        longPress(0);
        longPress(1);
        pressInBar(R.id.action_createPlaylist);
        // The playlist is written in the background and the toast follows, so the test polls for
        // the toast text, spelling included.
        until(() -> "Plalist created successfully".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Plalist created successfully", ShadowToast.getTextOfLatestToast());
        // The saved order follows the selection order, row 0 then row 1.
        assertEquals(List.of(first.getAbsolutePath(), second.getAbsolutePath()), savedPaths());
        assertNull(activity.songAdapter.actionMode);
    }

    @Test
    public void shareSendsTheOneSelectedSongAsAnAudioStream() throws Exception {
        launchWithTwoSongs();
        longPress(0);
        longPress(1);
        // Only second.mp3 stays selected, so exactly that file is shared.
        longPress(0);
        pressInBar(R.id.action_share);
        Intent chooser = nextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("audio/*", share.getType());
        assertEquals(Uri.parse(second.getAbsolutePath()), share.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
