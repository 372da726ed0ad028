/*
 * Fetches the status page at /7.html on the stream's host and turns its comma-separated figures
 * into a TrackInfo with listener counts, stream status, bitrate and title. doInBackground does the
 * HTTP work with ten-second connect and read timeouts and passes the page text to parse. Any
 * exception, a non-200 answer or a page that doesn't parse gives null.
 */
package com.melrolio.BillyGrahamFreeApp;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's figures from its server's status page, /7.html beside the stream:
 * "current listeners,status,peak,max,unique listeners,bitrate,title" inside the page's body.
 */
public class StreamMetadataTask extends TrackInfoTask<String> {

    public StreamMetadataTask(Callback callback) {
        super(callback);
    }

    @Override
    protected TrackInfo doInBackground(String... streamUrls) {
        try {
            URL stream = new URL(streamUrls[0]);
            HttpURLConnection connection = (HttpURLConnection) new URL(stream, "/7.html").openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return null;
                }
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream page = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    page.write(buffer, 0, n);
                }
                in.close();
                return parse(page.toString("UTF-8"));
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Null when the page doesn't hold the seven figures.
     */
    static TrackInfo parse(String page) {
        // Tags are stripped and the split stops at seven parts so that commas stay in the title.
        // For example, "<body>3,1,10,100,5,128,Song, Part 2</body>" gives three current listeners
        // and the title "Song, Part 2".
        String[] fields = page.replaceAll("(?s)<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            TrackInfo info = new TrackInfo(fields[6].trim());
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.streamStatus = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
            return info;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
