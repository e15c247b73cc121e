package com.mivorio.dev713334.app773550;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Fetches a URI into a file over HTTP, reporting progress to a {@link FetchCallback}.
 */
final class FileFetcher {
    interface FetchCallback {
        int getChunkSize();

        void setTotalBytes(long value);

        /**
         * Returns true to stop the fetch; the file is then not written.
         */
        boolean onProgress(long transferredBytes);
    }

    /**
     * Downloads uri into file. The file appears only once it is complete: the bytes go to a
     * temporary file beside it, which is renamed at the end and deleted on any failure or stop.
     */
    static void fetch(String uri, File file, String acceptHeader, Collection<String> unacceptableMimeTypes, FetchCallback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        File temp = null;
        try {
            if (acceptHeader != null) connection.setRequestProperty("Accept", acceptHeader);
            int status = connection.getResponseCode();
            // Statuses of 400 and up fail before any temporary file exists, so there is nothing to
            // delete.
            if (status >= 400) throw new IOException("HTTP error " + status + " (" + connection.getResponseMessage() + ") for " + uri);

            // getContentType may be null, and then no type is refused. For example "text/html;
            // charset=utf-8" is compared as "text/html".
            String type = connection.getContentType();
            // Parameters such as charset don't change the type.
            if (type != null && unacceptableMimeTypes != null && unacceptableMimeTypes.contains(type.split(";")[0].trim())) {
                throw new IOException("Unacceptable content type " + type + " for " + uri);
            }

            // This is -1 when the server sends no length, and the callback gets it as is.
            callback.setTotalBytes(connection.getContentLengthLong());
            int chunkSize = callback.getChunkSize();
            long transferred = 0;
            long reported = 0;
            // Made in the target's folder so the rename stays within one file system.
            // createTempFile throws if file's name is shorter than three characters.
            temp = File.createTempFile(file.getName(), ".part", file.getParentFile());
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[8192];
                for (int count; (count = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, count);
                    transferred += count;
                    // Reports come once chunkSize bytes have arrived since the last one. For
                    // example, chunkSize 65536 with full 8192-byte reads reports every 8 reads. A
                    // chunkSize of 0 or less reports after every read.
                    if (transferred - reported >= chunkSize) {
                        reported = transferred;
                        // Stopping here skips the rename. temp is still set, so finally deletes
                        // it.
                        if (callback.onProgress(transferred)) return;
                    }
                }
            }
            // A last report with the full count, even when it falls short of a chunk. Stopping now
            // still discards the file.
            if (callback.onProgress(transferred)) return;
            if (!temp.renameTo(file)) throw new IOException("Unable to write " + file);
            // Cleared so finally does not delete the file that was just renamed.
            temp = null;
        } finally {
            connection.disconnect();
            if (temp != null) temp.delete();
        }
    }
}
