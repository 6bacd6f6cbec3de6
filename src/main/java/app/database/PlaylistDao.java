/*
 * Declares storing, deleting, listing and clearing playlist entries, and checking whether an entry
 * with a given sub title exists.
 */
package app.database;

import java.util.List;

public interface PlaylistDao {
    void insert(PlaylistEntity playlistEntity);

    void delete(PlaylistEntity playlistEntity);

    List<PlaylistEntity> getAll();

    public Boolean existsBySubTitle(String sub_title);

    public void deleteAll();

}
