/*
 * When a message sound finishes, undoes the audio routing, stops and releases the player, and
 * clears the shared playing flag.
 */
package dralador.messages;

import android.media.MediaPlayer;

class MessageCompletionListener implements MediaPlayer.OnCompletionListener {
    final MessageSoundTask task;

    MessageCompletionListener(MessageSoundTask task) {
        this.task = task;
    }

    public void onCompletion(MediaPlayer mp) {
        SoundPlayer.routeAudio(this.task.context, false);
        mp.stop();
        mp.release();
        SoundPlayer.isPlaying = false;
    }
}
