package com.mivorio.dev687069.app841757;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Fetches a live stream's status page, &lt;stream address&gt;/7.html, whose body holds current
 * listeners, stream status, peak listeners, maximum listeners, unique listeners, bitrate (kbit/s)
 * and song title, comma-separated. The status goes to ItemListener.onLoaded, LoadResult.empty()
 * where there is none. Before that, onError(stream address, code) tells why there is none: -1
 * the server has no page there, -3 the page is not a status page, -2 it could not be fetched.
 */
final class MetadataFetchTask extends TrackInfoTask<String, LoadResult> {
    interface ItemListener {
        void onLoaded(LoadResult result);

        void onError(String text, int code);
    }

    private static final int TIMEOUT_MILLIS = 15000;
    /** A status page is far shorter; a server may answer with its endless stream instead. */
    private static final int MAX_PAGE_BYTES = 2048;

    private final ItemListener listener;
    private String address;
    private int errorCode;

    MetadataFetchTask(ItemListener listener) {
        this.listener = listener;
    }

    @Override
    protected LoadResult doInBackground(String... addresses) {
        address = addresses[0];
        String page;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(
                    address.replaceFirst("/$", "") + "/7.html").openConnection();
            try {
                // Stream servers give the page to browsers.
                connection.setRequestProperty("User-Agent", "Mozilla/5.0");
                connection.setConnectTimeout(TIMEOUT_MILLIS);
                connection.setReadTimeout(TIMEOUT_MILLIS);
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return fail(-1);
                }
                page = read(connection.getInputStream());
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return fail(-2);
        }
        String lower = page.toLowerCase(Locale.US);
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>");
        String[] fields = start < 0 || end < start ? new String[0]
                : page.substring(start + "<body>".length(), end).split(",", 7);
        if (fields.length < 7) {
            return fail(-3);
        }
        try {
            return new LoadResult(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()),
                    fields[6].trim());
        } catch (NumberFormatException e) {
            return fail(-3);
        }
    }

    private LoadResult fail(int code) {
        errorCode = code;
        return LoadResult.empty();
    }

    private static String read(InputStream in) throws IOException {
        try {
            byte[] page = new byte[MAX_PAGE_BYTES];
            int length = 0;
            for (int n; length < page.length && (n = in.read(page, length, page.length - length)) > 0; ) {
                length += n;
            }
            return new String(page, 0, length, "UTF-8");
        } finally {
            in.close();
        }
    }

    @Override
    protected void onPostExecute(LoadResult result) {
        if (errorCode != 0) {
            listener.onError(address, errorCode);
        }
        listener.onLoaded(result);
    }
}
