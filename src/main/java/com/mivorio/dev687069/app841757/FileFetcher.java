package com.mivorio.dev687069.app841757;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Fetches a URI over HTTP into a file. The body goes to a ".part" file beside the target and takes
 * the target's name only once it is complete, so a failed or cancelled fetch leaves no file there.
 */
public final class FileFetcher {
    public interface ProgressCallback {
        int getChunkSize();

        /** Called after each chunk and at the end; returns true to cancel the fetch. */
        boolean onProgress(long downloadedBytes);

        void setTotalBytes(long totalBytes);
    }

    private FileFetcher() {
    }

    /**
     * Returns normally when the file is in place or the callback cancelled the fetch; throws when
     * the server answers other than 200 OK or with a type in unacceptableMimeTypes.
     */
    public static void download(String uri, File dest, String acceptHeader,
                                Collection<String> unacceptableMimeTypes,
                                ProgressCallback callback) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            final int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException(uri + ": HTTP " + code + " " + connection.getResponseMessage());
            }
            final String type = connection.getContentType();
            final String mimeType = type == null ? "" : type.split(";")[0].trim().toLowerCase(Locale.US);
            if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {
                throw new IOException(uri + ": unacceptable type " + mimeType);
            }
            callback.setTotalBytes(connection.getContentLength());
            final long chunkSize = callback.getChunkSize();
            final File part = new File(dest.getPath() + ".part");
            final InputStream in = connection.getInputStream();
            final OutputStream out = new FileOutputStream(part);
            boolean complete = false;
            try {
                final byte[] buffer = new byte[8192];
                long done = 0;
                long nextReport = chunkSize;
                boolean cancelled = false;
                int n;
                while (!cancelled && (n = in.read(buffer)) >= 0) {
                    out.write(buffer, 0, n);
                    done += n;
                    if (done >= nextReport) {
                        nextReport += chunkSize;
                        cancelled = callback.onProgress(done);
                    }
                }
                complete = !cancelled && !callback.onProgress(done);
            } finally {
                in.close();
                out.close();
                if (!complete) {
                    part.delete();
                }
            }
            if (complete) {
                dest.delete();
                if (!part.renameTo(dest)) {
                    part.delete();
                    throw new IOException(dest + ": unable to write");
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
