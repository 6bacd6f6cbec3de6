/*
 * Builds the song list screen. On creation it asks for storage permissions, reads the repeat and
 * double-speed settings from shared preferences, walks the storage tree to collect audio files by
 * extension, sorts them newest first and hands them to a list adapter. The options menu filters
 * that adapter through a search box, toggles the two settings and writes them back under the keys
 * the player screen reads, shares a text message, or loads the saved playlist through a background
 * task and opens the player screen with it at position 0. Two presses of Back within three seconds
 * end the process.
 */
package com.eltatia.musicplayer;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import app.database.PlaylistEntity;
import app.songlist.SongAdapter;
import model.Song;
import task.SongTask;
import task.TaskListener;
import util.ErrorToasts;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends AppCompatActivity {
    /**
     * Filled by scanDirectory during onCreate and then given to the adapter; both scans append to
     * this one list, so it must be created before the first scan.
     */
    public ArrayList<Song> songs;
    public SongAdapter songAdapter;
    public SharedPreferences prefs;
    /**
     * In-memory copies of the loopSong and doubleSpeed preferences. The menu titles are derived
     * from them, so they must be loaded before onCreateOptionsMenu runs, which onCreate does.
     */
    public boolean repeatSong, doubleSpeed;
    /**
     * Set by the first Back press and cleared three seconds later on a timer thread; a second
     * press while it is true exits.
     */
    public boolean backPressed = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolBar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null)
            getSupportActionBar().setTitle("Audio Player");

        // The storage scan below does not wait for the user's answer; a grant that comes after a
        // scan made without it recreates the screen, so that it scans again.
        final boolean canRead = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        // Requests read and write storage access. The rationale callback continues the request at
        // once, so the request goes on without an extra explanation step.
        Dexter.withActivity(this)
                .withPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {
                        // canRead was captured before the request. If the scan already had access,
                        // a grant changes nothing and no recreate happens; after a recreate
                        // canRead is true, so the screen is not recreated a second time.
                        if (!canRead && report.areAllPermissionsGranted())
                            recreate();
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                        token.continuePermissionRequest();
                    }
                }).check();

        final RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);

        // Same preference file and keys that the player screen reads in its onCreate, so a change
        // made here applies to the next song screen opened.
        prefs = getSharedPreferences("MusicPlayerDB", MODE_PRIVATE);
        repeatSong = prefs.getBoolean("loopSong", false);
        doubleSpeed = prefs.getBoolean("doubleSpeed", false);

        songs = new ArrayList<>();
        // Each root is scanned on its own. listFiles returns null for a directory that cannot be
        // read, and scanDirectory then stops there, so /storage/ alone may not reach the emulated
        // storage.
        if (new File("/storage/").exists()) {
            scanDirectory("/storage/");
        }
        if (new File("/storage/emulated/0/").exists()) {
            scanDirectory("/storage/emulated/0/");
        }
        // Sorted once, before the adapter is built, so the adapter receives the list in
        // newest-first order.
        Collections.sort(songs, new DateComparator());
        songAdapter = new SongAdapter(MainActivity.this, songs, getSupportFragmentManager());
        recyclerView.setAdapter(songAdapter);

        recyclerView.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
    }

    @Override
    public void onBackPressed() {
        // The first press shows a hint and arms the flag. A second press kills the process
        // outright rather than finishing the activity.
        if (backPressed)
            System.exit(0);
        else
            ErrorToasts.info(MainActivity.this, "Please press Back again to exit", Toast.LENGTH_SHORT, true).show();
        // Each press creates a fresh Timer whose thread clears the flag after 3000 ms. Example:
        // Back at 0 s arms the flag, and Back at 2 s exits; if the second press came at 4 s
        // instead, it would only show the hint again.
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                backPressed = false;
            }
        }, 3000);
        // Set after the timer is scheduled, on the main thread, so the flag is already true when
        // the first press returns.
        backPressed = true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        // Every keystroke filters the adapter directly. Submit returns false, so the SearchView's
        // default handling still applies.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                songAdapter.getFilter().filter(newText);
                return true;
            }
        });
        MenuItem repeatItem = menu.findItem(R.id.action_repeat);
        // Each title names the action the item will take, so it shows the opposite of the current
        // state: with repeatSong true, the item offers to stop repeating.
        repeatItem.setTitle(repeatSong ? "Don't Repeat Music" : "Repeat Music");
        MenuItem speedItem = menu.findItem(R.id.action_play_speed);
        speedItem.setTitle(doubleSpeed ? "Normal Play Speed" : "Double Play Speed");
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the repeat and speed branches write through this editor, and they use apply, so the
        // disk write happens asynchronously.
        SharedPreferences.Editor editor = prefs.edit();
        if (item.getItemId() == R.id.action_repeat) {
            repeatSong = !repeatSong;
            editor.putBoolean("loopSong", repeatSong);
            editor.apply();
            if (repeatSong) {
                item.setTitle("Don't Repeat Music");
                ErrorToasts.info(MainActivity.this, "Repeat Music Set", Toast.LENGTH_SHORT, true).show();
            } else {
                item.setTitle("Repeat Music");
                ErrorToasts.info(MainActivity.this, "Single Play Music Set", Toast.LENGTH_SHORT, true).show();
            }
            return true;
        }
        if (item.getItemId() == R.id.action_play_speed) {
            // Speed changes rely on PlaybackParams, which exists from API 23. Below that the
            // setting is left unchanged, a warning is shown, and control falls through to the
            // superclass call at the end.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                doubleSpeed = !doubleSpeed;
                editor.putBoolean("doubleSpeed", doubleSpeed);
                editor.apply();
                if (doubleSpeed) {
                    item.setTitle("Normal Play Speed");
                    ErrorToasts.info(MainActivity.this, "Double Play Speed Set", Toast.LENGTH_SHORT, true).show();
                } else {
                    item.setTitle("Double Play Speed");
                    ErrorToasts.info(MainActivity.this, "Normal Play Speed Set", Toast.LENGTH_SHORT, true).show();
                }
                return true;
            } else
                ErrorToasts.warning(MainActivity.this, "MarshalMallow and above version only", Toast.LENGTH_SHORT, true).show();
        } else if (item.getItemId() == R.id.action_share) {
            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT,
                    "\nTry this Music Player\n\nhttps://play.google.com/store/apps/details?id=it.xabaras.android.recyclerview.swipedecorator\n\n");
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Music Player");
            startActivity(Intent.createChooser(shareIntent, "Share Using"));
            return true;
        } else if (item.getItemId() == R.id.action_run_playList) {
            // Loads the playlist rows in the background through SongTask. On success each row
            // becomes a Song and the whole list goes to the player screen, starting at index 0;
            // any error is shown to the user as a missing playlist.
            new SongTask(MainActivity.this, new TaskListener() {
                @Override
                public void onStart() {
                }

                @SuppressWarnings("unchecked")
                @Override
                public void onResult(final Object result) {
                    List<PlaylistEntity> playListSongs = (List<PlaylistEntity>) result;
                    ArrayList<Song> playlist = new ArrayList<>();
                    for (PlaylistEntity playlistEntity : playListSongs)
                        playlist.add(new Song(playlistEntity.mainTitle, playlistEntity.subTitle, playlistEntity.lastModified, playlistEntity.length, true));
                    Intent intent = new Intent(MainActivity.this, PlayAudio.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // The player screen reads these three extras by the same keys. With isPlayList
                    // true it shows the numbered listing and turns looping off.
                    intent.putExtra("songlist", playlist);
                    intent.putExtra("isPlayList", true);
                    intent.putExtra("position", 0);
                    startActivity(intent);
                }

                @Override
                public void onError(Exception e) {
                    ErrorToasts.error(MainActivity.this, "Please create Playlist first", Toast.LENGTH_LONG, true).show();
                }
            }, 1).execute();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Walks the tree depth first and appends each file with one of the listed audio extensions to
     * songs. Only all-lowercase or all-uppercase extensions match, so a name ending in .Mp3 is not
     * added. A null listing, from a missing or unreadable directory, ends that branch without an
     * error.
     */
    public final void scanDirectory(String rootPath) {
        File root = new File(rootPath);
        File[] list = root.listFiles();
        if (list == null) return;
        for (File file : list) {
            if (file.isDirectory()) {
                // Reaching the legacy path ends the loop for the whole current directory, not just
                // that entry, so entries listed after it in that directory are not scanned.
                if (file.getAbsolutePath().equals("/storage/emulated/legacy"))
                    return;
                scanDirectory(file.getAbsolutePath());
            } else {
                if (file.getName().endsWith(".mp3") || file.getName().endsWith(".aac") || file.getName().endsWith(".wav")
                        || file.getName().endsWith(".MP3") || file.getName().endsWith(".AAC") || file.getName().endsWith(".WAV")
                        || file.getName().endsWith(".m4a") || file.getName().endsWith(".M4A")
                        || file.getName().endsWith(".amr") || file.getName().endsWith(".AMR")
                        || file.getName().endsWith(".3gpp") || file.getName().endsWith(".3GPP")
                        || file.getName().endsWith(".ogg") || file.getName().endsWith(".OGG")
                        || file.getName().endsWith(".opus") || file.getName().endsWith(".OPUS"))
                    songs.add(new Song(file.getName(), file.getAbsolutePath(), file.lastModified(), file.length()));
            }
        }
    }

    // Newest files first
    public static class DateComparator implements Comparator {
        @Override
        public int compare(Object arg0, Object arg1) {
            Song audioFile1 = (Song) arg0;
            Song audioFile2 = (Song) arg1;
            // The arguments are swapped so that larger times come first. With audioFile1 at 100
            // and audioFile2 at 200, Date(200).compareTo(Date(100)) is positive, which places
            // audioFile1 after audioFile2.
            return (new Date(audioFile2.lastModified).compareTo(new Date(audioFile1.lastModified)));
        }
    }
}
