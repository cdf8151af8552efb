/*
 * Handles one trial chat message: once the limit is reached it posts the trials-over notice,
 * otherwise it counts the trial, stores the count and passes the text to SoundPlayer, whose reply
 * returns through ReplyCallback.
 */
package dralador.messages.activity;

import dralador.messages.AppUtils;
import dralador.messages.ChatMessage;
import dralador.messages.R;
import dralador.messages.SoundPlayer;
import dralador.messages.display.UiUtils;

import java.util.ArrayList;

class TrialMessageTask implements Runnable {
    final IntroActivity activity;
    final String message;
    TrialMessageTask(IntroActivity a, String message){this.activity=a;this.message=message;}
    @Override
    public void run() {

        // At exactly five trials no sound plays and the count stays 5, so every later send gets
        // the same notice.
        if ( this.activity.trialCount == 5) {
            String botReply=activity.getResources().getString(R.string.chat_trials_over);
            ChatMessage botMessage = new ChatMessage(activity.chatAdapter.getItemCount(), botReply, true, activity.chatAdapter.getItemCount() % 5 == 0, UiUtils.formatTime(System.currentTimeMillis()));
            activity.chatAdapter.addMessage(botMessage);
            activity.chatList.scrollToPosition(activity.chatAdapter.getItemCount() - 1);
            return;
        }

         activity.trialCount++;
        // Saved before playing, so the count persists even if no reply arrives.
        AppUtils.putInt(activity.activity, "totalChatTrials",  activity.trialCount);
        ArrayList<String> m = new ArrayList<>();
        m.add(message);
        new SoundPlayer().playMessageSound(null, m, activity.activity, new ReplyCallback(this));
    }
}
