/*
 * Parses the comma-separated statistics line into public counters plus a song title. parse returns
 * a new object or null, while empty returns one shared instance whose counters are all 0 and whose
 * title is empty.
 */
package com.prideno.a_zaman;

/**
 * Statistics of a live stream, read from its server's "7.html" page, whose body is one line:
 * current listeners, status (1 online, 0 offline), peak listeners, max listeners, unique
 * listeners, bitrate, song title.
 */
public class TrackMetadata {
    private static final TrackMetadata EMPTY = new TrackMetadata();

    public int currentListeners;
    public int status;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    private String songTitle = "";

    /** The one instance meaning "no statistics"; callers compare against it by reference. */
    public static TrackMetadata empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }

    /** Null unless the line has the seven fields, the first six numbers. */
    static TrackMetadata parse(String line) {
        // The limit of 7 keeps commas inside the title: "5,1,9,100,4,128,Song A, B" gives the
        // title "Song A, B". A line with six or fewer fields is rejected below.
        String[] fields = line.split(",", 7);

        if (fields.length < 7)
            return null;

        try {
            TrackMetadata metadata = new TrackMetadata();
            // Each number is trimmed first, so " 5" parses. Any field that is not an integer makes
            // the whole result null.
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.status = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
            metadata.songTitle = fields[6].trim();
            return metadata;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
