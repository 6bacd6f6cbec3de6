/*
 * Listener for the SongTask started after a rename: success and result are ignored, and only an
 * error is shown, as a long toast in the adapter's context.
 */
package app.songlist;

import android.widget.Toast;

import task.TaskListener;
import util.ErrorToasts;

public class RenameErrorCallback implements TaskListener {
    public final SongAdapter.SongViewHolder holder;

    public RenameErrorCallback(SongAdapter.SongViewHolder holder) {
        this.holder = holder;
    }


    @Override
    public void onSuccess() {

    }

    @Override
    public void onResult(Object object) {

    }

    @Override
    public void onError(Exception e) {
        ErrorToasts.error(holder.getSongAdapter().context,"Error",Toast.LENGTH_LONG,true).show();
    }
}
