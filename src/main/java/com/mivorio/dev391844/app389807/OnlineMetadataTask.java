package com.mivorio.dev391844.app389807;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

// Fetches the Shoutcast statistics of a live stream's server.
public class OnlineMetadataTask extends InfoTask<String, StreamStatistics> {
    public interface StatisticsListener {
        // StreamStatistics.empty() if there are none.
        void onTrackInfoLoaded(StreamStatistics statistics);

        // Called on the task's thread with the stream's URL: -1 the page is not the statistics line,
        // -2 it could not be fetched, -3 the server answered with an HTTP error.
        void onError(String url, int code);
    }

    private final StatisticsListener listener;

    public OnlineMetadataTask(StatisticsListener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamStatistics doInBackground(String... params) {
        int code;
        try {
            URL stream = new URL(params[0]);
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
            try {
                // Shoutcast sends the stream instead of the page to clients that are not browsers.
                connection.setRequestProperty("User-Agent", "Mozilla/5.0");
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    StreamStatistics info = parse(readPage(connection.getInputStream()));
                    if (info != null)
                        return info;
                    code = -1;
                } else
                    code = -3;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            code = -2;
        }
        // Reached only on failure. The listener hears the code before onPostExecute delivers the
        // empty statistics.
        listener.onError(params[0], code);
        return StreamStatistics.empty();
    }

    @Override
    protected void onPostExecute(StreamStatistics result) {
        listener.onTrackInfoLoaded(result);
    }

    // At most 4 KB: the page is one short line.
    private static String readPage(InputStream in) throws IOException {
        byte[] page = new byte[4096];
        int total = 0;
        int count;
        // Stops at end of stream or once 4096 bytes are filled. Anything longer is cut off,
        // possibly in the middle of a UTF-8 character.
        while (total < page.length && (count = in.read(page, total, page.length - total)) > 0)
            total += count;
        return new String(page, 0, total, "UTF-8");
    }

    // <html><body>current,status,peak,max,unique,bitrate,song title</body></html>
    private static StreamStatistics parse(String page) {
        // Tags are found in the lowercased copy, but fields are cut from the original so the title
        // keeps its case.
        String lower = page.toLowerCase();
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>");
        if (start < 0 || end < start)
            return null;
        // The limit of 7 keeps commas inside the song title. For example, "1,1,5,100,3,128,A, B"
        // gives the title "A, B".
        String[] fields = page.substring(start + 6, end).split(",", 7);
        if (fields.length < 7)
            return null;
        try {
            return new StreamStatistics(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()), Integer.parseInt(fields[2].trim()),
                    Integer.parseInt(fields[3].trim()), Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
