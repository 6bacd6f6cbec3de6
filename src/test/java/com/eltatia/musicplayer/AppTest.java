/*
 * Gives each Robolectric test its own temporary folder of fake audio files, with both storage
 * permissions granted. The file helpers register a duration with the media shadows, and the list
 * helpers force a full layout so rows can be read as text. Background work is waited for by idling
 * the main looper in a polling loop, and access to the playlist store is pushed onto one
 * background thread.
 */
package com.eltatia.musicplayer;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.database.PlaylistDao;
import app.database.PlaylistDatabaseProvider;

/**
 * What the host does in a device's place (start the launcher, report files' durations), and for
 * the tests a folder of audio files under /storage/, where the app looks, that is removed after
 * each test. The tests take /storage/ to hold no other audio files.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * One thread, so store work runs in the order it is submitted and never on the main looper's
     * thread.
     */
    static final ExecutorService background = Executors.newSingleThreadExecutor();
    public File folder;

    @Before
    public void makeFolder() throws Exception {
        // createTempDirectory needs the parent to exist; the test prefix gets a random suffix, so
        // each test has its own folder.
        new File("/storage").mkdirs();
        folder = Files.createTempDirectory(new File("/storage").toPath(), "test").toFile();
        // Granted by default; tests about denial override this with denyPermissions inside the
        // test body.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void removeFolder() throws Exception {
        // Files.walk lists a folder before its contents; reverse order puts deeper paths first, so
        // each directory is already empty when it is deleted.
        try (java.util.stream.Stream<java.nio.file.Path> paths = Files.walk(folder.toPath())) {
            paths.sorted(java.util.Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
        }
        // Closes the helper of the provider's instance and clears that field, so no open
        // connection carries into the next test.
        if (PlaylistDatabaseProvider.instance != null)
            PlaylistDatabaseProvider.instance.database.openHelper.close();
        PlaylistDatabaseProvider.instance = null;
    }

    /** An audio file in the test folder, its duration reported by the decoder. */
    public File audio(String name, long lastModified, int durationMs) throws Exception {
        // name may contain a subfolder, as in inner/long.OGG, hence mkdirs on the parent.
        File file = new File(folder, name);
        file.getParentFile().mkdirs();
        // Writes three bytes, so the file's length is 3.
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        // Set after writing, because writing would change the modification time again.
        file.setLastModified(lastModified);
        // The content is not real audio, so the duration comes only from the shadows.
        decoderReports(file.getAbsolutePath(), durationMs);
        return file;
    }

    /** Tells the media shadows a file's duration, as a device's decoder would report it. */
    static void decoderReports(String path, int durationMs) {
        // Both the retriever and the player shadows are told, so either way of reading the
        // duration sees the same value for this absolute path.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(durationMs));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
    }

    /** Starts the manifest's launcher activity. */
    static ActivityController<MainActivity> launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Resolved from the manifest's launcher; the cast holds only if that activity is
        // MainActivity or a subclass of it.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        @SuppressWarnings("unchecked")
        Class<MainActivity> activity = (Class<MainActivity>) Class.forName(launcher.getComponent().getClassName());
        // setup() takes the activity through create, start and resume and makes it visible, so its
        // toolbar and list exist when this returns.
        return Robolectric.buildActivity(activity, launcher).setup();
    }

    /** The home screen's list, laid out with every row. */
    static RecyclerView list(MainActivity activity) {
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // Width is exactly 1080 px and height is unspecified, so the list measures to fit all its
        // rows rather than a screen's worth.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // Laying out at the measured height places every row as a child in top-to-bottom order,
        // which rows() reads by index.
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        return list;
    }

    /** Title, path, date and length of every row that the list shows. */
    static List<String[]> rows(MainActivity activity) {
        RecyclerView list = list(activity);
        List<String[]> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(new String[]{text(row, R.id.title), text(row, R.id.subtitle), text(row, R.id.lastModified), text(row, R.id.length)});
        }
        return rows;
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling runs whatever the click posted to the main looper before the test looks at the
        // result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Intent nextStartedActivity() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Runs the main looper until the condition holds, while background work finishes. */
    static void until(Condition condition) throws Exception {
        // Polls at most 250 times 20 ms, about 5 s, and returns silently on timeout, so callers
        // assert the condition again afterwards.
        for (int i = 0; i < 250 && !condition.holds(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Runs work on the saved-playlist store off the main thread, which the store requires. */
    static <T> T store(StoreWork<T> work) throws Exception {
        PlaylistDao dao = PlaylistDatabaseProvider.getInstance(RuntimeEnvironment.getApplication()).database.playlistDao();
        // get() blocks until the work ends and rethrows any failure wrapped in ExecutionException.
        return background.submit((Callable<T>) () -> work.run(dao)).get();
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    interface StoreWork<T> {
        T run(PlaylistDao dao) throws Exception;
    }
}
