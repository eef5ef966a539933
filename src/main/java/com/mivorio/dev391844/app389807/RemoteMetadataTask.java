/*
 * Streams a remote file into TrackInfo.read in the background and passes the tags, or null, to the
 * listener in onPostExecute. read stops after an ID3v2 tag with wanted frames, else reads to the
 * end for ID3v1.
 */
package com.mivorio.dev391844.app389807;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

// Reads the ID3 tags of a remote audio file.
public class RemoteMetadataTask extends InfoTask<String, TrackInfo> {
    private final TrackInfoListener listener;

    public RemoteMetadataTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... params) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(params[0]).openConnection();
            try {
                // 30 s to connect and 60 s between reads; a timeout is an IOException and gives a
                // null result.
                connection.setConnectTimeout(30000);
                connection.setReadTimeout(60000);
                return TrackInfo.read(new BufferedInputStream(connection.getInputStream()));
            } finally {
                // Disconnecting in finally releases the connection after success or failure.
                connection.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo result) {
        listener.onTrackInfo(result);
    }
}
