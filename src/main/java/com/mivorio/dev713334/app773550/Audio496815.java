package com.mivorio.dev713334.app773550;

// SKELETON: the audio screen issue writes this.
public class Audio496815 extends MivorioActivity {
    String errorFileName;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoNotes;
    String infoDescription;
    boolean showingTrackInfo;

    static void handleTrackResult(Audio496815 audio, AudioItem item, TrackResult result) {
    }

    static void clearTrackInfo(Audio496815 audio) {
    }

    static void prepareTrackInfo(Audio496815 audio) {
    }

    static void updateTrackInfo(Audio496815 audio) {
    }

    @Override
    protected void setContentView() {
    }
}
