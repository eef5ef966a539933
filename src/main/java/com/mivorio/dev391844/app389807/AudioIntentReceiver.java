/*
 * Pauses playback when audio is about to become noisy, for example when headphones are unplugged,
 * by starting AudioService with its pause action.
 */
package com.mivorio.dev391844.app389807;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

public class AudioIntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction()))
            context.startService(new Intent(AudioService.ACTION_PAUSE, null, context, AudioService.class));
    }
}
