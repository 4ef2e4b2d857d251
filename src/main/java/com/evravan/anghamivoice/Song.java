/*
 * One song as the search worker, the user's library and the taste ranking hand it around. plays is
 * the server's play count; count and lastUsed are this phone's own use, set by Library and by
 * Taste.best. Title and artist are never null, so callers can test their length directly.
 */
package com.evravan.anghamivoice;

/** A song by id, with its title and artist. */
public class Song {
    public final String id;
    public final String title;
    public final String artist;
    public final long plays;
    public int count = 0;
    public long lastUsed = 0;

    public Song(String id, String title, String artist, long plays) {
        this.id = id;
        this.title = title == null ? "" : title;
        this.artist = artist == null ? "" : artist;
        this.plays = plays;
    }
}
