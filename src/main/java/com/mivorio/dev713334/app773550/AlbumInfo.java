package com.mivorio.dev713334.app773550;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * The album tags of a track's file; a tag the file lacks is null.
 */
class AlbumInfo {
    String artist;
    String album;
    String year;

    /**
     * Reads the tags of the file at path. It may take a while, so callers run it off the UI
     * thread; a file that can't be read throws (an IllegalArgumentException from the retriever).
     */
    static AlbumInfo read(String path) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            // Every tag is read while the retriever is open; nothing is read from it after
            // release.
            AlbumInfo info = new AlbumInfo();
            info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            return info;
        } finally {
            // Released in finally, so the retriever is freed even when setDataSource or a read
            // throws.
            retriever.release();
        }
    }
}
