/*
 * Fetches a spoken rendition of a message from the server on a background thread and plays it
 * through the shared SoundPlayer state. run posts the type, the parameters and the imei and
 * language values from AppUtils to "GetSoundForMessages". It hands the resulting data URI to the
 * callback, then starts a MediaPlayer whose completion and error listeners read this task's
 * context to undo the audio routing. On an exception the player is released and a non-null
 * callback also gets an empty string.
 */
package dralador.messages;

import android.content.Context;
import android.media.MediaPlayer;
import android.text.TextUtils;

import java.util.ArrayList;

class MessageSoundTask implements Runnable {
    final String type;
    final ArrayList parameters;
    final Context context;
    final SoundPlayer.SoundDataCallback callback;

    MessageSoundTask(SoundPlayer owner, String type, ArrayList parameters, Context context, SoundPlayer.SoundDataCallback callback) {
        this.type = type;
        this.parameters = parameters;
        this.context = context;
        this.callback = callback;
    }

    public void run() {
        // Kept local so the catch block can release a player created before the failure.
        MediaPlayer created = null;
        try {
            Entities.Prompts data = new Entities.Prompts();
            if (this.type != null) {
                data.type = this.type;
            }

            if (this.parameters != null) {
                data.parameters = this.parameters;
            }

            data.imei = AppUtils.getImei(this.context);
            data.language = AppUtils.getLanguage(this.context);
            data.languageCode = AppUtils.getLanguage(this.context);
            String stringResponse = SoundPlayer.postRequest("GetSoundForMessages", data, this.context);
            // postRequest yields an empty string or null when the request fails; with a callback
            // present, that callback gets "" and nothing plays.
            if (TextUtils.isEmpty(stringResponse) && this.callback != null) {
                this.callback.onData("");
                return;
            }

            // Strip the surrounding quotes of the JSON string
            String dataB64 = "data:audio/mp3;base64," + stringResponse.substring(1, stringResponse.length() - 1);

            this.callback.onData(dataB64);
            SoundPlayer.player = created = new MediaPlayer();
            SoundPlayer.isPlaying = true;
            // Routing happens before setDataSource and prepare, so the speaker or audio focus is
            // in place when start is called.
            SoundPlayer.routeAudio(this.context, true);
            SoundPlayer.player.setDataSource(dataB64);
            SoundPlayer.player.prepare();
            SoundPlayer.player.start();
            SoundPlayer.player.setOnCompletionListener(new MessageCompletionListener(this));
            SoundPlayer.player.setOnErrorListener(new MessageErrorListener(this));
        } catch (Exception ex) {
            new ApiClient().logException(ex, "", this.context);
            SoundPlayer.routeAudio(this.context, false);
            SoundPlayer.isPlaying = false;
            if (created != null) {
                created.release();
            }
            if (this.callback != null) {
                this.callback.onData("");
            }
        }

    }
}
