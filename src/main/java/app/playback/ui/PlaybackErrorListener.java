/*
 * Tells the user a task failed: onError shows a long error toast through the PlayAudio held from
 * construction, while the start and result callbacks do nothing.
 */
package app.playback.ui;

import android.widget.Toast;

import com.eltatia.musicplayer.PlayAudio;

import task.TaskListener;
import util.ErrorToasts;

public class PlaybackErrorListener implements TaskListener {
    public final PlayAudio audio;

    public PlaybackErrorListener(PlayAudio audio) {
        this.audio = audio;
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onResult(Object result) {

    }

    @Override
    public void onError(Exception throwable) {
        ErrorToasts.error(audio,"Error", Toast.LENGTH_LONG,true).show();
    }
}
