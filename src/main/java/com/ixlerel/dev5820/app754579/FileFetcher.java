/*
 * Downloads one HTTP resource into a file in a single blocking call. The response code and content
 * type are checked before any byte is written. The listener then learns the announced size and is
 * polled after every chunk. The file is removed unless the whole body was read and the listener
 * accepted the final count.
 */
package com.ixlerel.dev5820.app754579;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/** Streams an HTTP address to a file. */
public final class FileFetcher {

    public interface FetchListener {
        /** Bytes between two progress reports. */
        int getChunkSize();

        /** Told the bytes read so far; returns true to stop the download. */
        boolean onProgress(long bytesDownloaded);

        /** Told the size the server announced (Content-Length), or 0 when it announced none. */
        void setTotalBytes(long totalBytes);
    }

    private FileFetcher() {
    }

    /**
     * Downloads fromUri into the file, sending acceptHeader as the Accept header. A response other
     * than 200, or one whose MIME type is among unacceptableMimeTypes, throws an IOException. A
     * download that fails or that the listener stops leaves no file behind.
     */
    public static void download(String fromUri, File to, String acceptHeader,
                                Collection<String> unacceptableMimeTypes, FetchListener listener)
            throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        // Set only at the very end: any exception, an early return or a refusal of the final count
        // leaves it false, so the outer finally deletes the partial file.
        boolean complete = false;
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
            }
            String type = connection.getContentType();
            if (type != null && unacceptableMimeTypes != null) {
                // A header such as "audio/mpeg; charset=UTF-8" is cut to "audio/mpeg" and
                // lowercased with a fixed locale, so the set must hold lowercase types without
                // parameters.
                String mimeType = type.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
                }
            }
            // getContentLength gives -1 when the length is unknown; max turns that into the 0 the
            // listener expects.
            listener.setTotalBytes(Math.max(connection.getContentLength(), 0));

            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(to);
            try {
                byte[] buffer = new byte[8192];
                long done = 0;
                // With a chunk size of 65536 and full 8192-byte reads, the first report comes
                // after eight reads at 65536 bytes and the next one a further 65536 bytes past the
                // reported count.
                long nextReport = listener.getChunkSize();
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    done += count;
                    if (done >= nextReport) {
                        if (listener.onProgress(done)) {
                            return;
                        }
                        nextReport = done + listener.getChunkSize();
                    }
                }
                // Called once more after the last byte, even right after a report, so the listener
                // always sees the final total and can still refuse the file.
                complete = !listener.onProgress(done);
            } finally {
                out.close();
                in.close();
            }
        } finally {
            connection.disconnect();
            if (!complete) {
                to.delete();
            }
        }
    }
}
