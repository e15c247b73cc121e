package com.mivorio.dev713334.app773550;

import java.io.File;

/**
 * What TrackLoader ends with: the track's local file, and whether it is there to be played.
 */
class TrackResult {
    /**
     * Set even when ready is false, naming where the file was expected.
     */
    final File file;
    final boolean ready;

    TrackResult(File file, boolean ready) {
        this.file = file;
        this.ready = ready;
    }
}
