package com.mivorio.dev713334.app773550;

// SKELETON: the audio screen issue writes this.
interface AlbumInfoCallback {
    void onAlbumInfo(AlbumInfo albumInfo);
}
