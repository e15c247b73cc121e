package com.mivorio.dev713334.app773550;

/**
 * Receives the album info read from a track's file.
 */
interface AlbumInfoCallback {
    /**
     * Audio496815 calls this on the UI thread, posted through runOnUiThread.
     */
    void onAlbumInfo(AlbumInfo albumInfo);
}
