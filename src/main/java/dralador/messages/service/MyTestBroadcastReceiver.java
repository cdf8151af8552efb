/*
 * Handles the play button of the drive mode notification. A broadcast must carry the "code" extra
 * that MessageReaderService sets and the action "reader.start.app". It then starts the reader
 * service if it is not running. It also reads unread messages unless a send is in progress.
 * Errors, including missing extras, are printed and ignored.
 */
package dralador.messages.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import dralador.messages.AppUtils;
import dralador.messages.MessageManager;

public class MyTestBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        try {
            Bundle extras = intent.getExtras();

            String val = extras.getString("code");
            if (!val.equals("driveIsGreat!"))
                return;

            if ("reader.start.app".equals(intent.getAction())) {
                if (!AppUtils.isServiceRunning(MessageReaderService.class, context)){
                    AppUtils appUtils = new AppUtils();
                    appUtils.startReaderService(context);
                }
                // Skips reading while MessageManager reports a send in progress.
                if (!MessageManager.sending) {
                    MessageManager messageManager = new MessageManager();
                    messageManager.readUnread(context, true, true);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
