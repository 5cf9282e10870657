/*
 * Fetches a stream server's status page in the background and turns its comma-separated body into
 * a TrackInfo, which TrackInfoTask hands to the listener. A non-200 reply, fewer than seven
 * fields, a non-numeric field or an I/O error all yield TrackInfo.empty() instead of an exception.
 */
package com.almerel.menyentuhqolbi;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

// Reads a live stream's SHOUTcast status page, 7.html at the stream's host and port:
// currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle
public class HtmlFetchTask extends TrackInfoTask<String> {

    public HtmlFetchTask(Listener listener) {
        super(listener);
    }

    @Override
    protected TrackInfo doInBackground(String... params) {
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(params[0]);
            // Keeps the stream URL's protocol, host and port but replaces its path with /7.html;
            // getPort() is -1 when the URL names no port, and this constructor then uses the
            // protocol's default port.
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            // SHOUTcast serves the page, not the stream, only to a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                return TrackInfo.empty();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream in = connection.getInputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0)
                body.write(buffer, 0, n);
            in.close();
            // Strips every tag, so <html><body>3,1,5,100,4,128,Artist - Song</body></html> becomes
            // 3,1,5,100,4,128,Artist - Song.
            String text = body.toString("UTF-8").replaceAll("<[^>]*>", "").trim();
            // The limit of 7 keeps commas in the title: the example above gives six numbers plus
            // "Artist - Song", and a title "A, B" stays whole in fields[6].
            String[] fields = text.split(",", 7);
            if (fields.length < 7)
                return TrackInfo.empty();
            // The six numbers go to the constructor in the page's order; only the numbers are
            // trimmed, so fields[6] keeps its spacing.
            return new TrackInfo(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6]);
        } catch (IOException | NumberFormatException e) {
            return TrackInfo.empty();
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }
}
