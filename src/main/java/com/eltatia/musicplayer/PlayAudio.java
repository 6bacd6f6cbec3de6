/*
 * Plays one song or a list of songs with a single MediaPlayer that the activity owns and drives
 * from the main thread. onCreate reads the list, start index and playlist flag from the launching
 * intent, calls playSong, restores any saved position, and starts a once-a-second loop that copies
 * the player's position to the seek bar, whose listener renders the elapsed time. On completion a
 * playlist moves to its next song; otherwise the finished song is reloaded but not started.
 * Previous and next wrap around the list. Pausing posts a notification that reopens this screen at
 * the same index, and onDestroy releases the player and cancels it.
 */
package com.eltatia.musicplayer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.text.Html;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import dialog.RenameDialog;
import app.playback.ui.PlaybackErrorListener;
import model.Song;
import task.SongTask;
import util.ErrorToasts;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class PlayAudio extends AppCompatActivity implements RenameDialog.RenameListener {
    public MediaPlayer mediaPlayer;
    /**
     * duration and progress are in milliseconds and are shared by the seek bar, the completion
     * handler and playOrPause; songIndex indexes songList.
     */
    public int duration, progress, songIndex;
    /**
     * isPlaying is the screen's own play state, updated alongside each start and pause rather than
     * read from the player.
     */
    public boolean isPlaying, isPlaylist, loopSong, doubleSpeed;
    public ArrayList<Song> songList;

    /**
     * Path of the song loaded in the player; the completion and error handlers reload from it.
     */
    public String currentPath;
    public SeekBar seekBar;
    public TextView audioPathView, durationView, currentPositionView, playlistDetailView;
    public ImageView playPauseButton;
    public NotificationManager notificationManager;
    /**
     * selectedSong is the song being renamed, copied from currentSong just before the rename
     * dialog opens.
     */
    public Song currentSong, selectedSong;

    /**
     * Renames selectedSong's file within its parent directory, then replaces the song in songList
     * with a fresh Song built from the new file. On failure only an error toast is shown.
     */
    @Override
    public void renameSong(String newName) {
        File parent = new File(selectedSong.path).getParentFile();
        // The old file is rebuilt from the parent directory plus the stored name, so that name has
        // to match the file on disk for renameTo to find it.
        File file = new File(parent, selectedSong.name);
        File newFile = new File(parent, newName);
        Toast toast;
        if (file.renameTo(newFile)) {
            Song newSong = new Song(newFile.getName(), newFile.getAbsolutePath(), newFile.lastModified(), newFile.length(), false);
            // selectedSong came from this list through currentSong, so indexOf finds it. The
            // replacement keeps the same slot, so songIndex still points at it.
            int index = songList.indexOf(selectedSong);
            songList.set(index, newSong);
            if (isPlaylist) {
                // Only the renamed song's own line of the listing text changes.
                String line = "\n" + (index + 1) + ". ";
                // Example: renaming the third entry from a.mp3 to b.mp3 replaces "\n3. a.mp3\n"
                // with "\n3. b.mp3\n". The leading newline keeps "3. " from matching inside "13.
                // ", and the first entry matches because the header ends with a newline.
                playlistDetailView.setText(playlistDetailView.getText().toString().replace(line + selectedSong.name + "\n", line + newName + "\n"));
                playlistDetailView.setTextColor(Color.BLACK);
            }
            // Passes the old and the new Song to SongTask in the background, with
            // PlaybackErrorListener receiving its callbacks.
            new SongTask(this, new PlaybackErrorListener(this), 3).execute(selectedSong, newSong);
            // If the renamed file is the one loaded, currentPath moves to the new path, so later
            // reloads on completion or error open the renamed file.
            if (selectedSong.path.equals(currentSong.path)) {
                currentPath = newSong.path;
                currentSong = newSong;
                audioPathView.setText(Html.fromHtml("<font color='#08DD11'>" + newName + "</font>"));
            }
            toast = ErrorToasts.success(PlayAudio.this, "File Name changed successfully", Toast.LENGTH_LONG, true);
        } else {
            toast = ErrorToasts.error(PlayAudio.this, "Some Error occurred", Toast.LENGTH_LONG, true);
        }
        toast.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play_audio);

        Toolbar toolbar = findViewById(R.id.toolBar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Audio Player");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Reads the settings written by the list screen; a playlist then overrides loopSong to
        // false so that completion can move to the next song.
        SharedPreferences prefs = getSharedPreferences("MusicPlayerDB", MODE_PRIVATE);
        loopSong = prefs.getBoolean("loopSong", false);
        doubleSpeed = prefs.getBoolean("doubleSpeed", false);

        seekBar = findViewById(R.id.seekBar);
        durationView = findViewById(R.id.songDuration);
        currentPositionView = findViewById(R.id.currentPosition);
        playPauseButton = findViewById(R.id.playPause);
        playlistDetailView = findViewById(R.id.playlistDetail);
        audioPathView = findViewById(R.id.audioPath);
        audioPathView.setSelected(true);

        mediaPlayer = new MediaPlayer();

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            songList = (ArrayList<Song>) extras.get("songlist");
            songIndex = extras.getInt("position");
            isPlaylist = extras.getBoolean("isPlayList");
        }

        if (isPlaylist) {
            loopSong = false;
            // Builds a listing numbered from 1, with one name per line; renameSong edits this text
            // by matching these exact line shapes.
            StringBuilder stringBuilder = new StringBuilder("PlayList\n\n");
            for (int i = 0; i < songList.size(); i++) {
                stringBuilder.append(i + 1).append(". ").append(songList.get(i).name).append("\n");
            }
            playlistDetailView.setText(stringBuilder.toString());
        }
        if (songList != null) {
            currentSong = songList.get(songIndex);
        }
        // playSong sets progress back to 0, so the saved position is read after it and applied
        // with a seek; reading it earlier would be overwritten.
        playSong();
        if (savedInstanceState != null)
            progress = savedInstanceState.getInt("currentAudioProgress");
        if (progress != 0) {
            seekBar.setProgress(progress);
            mediaPlayer.seekTo(progress);
        } else {
            seekBar.setProgress(mediaPlayer.getCurrentPosition());
        }

        final Handler handler = new Handler();
        // Refreshes the seek bar once a second while playing, until onDestroy nulls the player
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mediaPlayer != null && isPlaying) {
                    progress = mediaPlayer.getCurrentPosition();
                    seekBar.setProgress(progress);
                }
                // Once onDestroy sets mediaPlayer to null, the runnable stops reposting itself and
                // the loop ends.
                if (mediaPlayer != null)
                    handler.postDelayed(this, 1000);
            }
        });

        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Example: with three songs and index 1, completion moves to index 2 and plays it;
                // when index 2 completes, the else branch runs.
                if (isPlaylist && songIndex < songList.size() - 1) {
                    songIndex++;
                    PlayAudio.this.currentSong = songList.get(songIndex);
                    playSong();
                } else {
                    // Marks the end: the seek bar is full, the elapsed text equals the total and
                    // progress equals duration. playOrPause checks progress == duration to restart
                    // from the start of the list.
                    seekBar.setProgress(seekBar.getMax());
                    currentPositionView.setText(durationView.getText());
                    progress = duration;
                    isPlaying = false;
                    playPauseButton.setImageResource(R.drawable.play);
                    // The completed player is reset and prepared again on the same path without
                    // being started, so a later start plays the song from the beginning.
                    mediaPlayer.reset();
                    try {
                        mp.setDataSource(currentPath);
                        mp.prepare();
                    } catch (IOException e) {
                        e.printStackTrace();
                        ErrorToasts.error(PlayAudio.this, e.getMessage(), Toast.LENGTH_LONG, true).show();
                    }
                }
            }
        });

        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                // Returning true marks the error as handled, so the completion listener is not
                // called for it. The player is reloaded from currentPath but not started.
                mediaPlayer.reset();
                try {
                    mediaPlayer.setDataSource(currentPath);
                    mediaPlayer.prepare();
                } catch (IOException e) {
                    ErrorToasts.error(PlayAudio.this, "Error", Toast.LENGTH_SHORT, true).show();
                }
                return true;
            }
        });
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The value is stored even when code changes the bar, so progress stays current
                // during the once-a-second refresh; only a user drag seeks the player.
                PlayAudio.this.progress = progress;
                if (fromUser) mediaPlayer.seekTo(progress);
                // Example: 125400 ms gives 125 s, shown as 02:05.
                int seconds = progress / 1000;
                currentPositionView.setText(formatTime(seconds));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    /**
     * Splits whole seconds into hours, minutes and seconds, and leaves hours out when they are
     * zero: 3725 becomes 01:02:05, and 125 becomes 02:05.
     */
    public final String formatTime(int seconds) {
        int secs = seconds % 60;
        int minutes = seconds / 60 % 60;
        int hours = seconds / 3600 % 3600;
        if (hours != 0)
            return String.format("%02d:%02d:%02d", hours, minutes, secs);
        return String.format("%02d:%02d", minutes, secs);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.play_audio_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_rename) {
            // selectedSong is fixed when the dialog opens, so renameSong acts on that song even if
            // playback has moved on meanwhile.
            selectedSong = currentSong;
            new RenameDialog(selectedSong.name, PlayAudio.this).show(getSupportFragmentManager(), "input dialog");
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Milliseconds; read back in onCreate and onRestoreInstanceState.
        savedInstanceState.putInt("currentAudioProgress", progress);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            // This runs after onCreate, so it sets progress again but does not seek; the seek
            // already happened in onCreate.
            progress = savedInstanceState.getInt("currentAudioProgress");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The intent repeats the three extras that onCreate reads, so tapping the notification
        // rebuilds the screen at the current index. FLAG_UPDATE_CURRENT replaces the extras of an
        // existing pending intent with request code 0.
        Intent intent = new Intent(this, PlayAudio.class);
        intent.putExtra("songlist", songList);
        intent.putExtra("isPlayList", isPlaylist);
        intent.putExtra("position", songIndex);
        final PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels are required from API 26. Creating a channel with an existing id updates
            // it, so doing this on every pause is allowed.
            notificationManager = getSystemService(NotificationManager.class);
            // The id of the channel.
            String id = "CHANNEL_ID";
            // The user-visible name of the channel.
            CharSequence name = "Audio Player";
            // The user-visible description of the channel.
            String description = currentSong.name;
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel = new NotificationChannel(id, name, importance);
            // Configure the notification channel.
            mChannel.setDescription(description);
            notificationManager.createNotificationChannel(mChannel);
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(this, id);
            mBuilder.setSmallIcon(R.mipmap.ic_launcher);
            mBuilder.setContentTitle("Audio Player");
            mBuilder.setContentText(currentSong.name);
            mBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
            mBuilder.setContentIntent(pendingIntent);
            mBuilder.setTicker("Audio Player");
            NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(this);
            Notification notification = mBuilder.build();
            // Notifications flagged for the side channel are posted through it instead of the system
            // manager by notify itself
            notificationManagerCompat.notify(1, notification);
        } else {
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(this, null);
            mBuilder.setContentTitle("Audio Player");
            mBuilder.setContentText(currentSong.name);
            mBuilder.setSmallIcon(R.mipmap.ic_launcher);
            mBuilder.setTicker("Audio Player");
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.bigText(currentSong.name + "\n ");
            // Attach the big text style to the builder
            mBuilder.setStyle(bigTextStyle);
            mBuilder.setContentIntent(pendingIntent);
            Notification notification = mBuilder.build();
            // Assigning flags replaces any flags that build set, rather than adding to them.
            notification.flags = Notification.FLAG_SHOW_LIGHTS;
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Same id 1 as the other branch, so onDestroy's cancel removes it.
            notificationManager.notify(1, notification);
        }
    }

    /**
     * Loads currentSong from scratch: reset, set the attributes and the source, prepare
     * synchronously on the main thread, then start. Looping and speed are applied afterwards, and
     * progress goes back to 0. On IOException only a toast appears, and duration and the seek bar
     * keep their old values.
     */
    public final void playSong() {
        // currentSong must be set before this is called; its path also becomes currentPath for
        // later reloads.
        currentPath = currentSong.path;
        audioPathView.setText(Html.fromHtml("<font color='#08DD11'>" + currentSong.name + "</font>"));
        isPlaying = true;
        // The same player is reused for each song, so it is reset before it is given a new data
        // source.
        if (currentPath != null) {
            mediaPlayer.reset();
            playPauseButton.setImageResource(R.drawable.pause);
        }
        try {
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // Attributes take effect only when set before prepare.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setFlags(AudioAttributes.FLAG_AUDIBILITY_ENFORCED)
                        .build();
                mediaPlayer.setAudioAttributes(audioAttributes);
            }
            mediaPlayer.setDataSource(currentPath);
            mediaPlayer.prepare();
            mediaPlayer.start();
            mediaPlayer.setLooping(loopSong);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                PlaybackParams myPlayBackParams = new PlaybackParams();
                // Speed is 2.0 when the preference is on and 1.0 otherwise.
                if (doubleSpeed)
                    myPlayBackParams.setSpeed(2.0f);
                else
                    myPlayBackParams.setSpeed(1.0f);
                mediaPlayer.setPlaybackParams(myPlayBackParams);
            }
            duration = mediaPlayer.getDuration();
            progress = 0;
            seekBar.setProgress(progress);
            mediaPlayer.seekTo(progress);
            seekBar.setMax(duration);
            // Example: a duration of 125400 ms gives ceil(125.4) = 126 s, shown as 02:06. The
            // elapsed text truncates, so it reads 02:05 until completion copies the total across.
            double audioSeconds = Math.ceil(duration / 1000.0);
            durationView.setText(formatTime((int) audioSeconds));
            mediaPlayer.setWakeMode(PlayAudio.this, PowerManager.FULL_WAKE_LOCK);
            mediaPlayer.setScreenOnWhilePlaying(true);
        } catch (IOException e) {
            e.printStackTrace();
            ErrorToasts.error(PlayAudio.this, e.getLocalizedMessage(), Toast.LENGTH_LONG, true).show();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return super.onSupportNavigateUp();
    }

    /**
     * Starts the list screen and finishes this one, so onDestroy releases the player and playback
     * stops.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(PlayAudio.this, MainActivity.class);
        startActivity(intent);
        this.finish();
    }

    /**
     * Bound as a click handler. Resuming at the very end of the last playlist song calls next,
     * which wraps to index 0 and plays it before start is called again.
     */
    public void playOrPause(View v) {
        if (isPlaying) {
            playPauseButton.setImageResource(R.drawable.play);
            mediaPlayer.pause();
            isPlaying = false;
        } else {
            if (isPlaylist && songIndex == songList.size() - 1 && progress == duration)
                next(v);
            mediaPlayer.start();
            playPauseButton.setImageResource(R.drawable.pause);
            isPlaying = true;
        }
    }

    public void previous(View v) {
        // Wraps around: from index 0 it goes to the last song, for example from 0 to 4 in a
        // five-song list.
        songIndex = songIndex == 0 ? songList.size() - 1 : songIndex - 1;
        currentSong = songList.get(songIndex);
        playSong();
    }

    public void next(View v) {
        // Wraps from the last index back to 0.
        songIndex = songIndex == songList.size() - 1 ? 0 : songIndex + 1;
        currentSong = songList.get(songIndex);
        playSong();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // stop is called only on a playing player; release follows in every case, and the field is
        // nulled so the seek bar loop stops reposting.
        if (isPlaying) {
            isPlaying = false;
            mediaPlayer.stop();
        }
        progress = 0;
        mediaPlayer.release();
        mediaPlayer = null;
        // Removes the notification that onPause posted under id 1.
        notificationManager.cancel(1);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A power key event that reaches this activity pauses playback and is consumed by
        // returning true.
        if (keyCode == KeyEvent.KEYCODE_POWER) {
            if (isPlaying) {
                playPauseButton.setImageResource(R.drawable.play);
                mediaPlayer.pause();
                isPlaying = false;
            }
            return true;
        } else
            return super.onKeyDown(keyCode, event);
    }
}
