/*
 * Reads a track's tags from an asset in the background and hands the result, or null, to the
 * listener in onPostExecute.
 */
package com.mivorio.dev391844.app389807;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;
import java.io.InputStream;

// Reads the ID3 tags of an asset track.
public class AssetFetchTask extends InfoTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoListener listener;

    public AssetFetchTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... params) {
        try {
            // Only the first descriptor is read, and the stream is closed in finally even when
            // parsing throws.
            InputStream in = params[0].createInputStream();
            try {
                return TrackInfo.read(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            // Read failures are logged and become a null result, which the listener still
            // receives.
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo result) {
        listener.onTrackInfo(result);
    }
}
