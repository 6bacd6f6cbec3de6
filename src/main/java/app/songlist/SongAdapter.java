/*
 * Shows songs in a RecyclerView and runs a contextual action mode over the songs a user
 * long-presses. allSongs keeps every song, while songs holds the rows shown. The filter rebuilds
 * songs from allSongs, and delete and rename edit both lists. A tap opens PlayAudio on the shown
 * list, and a long press toggles the song in selectedSongs and starts, refreshes or ends the
 * action mode, whose menu acts on that selection.
 */
package app.songlist;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.eltatia.musicplayer.PlayAudio;
import com.eltatia.musicplayer.R;

import dialog.RenameDialog;
import model.Song;
import task.SongTask;
import task.TaskListener;
import util.ErrorToasts;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

public class SongAdapter extends RecyclerView.Adapter implements  Filterable {

    /**
     * The rows on screen. This is the list given to the constructor, not a copy, so filtering
     * clears and refills the caller's list as well.
     */
    public ArrayList<Song> songs;
    /**
     * Position of the row bound last; onBindViewHolder compares the next position with it to pick
     * the slide direction.
     */
    public int lastPosition = 0;
     /**
      * A copy of the initial list, used as the filter's source so a narrowed list can widen again
      * when the query changes.
      */
     public ArrayList<Song> allSongs;
     /**
      * performFiltering runs off the main thread and only reads allSongs. An empty query keeps
      * every song; otherwise a song stays when its lowercased name contains the lowercased query,
      * so "LOVE" keeps "my_love.mp3".
      */
     public Filter filter = new Filter() {
    @Override
    public FilterResults performFiltering(CharSequence s) {
        ArrayList<Song> filteredList = new ArrayList<>();
        if(s.toString().isEmpty())
            filteredList.addAll(allSongs);
        else
        {
            for(Song song:allSongs)
            {
                if(song.name.toLowerCase().contains(s.toString().toLowerCase()))
                    filteredList.add(song);
            }
        }
        FilterResults filterResults = new FilterResults();
        filterResults.values = filteredList;
        return filterResults;
    }

    @Override
    public void publishResults(CharSequence s, FilterResults filterResults) {
        // publishResults runs on the main thread and refills songs in place, so the adapter and
        // the caller keep the same list object.
        songs.clear();
        songs.addAll((Collection<? extends Song>) filterResults.values);
        notifyDataSetChanged();

    }
};
    public LayoutInflater inflater;
    public Context context;
    /**
     * Null while no contextual mode is shown; onLongClick starts one when it is null, and
     * onDestroyActionMode sets it back to null.
     */
    public ActionMode actionMode;
    /**
     * Songs picked by long press, in the order picked. Delete, rename and share require exactly
     * one, and the list is emptied when the action mode ends.
     */
    public final ArrayList<Song> selectedSongs;
    public FragmentManager fragmentManager;


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.row_data, parent, false);
        return new SongViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        SongViewHolder viewHolder = (SongViewHolder) holder;
        position = holder.getAdapterPosition();

        Song song = songs.get(position);
        viewHolder.song = song;
        viewHolder.titleView.setText(song.name);

        // Both icons are set explicitly because holders are reused, so a row must drop a check
        // mark left by an earlier song.
        if(song.selected)
            viewHolder.imageView.setImageResource(R.drawable.ic_baseline_check_24);
        else viewHolder.imageView.setImageResource(R.mipmap.ic_launcher);
        viewHolder.subtitleView.setText(song.path);
        // The pattern gives day, short month name, year and 24-hour time from the file's
        // modification time in milliseconds.
        String date = DateFormat.format("dd-MMM-yyyy HH:mm", new Date(song.lastModified)).toString();
        viewHolder.lastModifiedView.setText(date);

        // Track length as mm:ss, or hh:mm:ss once it reaches an hour
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(viewHolder.song.path);
            // Milliseconds are cut to whole seconds and one is added: 125400 ms gives 126 s, shown
            // as 02:06, and 3725000 ms gives 3726 s, shown as 01:02:06.
            int totalSeconds = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) / 1000 + 1;
            int seconds = totalSeconds % 60;
            int minutes = totalSeconds / 60 % 60;
            int hours = totalSeconds / 3600 % 3600;
            viewHolder.lengthView.setText(hours != 0
                    ? String.format("%02d:%02d:%02d", hours, minutes, seconds)
                    : String.format("%02d:%02d", minutes, seconds));
        } catch (RuntimeException e) {
            // A file the decoder cannot open, or one with no duration, shows no length.
            viewHolder.lengthView.setText("");
        } finally {
            try {
                // Released whether or not reading the duration succeeded; an IOException from
                // release is only printed.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Slide in from the scroll direction with a short horizontal shake
        AnimatorSet animatorSet= new AnimatorSet();
        // True when this position is past the one bound last, as when scrolling down. Binding 7
        // after 6 starts the row 200 pixels low and on Z, binding 5 after 6 starts it 200 high and
        // at -200, and both settle at 0.
        boolean on_bottom = position >lastPosition;

        ObjectAnimator animator = ObjectAnimator.ofFloat(viewHolder.itemView, "translationY",on_bottom?200:-200,0);
        animator.setDuration(1000);
        // Swings left and right with shrinking amplitude, from 50 down to 5 pixels, and settles at
        // 0 within the same second as the slide.
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(viewHolder.itemView, "translationX",-50,50,-30,30,-20,20,-5,5,0);
        objectAnimator.setDuration(1000);
        ObjectAnimator objectAnimator2 = ObjectAnimator.ofFloat(viewHolder.itemView, "translationZ",on_bottom?200:-200,0);
        objectAnimator2.setDuration(1000);

        animatorSet.playTogether(objectAnimator,animator,objectAnimator2);
        animatorSet.start();
        lastPosition = position;
    }

    @Override
    public int getItemCount() {
        return songs.size();
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    /**
     * Holds one row's views and its song. As an inner class it reads and edits the adapter's lists
     * and actionMode, and it receives the new name from RenameDialog.
     */
    public class SongViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener , RenameDialog.SongViewHolderRename {
        public final TextView lastModifiedView;
        public final TextView lengthView;
        public final TextView titleView;
        public final TextView subtitleView;
        public final AppCompatImageView imageView;
        /**
         * Set in onBindViewHolder; the rename menu item repoints it at the selected song before
         * opening the dialog.
         */
        public Song song;

        /**
         * Renames the file in song's directory from song.name to text, so song.name must be the
         * file's name there. On success, both lists get a new Song read from the renamed file, and
         * a SongTask with code 3 gets the old and new songs. A toast reports the outcome either
         * way, and then the mode ends.
         */
        @Override
        public void rename(String text) {
            Song viewHolderSong = this.song;
            File file = new File(song.path);
            File parent = file.getParentFile();
            File toBeRenamed = new File(parent,song.name);
            File newFile = new File(parent,text);
            if(toBeRenamed.renameTo(newFile))
            {
                // The indexes are looked up before this.song is replaced, because indexOf needs
                // the old object.
                int songsIndex = songs.indexOf(this.song);
                int allSongsIndex= allSongs.indexOf(this.song);
                // The new Song starts unselected, and its time and size come from the renamed
                // file.
                this.song=new Song(newFile.getName(),newFile.getAbsolutePath(),newFile.lastModified(),newFile.length(),false);
                allSongs.set(allSongsIndex,this.song);
                songs.set(songsIndex,this.song);
                notifyItemChanged(songsIndex,this.song);
                notifyDataSetChanged();
                new SongTask(context,new RenameErrorCallback(SongViewHolder.this),3).execute(viewHolderSong,this.song);
                ErrorToasts.success(context,"File Name changed successfully",Toast.LENGTH_SHORT,true).show();
            }
            else
                ErrorToasts.error(context,"Some Error occurred",Toast.LENGTH_SHORT,true).show();
            actionMode.finish();
        }

        /**
         * Menu callbacks for the contextual action bar started by onLongClick. Its items act on
         * selectedSongs, not on this holder's row.
         */
        public class ActionCallback implements ActionMode.Callback {
            @Override
            public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
                // Shows the selection count, so three picked songs show "3". onLongClick calls
                // invalidate, which runs this again.
                actionMode.setSubtitle("" + selectedSongs.size());
                return true;
            }

            @Override
            public boolean onActionItemClicked(ActionMode actionMode, MenuItem item) {
                int id = item.getItemId();

                if (id == R.id.action_play_list) {
                    // Plays only the selected songs as a playlist, starting with the first one
                    // picked.
                    if(selectedSongs.size()>0)
                    {
                        Intent intent = new Intent(context, PlayAudio.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("songlist",selectedSongs);
                        intent.putExtra("isPlayList",true);
                        intent.putExtra("position",0);
                        context.startActivity(intent);
                    }
                    else ErrorToasts.warning(context,"No item selected",Toast.LENGTH_LONG,true).show();
                    return true;
                }

                if(item.getItemId()==R.id.action_delete)
                {
                    // The confirmation dialog cannot be dismissed by back or by an outside touch;
                    // only Cancel or Delete close it.
                    if (selectedSongs.size()!=1)
                        ErrorToasts.info(context,"Please select single file to Delete",Toast.LENGTH_SHORT,true).show();
                    else{
                        AlertDialog.Builder builder = new AlertDialog.Builder(getSongAdapter().context);
                        builder.setCancelable(false);
                        builder.setTitle("Are you sure to delete ?");
                        builder.setMessage("Press Delete to confirm or Cancel to exit");
                        builder.setNegativeButton("Cancel",new CancelClickListener(SongViewHolder.this));
                        builder.setPositiveButton("Delete",new DeleteClickListener(SongViewHolder.this));
                        builder.show();
                    }
                    return true;
                }
                if(item.getItemId()==R.id.action_rename)
                {
                    if (selectedSongs.size()!=1)
                        ErrorToasts.info(context,"Please select single file to rename",Toast.LENGTH_SHORT,true).show();
                    else{
                        // The holder's song is pointed at the selected song so that rename works
                        // on it rather than on this row.
                        song = getSongAdapter().selectedSongs.get(0);
                        RenameDialog renameDialog = new RenameDialog(SongViewHolder.this,song.name);
                        renameDialog.show(getSongAdapter().fragmentManager,"input dialog");
                    }
                    return true;
                }

                 if(item.getItemId()==R.id.action_createPlaylist)
                {
                    // The selection is copied into an array because finishing the mode below
                    // clears selectedSongs, possibly before the task reads its arguments.
                    Song songs[] = new Song[selectedSongs.size()];
                    for(int i=0;i<selectedSongs.size();i++)
                        songs[i] = selectedSongs.get(i);
                    new SongTask(context, new TaskListener() {
                        @Override
                        public void onSuccess() {
                            ErrorToasts.success(context,"Plalist created successfully",Toast.LENGTH_LONG,true).show();
                        }

                        @Override
                        public void onResult(Object object) {
                        }

                        @Override
                        public void onError(Exception e) {
                            ErrorToasts.error(context,"Error",Toast.LENGTH_LONG,true).show();
                        }
                    },2).execute(songs);
                    SongAdapter.this.actionMode.finish();
                    return true;
                }

                 if(item.getItemId()==R.id.action_share)
                 {
                     if(selectedSongs.size()!=1)
                         ErrorToasts.info(context,"Please select single file to Share",Toast.LENGTH_SHORT,true).show();
                     else{
                     Intent shareIntent = new Intent(Intent.ACTION_SEND);
                     shareIntent.setType("audio/*");
                     // The Uri is parsed from the plain file path of the one selected song and
                     // offered through a chooser.
                     Uri uri = Uri.parse(selectedSongs.get(0).path);
                     shareIntent.putExtra(Intent.EXTRA_STREAM,uri);
                     context.startActivity(Intent.createChooser(shareIntent,"Share via"));
                     SongAdapter.this.actionMode.finish();
                     }
                     return true;
                 }

                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode actionMode) {
                // Resetting the reference lets the next long press start a fresh mode; the
                // selected flag is then cleared on all of allSongs, including songs the filter
                // hides.
                SongAdapter.this.actionMode = null;
                selectedSongs.clear();
                for(Song song:allSongs)
                {
                    song.selected = false;
                    notifyDataSetChanged();
                }
            }

            @Override
            public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
                actionMode.getMenuInflater().inflate(R.menu.context_menu, menu);
                return true;
            }
        }

        final SongAdapter getSongAdapter() {
            return SongAdapter.this;
        }


        public SongViewHolder(View itemView) {
            super(itemView);
            lastModifiedView =  itemView.findViewById(R.id.lastModified);
            lengthView = itemView.findViewById(R.id.length);
            titleView = itemView.findViewById(R.id.title);
            subtitleView = itemView.findViewById(R.id.subtitle);
            imageView = itemView.findViewById(R.id.list_image);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Opens the player on the whole shown list, starting at this row, with isPlayList
            // false.
            Intent intent = new Intent(context, PlayAudio.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("songlist",songs);
            intent.putExtra("isPlayList",false);
            intent.putExtra("position",getAdapterPosition());
            context.startActivity(intent);
        }

        @Override
        public boolean onLongClick(View view) {
            // Toggles the row's song in or out of selectedSongs and swaps its icon at once,
            // without a rebind.
            Song song = songs.get(getAdapterPosition());
            if(!song.selected)
            {
                song.selected= true;
                selectedSongs.add(song);
                imageView.setImageResource(R.drawable.ic_baseline_check_24);
            }
            else
            {
                song.selected = false;
                selectedSongs.remove(song);
                imageView.setImageResource(R.mipmap.ic_launcher);
            }

            // The first pick starts the mode through the activity, so context must be an
            // AppCompatActivity. Later picks end the mode when nothing is left selected, or
            // otherwise refresh its subtitle.
            if(actionMode==null)
            {
                ActionCallback actionCallback = new ActionCallback();
                actionMode = ((AppCompatActivity)context).startSupportActionMode(actionCallback);
            }
            else
            {
                if(selectedSongs.size()==0)
                    actionMode.finish();
                else
                    actionMode.invalidate();
            }

            return true;
        }
    }

    public SongAdapter(Context context, ArrayList<Song> songs,FragmentManager supportFragmentManager) {
        this.context = context;
        this.songs = songs;
        allSongs = new ArrayList<Song>(songs);
        this.inflater = LayoutInflater.from(context);
        this.fragmentManager =supportFragmentManager;
        selectedSongs = new ArrayList<>();
    }


}
