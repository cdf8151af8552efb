/*
 * Appends one bot message pairing the user's trial text with SoundPlayer's reply, then scrolls the
 * chat list to it.
 */
package dralador.messages.activity;

import dralador.messages.ChatMessage;
import dralador.messages.display.UiUtils;

class ReplyPoster implements Runnable {
    final ReplyCallback owner;
    final String message;
    ReplyPoster(ReplyCallback o,String m){this.owner=o;message=m;}

    @Override
    public void run(){
        // The id is the current item count, and the flag is true at every fifth position.
        ChatMessage botMessage = new ChatMessage(this.owner.task.activity.chatAdapter.getItemCount(), owner.task.message, true, this.owner.task.activity.chatAdapter.getItemCount() % 5 == 0, UiUtils.formatTime(System.currentTimeMillis()), message);
        this.owner.task.activity.chatAdapter.addMessage(botMessage);
        this.owner.task.activity.chatList.scrollToPosition(this.owner.task.activity.chatAdapter.getItemCount() - 1);
    }
}
