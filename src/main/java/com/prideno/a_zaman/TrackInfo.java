/*
 * Holds the artist, album and year tags of one track, filled by read from a MediaMetadataRetriever
 * that the caller has already pointed at a data source.
 */
package com.prideno.a_zaman;

import android.media.MediaMetadataRetriever;

/**
 * The tags of a track file; a tag the file lacks is null.
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;

    /** Reads the tags of the retriever's data source, then releases the retriever. */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        try {
            TrackInfo info = new TrackInfo();
            info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            return info;
        } finally {
            // The retriever is released even when a tag read throws, so the caller must not use it
            // afterwards. An exception from release is swallowed, so it never replaces the
            // returned tags.
            try {
                retriever.release();
            } catch (Exception e) {
                // Nothing more to free
            }
        }
    }
}
