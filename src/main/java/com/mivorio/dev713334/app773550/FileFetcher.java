package com.mivorio.dev713334.app773550;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

// SKELETON: the downloads issue writes this.
final class FileFetcher {
    interface FetchCallback {
        int getChunkSize();

        void setTotalBytes(long value);

        boolean onProgress(long transferredBytes);
    }

    static void fetch(String uri, File file, String acceptHeader, Collection<String> unacceptableMimeTypes, FetchCallback callback) throws IOException {
    }
}
