package com.nortavel.songs.bryou;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the status page of the SHOUTcast server of a live stream, given by the stream's URL. The
 * page ("7.html" at the root of the stream's host and port) holds, inside HTML tags, one line
 * "currentListeners,status,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle"; the
 * song title may itself contain commas. Any failure gives {@link ShoutcastInfo#empty()}.
 */
final class ShoutcastInfoTask extends MetadataTask<String> {

    private static final int TIMEOUT_MILLIS = 15000;

    ShoutcastInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    protected ShoutcastInfo doInBackground(String... params) {
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(params[0]);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // A SHOUTcast v1 server answers clients that are not browsers with the stream itself.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return ShoutcastInfo.empty();
            }
            return parse(read(connection.getInputStream()));
        } catch (IOException | RuntimeException e) {
            // Unreachable, not a SHOUTcast server, or a page in another format.
            return ShoutcastInfo.empty();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Parses the status page's text; a NumberFormatException or a line of fewer than seven values
     * gives empty().
     */
    static ShoutcastInfo parse(String page) {
        String[] values = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (values.length < 7) {
            return ShoutcastInfo.empty();
        }
        return new ShoutcastInfo(number(values[1]), number(values[0]), number(values[4]),
                number(values[2]), number(values[3]), number(values[5]), values[6].trim());
    }

    private static int number(String value) {
        return Integer.parseInt(value.trim());
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
