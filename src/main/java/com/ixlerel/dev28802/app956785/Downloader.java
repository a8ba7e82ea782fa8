/*
 * Streams an HTTP response into a file while reporting progress. download() rejects non-2xx codes
 * and listed MIME types before any file exists, then copies in 8 KB reads, reporting to the
 * callback after each chunk and once more at the end. If the callback answers true, the copy stops
 * and the partial file is deleted, as it also is after a read or write error.
 */
package com.ixlerel.dev28802.app956785;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Fetches a URL into a file.
 */
public final class Downloader {

    /**
     * Told the total size, then the bytes so far after each chunk and at the end; answering true
     * cancels the download.
     */
    public interface ProgressCallback {
        int getChunkSize();

        boolean reportProgress(long progressBytes);

        void setTotalBytes(long totalBytes);
    }

    private Downloader() {
    }

    /**
     * Downloads fromUri into toFile. A response of one of the unacceptable MIME types, or an HTTP
     * error, throws IOException; a cancelled download leaves no file.
     */
    public static void download(String fromUri, File toFile, String acceptHeader,
            Collection<String> unacceptableMimeTypes, ProgressCallback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            // Integer division keeps only the class digit: 204 gives 2 and passes, while 301 or
            // 404 fail here before the target file is touched.
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " for " + fromUri);
            }
            String type = connection.getContentType();
            if (type != null && unacceptableMimeTypes != null) {
                // Parameters after ';' are dropped, so "audio/mpeg; charset=x" is compared as
                // "audio/mpeg", with case ignored.
                String mimeType = type.split(";")[0].trim();
                for (String unacceptable : unacceptableMimeTypes) {
                    if (unacceptable.equalsIgnoreCase(mimeType)) {
                        throw new IOException("Unacceptable content type " + mimeType + " for " + fromUri);
                    }
                }
            }
            // An unknown length comes back as -1 and is passed on as 0.
            callback.setTotalBytes(Math.max(connection.getContentLengthLong(), 0));
            File parent = toFile.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            boolean cancelled = false;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(toFile)) {
                byte[] buffer = new byte[8192];
                long total = 0;
                long reported = 0;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    total += count;
                    // A report is sent once at least getChunkSize() bytes have arrived since the
                    // last one. With a chunk size of 65536 and full 8192-byte reads, every eighth
                    // read reports; a size of 0 or less reports after every read.
                    if (total - reported >= callback.getChunkSize()) {
                        reported = total;
                        if (callback.reportProgress(total)) {
                            cancelled = true;
                            break;
                        }
                    }
                }
                // A final report gives the exact total when the last bytes fell short of a chunk;
                // an empty body (total 0) gets no report at all.
                if (!cancelled && reported != total) {
                    cancelled = callback.reportProgress(total);
                }
            } catch (IOException e) {
                toFile.delete();
                throw e;
            }
            // Deletion waits until the try-with-resources block has closed both streams.
            if (cancelled) {
                toFile.delete();
            }
        } finally {
            connection.disconnect();
        }
    }
}
