/*
 * On a playback error for a message sound, undoes the audio routing, stops and releases the
 * player, and returns false.
 */
package dralador.messages;

import android.media.MediaPlayer;

class MessageErrorListener implements MediaPlayer.OnErrorListener {
    final MessageSoundTask task;

    MessageErrorListener(MessageSoundTask task) {
        this.task = task;
    }

    public boolean onError(MediaPlayer mp, int what, int extra) {
        SoundPlayer.routeAudio(this.task.context, false);
        mp.stop();
        mp.release();
        return false;
    }
}
