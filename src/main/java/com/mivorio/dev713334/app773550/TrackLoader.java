package com.mivorio.dev713334.app773550;

// SKELETON: the audio screen issue writes this.
class TrackLoader {
    interface TrackCallback {
        void onTrackReady(TrackResult trackResult);

        void onFileStatus(String fileName, int status);
    }
}
