/*
 * Holds one saved-playlist row as SongTask copies it from a Song; its four final fields match the
 * PlaylistEntity table's main_title, sub_title, lastModified and length columns.
 */
package app.database;

/**
 * One saved-playlist row: mainTitle is the song's name, subTitle its path (the key).
 */
public class PlaylistEntity {
    public final String mainTitle;
    public final String subTitle;
    public final long lastModified;
    public final long length;

    public PlaylistEntity(String mainTitle, String subTitle, long lastModified, long length) {
        this.mainTitle = mainTitle;
        this.subTitle = subTitle;
        this.lastModified = lastModified;
        this.length = length;
    }
}
