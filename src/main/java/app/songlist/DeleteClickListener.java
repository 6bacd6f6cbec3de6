/*
 * Deletes the files of the selected songs from storage when the confirmation dialog's Delete
 * button is pressed. For each file removed, it drops the song from both adapter lists, redraws the
 * list, starts a SongTask with code 0 for that song and shows a success toast. Otherwise it shows
 * an error toast.
 */
package app.songlist;

import android.content.DialogInterface;
import android.widget.Toast;

import model.Song;
import task.SongTask;
import task.TaskListener;
import util.ErrorToasts;

import java.io.File;

public class DeleteClickListener implements DialogInterface.OnClickListener {
    /**
     * Row that opened the dialog, used only to reach the adapter.
     */
    public final SongAdapter.SongViewHolder holder;

    public DeleteClickListener(SongAdapter.SongViewHolder holder) {

        this.holder = holder;
    }


    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        for(Song song : holder.getSongAdapter().selectedSongs)
        {
            File file = new File(song.path);
            // Starts false so that an exception from delete counts as a failed deletion and also
            // leads to the error toast below.
            boolean isDeleted=false;
            try{
                isDeleted = file.delete();
            }
            catch (Exception e)
            {
                ErrorToasts.error(holder.getSongAdapter().context,"Error:"+e.getMessage(),Toast.LENGTH_LONG,true).show();
            }
            Toast toast;
            if(isDeleted)
            {
                holder.getSongAdapter().allSongs.remove(song);
                holder.getSongAdapter().songs.remove(song);
                holder.getSongAdapter().notifyItemRemoved(holder.getAdapterPosition());
                holder.getSongAdapter().notifyDataSetChanged();
                // Only an error from this task is reported; its success and result are ignored.
                new SongTask(holder.getSongAdapter().context, new TaskListener() {
                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onResult(Object object) {

                    }

                    @Override
                    public void onError(Exception e) {
                        ErrorToasts.error(holder.getSongAdapter().context,"Error", Toast.LENGTH_LONG,true).show();
                    }
                },0).execute(song);

                toast = ErrorToasts.success(holder.getSongAdapter().context, file.getName() + " deleted successfully",Toast.LENGTH_LONG,true);

            }
            else toast = ErrorToasts.error(holder.getSongAdapter().context,"Error occurred",Toast.LENGTH_LONG,true);
            toast.show();
        }
        // Finished after the loop: finishing clears selectedSongs, which the loop walks.
        holder.getSongAdapter().actionMode.finish();

    }
}
