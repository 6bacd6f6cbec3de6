/*
 * Carries one song between screens and tasks. SongTask copies its four final fields into a
 * PlaylistEntity, and path becomes the table key.
 */
package model;

import java.io.Serializable;

/**
 * One audio file: its name, absolute path, last-modified time and size in bytes. Lists of songs
 * travel in Intent extras, so it is Serializable.
 */
public class Song implements Serializable {
    public final String name;
    public final String path;
    public final long lastModified;
    public final long length;
    /**
     * The only mutable field; the four-argument constructor starts it as false, and it is never
     * copied into the saved playlist.
     */
    public boolean selected;

    public Song(String name, String path, long lastModified, long length) {
        this(name, path, lastModified, length, false);
    }

    public Song(String name, String path, long lastModified, long length, boolean selected) {
        this.name = name;
        this.path = path;
        this.lastModified = lastModified;
        this.length = length;
        this.selected = selected;
    }
}
