/*
 * Receives SoundPlayer's reply for one trial message and posts it as a ReplyPoster to the main
 * looper, where the chat views are changed.
 */
package dralador.messages.activity;

import android.os.Handler;
import android.os.Looper;

import dralador.messages.SoundPlayer;

class ReplyCallback implements SoundPlayer.SoundDataCallback {
    final TrialMessageTask task;


    ReplyCallback(TrialMessageTask t){this.task=t;}

    @Override
    public void onData(String reply) {
        Handler mainLooper=new Handler(Looper.getMainLooper());
        mainLooper.post(new ReplyPoster(this, reply));
    }
}
