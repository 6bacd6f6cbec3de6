/*
 * Runs one playlist action on AsyncTask's background thread and reports back on the main thread
 * through TaskListener. doInBackground gets the DAO from PlaylistDatabaseProvider and catches any
 * exception into error. onPostExecute then calls onError, or calls onSuccess followed by onResult.
 * Only action 1 returns a value; the other actions return null, which still reaches onResult.
 */
package task;

import android.content.Context;
import android.os.AsyncTask;

import app.database.PlaylistDao;
import app.database.PlaylistDatabaseProvider;
import app.database.PlaylistEntity;
import model.Song;

import java.util.List;

/**
 * Does the saved-playlist work off the main thread. Actions: 0 deletes the entry of the given
 * song; 1 gives the saved playlist (none saved is an error); 2 replaces the playlist with the
 * given songs; 3 replaces the entry of the old song, where it is saved, with the new song's.
 */
public class SongTask extends AsyncTask<Object, Void, Object> {
    public final Context context;
    public final TaskListener listener;
    public final int action;
    public Exception error;

    public SongTask(Context context, TaskListener listener, int action) {
        this.context = context;
        this.listener = listener;
        this.action = action;
    }

    @Override
    protected void onPreExecute() {
        listener.onStart();
    }

    @Override
    protected Object doInBackground(Object... songs) {
        try {
            PlaylistDao dao = PlaylistDatabaseProvider.getInstance(context).database.playlistDao();
            // An action outside 0 to 3 matches no case and ends as a null result with no error.
            switch (action) {
                case 0:
                    dao.delete(entity((Song) songs[0]));
                    break;
                case 1:
                    List<PlaylistEntity> playlist = dao.getAll();
                    // An empty table becomes an error, so the listener's onError, not onResult,
                    // handles the case where no playlist is saved.
                    if (playlist.isEmpty())
                        throw new IllegalStateException("No playlist saved");
                    return playlist;
                case 2:
                    // Every row is removed first and the songs are then inserted one by one in
                    // argument order, so the table ends holding exactly these songs; with no
                    // songs, it ends empty.
                    dao.deleteAll();
                    for (Object song : songs)
                        dao.insert(entity((Song) song));
                    break;
                case 3:
                    Song oldSong = (Song) songs[0];
                    // Only an old song that is already saved is replaced. If the old song is not
                    // saved, the table is left as it was and the task still reports success.
                    if (dao.existsBySubTitle(oldSong.path)) {
                        dao.delete(entity(oldSong));
                        dao.insert(entity((Song) songs[1]));
                    }
                    break;
            }
        } catch (Exception e) {
            // Any exception is kept for onPostExecute instead of ending the background work,
            // including a ClassCastException from a wrong argument type or an index error from
            // missing arguments.
            error = e;
        }
        return null;
    }

    @Override
    protected void onPostExecute(Object result) {
        if (error != null) {
            listener.onError(error);
        } else {
            listener.onSuccess();
            listener.onResult(result);
        }
    }

    /**
     * Copies the fields one to one; selected is not carried over.
     */
    static PlaylistEntity entity(Song song) {
        return new PlaylistEntity(song.name, song.path, song.lastModified, song.length);
    }
}
