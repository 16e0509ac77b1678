/*
 * Streams an HTTP response into a file. Before writing anything, it rejects non-2xx statuses and
 * any listed MIME types. The callback first gets the total length, then an onProgress call each
 * time at least the threshold of new bytes has arrived since the last report. A true return ends
 * the loop, and the partial file is deleted after the streams close. The connection is
 * disconnected on every path, including thrown errors.
 */
package com.galtenia.songs.fatnahits;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads a URL into a file over HTTP.
 */
public final class Downloader {
    public interface DownloadCallback {
        /** @return the number of bytes between two progress reports */
        int getUpdateThreshold();

        void setTotalBytes(long totalBytes);

        /** @return true to stop the download */
        boolean onProgress(long progressBytes);
    }

    private Downloader() {
    }

    /**
     * Downloads uri into file. An HTTP error or a content type in unacceptableMimeTypes throws
     * IOException; a download that the callback stops is removed and returns normally.
     */
    public static void download(String uri, File file, String accept, Collection<String> unacceptableMimeTypes,
                                DownloadCallback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try {
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + uri);
            }
            String type = connection.getContentType();
            // Parameters after the first semicolon are dropped, so "audio/mpeg; charset=x" is
            // matched as "audio/mpeg"; a missing header becomes the empty string.
            String mimeType = type != null ? type.split(";")[0].trim() : "";
            if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {
                throw new IOException("Unacceptable content type " + mimeType + ": " + uri);
            }
            // getContentLengthLong gives -1 when the length is unknown, and that value is passed
            // on unchanged.
            callback.setTotalBytes(connection.getContentLengthLong());
            boolean stopped = false;
            try (InputStream input = new BufferedInputStream(connection.getInputStream());
                 OutputStream output = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                long total = 0, reported = 0;
                // stopped is tested before read, so once the callback asks to stop no further
                // bytes are read.
                for (int read; !stopped && (read = input.read(buffer)) != -1; ) {
                    output.write(buffer, 0, read);
                    total += read;
                    // With a threshold of 8192 and full 8192-byte reads, every read triggers one
                    // report; smaller reads accumulate until the gap reaches the threshold, and
                    // trailing bytes under it get no report.
                    if (total - reported >= callback.getUpdateThreshold()) {
                        reported = total;
                        stopped = callback.onProgress(total);
                    }
                }
            }
            // This runs after try-with-resources has closed the output, so the file is closed
            // before it is deleted.
            if (stopped) {
                file.delete();
            }
        } finally {
            connection.disconnect();
        }
    }
}
