/*
 * Plays short audio clips and routes their output. playPrompt resolves a clip through a
 * SharedPreferences cache (fetchRecord, cacheRecord) or a server request, playMessageSound
 * delegates to MessageSoundTask, and playUrl streams a URL; each runs on a new thread and plays
 * through the single static player. postRequest is the blocking JSON POST behind all server calls.
 * routeAudio is called with true before playback and with false from completion and failure paths;
 * it switches to the speakerphone when the "localSound" preference is set and uses audio focus
 * otherwise.
 */
package dralador.messages;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.util.Log;

import com.bluetooth.BluetoothInputDeviceReceiver;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class SoundPlayer {
    /**
     * Shared by every playback path and the message listeners; each new playback overwrites it, so
     * only the latest player is reachable here.
     */
    public static MediaPlayer player;
    /**
     * Set true just before a source is loaded and set false from the completion handlers and the
     * catch blocks.
     */
    public static boolean isPlaying;
    /**
     * Fetched lazily from the first context that needs it, then reused by routeAudio and
     * resetSpeaker.
     */
    public static AudioManager audioManager;

    /**
     * One hour in milliseconds (60 × 60 × 1000 = 3,600,000), the window within which a repeated
     * "welcome" prompt counts as an interaction in fetchRecord.
     */
    static int interactionWindowMs = 60 * 60 * 1000;

    // Playback + completion callback
    public interface PlaybackDoneCallback {
        /**
         * Every path in this class reports status 0.
         */
        void onDone(int status);
    }

    /**
     * Plays a prompt on a new background thread, using the cached record first and
     * "GetSoundWithText" otherwise. The callback gets onDone(0) on completion, or when the lookup
     * or request throws. A failure in setDataSource, prepare or start is logged, releases the
     * player and calls it too.
     */
    public static void playPrompt(final String type, final ArrayList<String> parameters, final Context context, final PlaybackDoneCallback callback) {
        final Runnable playRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    // Routing runs first on this worker thread; with "localSound" set, it sleeps
                    // for a second before the lookup starts.
                    routeAudio(context, true);

                    // Determine text used for matching / cache key
                    String text = null;
                    // The first parameter is the text used as the cache key; an empty list throws
                    // here, and the outer catch reports onDone(0).
                    if (parameters != null) {
                        text = parameters.get(0);
                    }

                    // Look up the cached record
                    Entities.RecordResult rs = fetchRecord(type, text, context);

                    // Fallback to remote request
                    if (rs.recordData == null || rs.recordData.length() < 50) {
                        Entities.Prompts data = new Entities.Prompts();

                        if (type != null) {
                            data.type = type;
                        }

                        if (parameters != null) {
                            data.parameters = parameters;
                        }

                        data.imei = AppUtils.getImei(context);
                        data.language = AppUtils.getLanguage(context);
                        data.languageCode = AppUtils.getLanguage(context);

                        String stringResponse = postRequest("GetSoundWithText", data, context);
                        // postRequest blocks this worker until the reply arrives. An empty or
                        // unparseable reply makes parsing return null or throw, and the outer
                        // catch then ends the prompt with onDone(0).
                        rs = new Gson().fromJson(stringResponse, Entities.RecordResult.class);

                        // The server sends bare base64. This prefix turns it into a data URI, and
                        // that prefixed form is what gets cached and played. A reply without
                        // record data stays null.
                        String dataB64 = rs.recordData == null ? null : "data:audio/mp3;base64," + rs.recordData;
                        rs.recordData = dataB64;

                        if (dataB64 != null) {
                            // The cache key is the text the server returned, or type when that
                            // text is null, so later prompts with that text find the clip.
                            cacheRecord(type, rs.text, dataB64, context);
                        }
                    }

                    // Both listeners are attached before the source is loaded and before playback
                    // starts.
                    player = new MediaPlayer();
                    player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            routeAudio(context, false);
                            mp.stop();
                            mp.release();
                            isPlaying = false;
                            if (callback != null) {
                                callback.onDone(0);
                            }
                        }
                    });

                    player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                        @Override
                        public boolean onError(MediaPlayer mp, int what, int extra) {
                            routeAudio(context, false);
                            mp.stop();
                            mp.release();
                            isPlaying = false;
                            return false;
                        }
                    });

                    try {
                        isPlaying = true;
                        player.setDataSource(rs.recordData);
                        player.prepare();
                        player.start();
                    } catch (Exception e) {
                        new ApiClient().logException(e, "", context);
                        routeAudio(context, false);
                        e.printStackTrace();
                        isPlaying = false;
                        player.release();
                        if (callback != null) {
                            callback.onDone(0);
                        }
                    }
                } catch (Exception e) {
                    routeAudio(context, false);
                    if (callback != null) {
                        callback.onDone(0);
                    }
                }
            }
        };

        Thread t = new Thread(playRunnable);
        t.start();
    }

    public interface SoundDataCallback {
        void onData(String base64Data);
    }

    /**
     * Runs a MessageSoundTask on a new thread; the clip's data URI, or "" on failure, reaches the
     * callback from that thread.
     */
    public void playMessageSound(String type, ArrayList<String> parameters, Context context, SoundDataCallback callback) {
        Runnable playRunnable = new MessageSoundTask(this, type, parameters, context, callback);
        Thread t = new Thread(playRunnable);
        t.start();
    }

    /**
     * Streams a URL. Routing runs once on the caller's thread and again on the worker. Playback
     * starts in onPrepared, because preparation is asynchronous. onDone(0) is reported on
     * completion, or when the source fails to load (the player is then released).
     */
    public static void playUrl(final Context context, final String url, final PlaybackDoneCallback callback) {
        routeAudio(context, true);

        final Runnable playRunnable = new Runnable() {
            @Override
            public void run() {
                player = new MediaPlayer();

                try {
                    isPlaying = true;
                    routeAudio(context, true);
                    player.setDataSource(url);
                    player.prepareAsync();

                    player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        public void onPrepared(MediaPlayer mp) {
                            mp.start();
                        }
                    });
                } catch (Exception e) {
                    routeAudio(context, false);
                    e.printStackTrace();
                    isPlaying = false;
                    new ApiClient().logException(e, "", context);
                    player.release();
                    if (callback != null) {
                        callback.onDone(0);
                    }
                }

                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        routeAudio(context, false);
                        mp.stop();
                        mp.release();
                        isPlaying = false;
                        if (callback != null) {
                            callback.onDone(0);
                        }
                    }
                });
            }
        };

        Thread t = new Thread(playRunnable);
        t.start();
    }

    /**
     * Sends obj as JSON by POST to the configured server address plus actionName, and returns the
     * body with its lines joined without separators. The request runs on a helper thread that the
     * caller joins, so the call blocks while the network I/O stays off the calling thread, as
     * Android requires on the main thread. A failed request returns what was read before the
     * failure, "" if nothing; an interrupted wait returns null.
     */
    static String postRequest(String actionName, Object obj, final Context context) {
        // Filled by the helper thread and read only after join, which orders those writes before
        // the read.
        final StringBuilder sb = new StringBuilder();

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection client = null;
                try {
                    String jsonString = new Gson().toJson(obj);
                    // The server address is the "server_url" setting, by default the production one.
                    URL url = new URL(AppUtils.getString(context, "server_url", "https://prod.example/api/app/") + actionName);

                    client = (HttpURLConnection) url.openConnection();
                    // setDoOutput enables the request body; the JSON is written after connect and
                    // before the response is read.
                    client.setDoOutput(true);
                    client.setRequestProperty("Content-Type", "application/json");
                    client.setRequestProperty("Accept", "application/json");
                    client.setRequestMethod("POST");
                    client.connect();

                    // set the message
                    OutputStream outputStream = client.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));

                    writer.write(jsonString);

                    writer.close();
                    outputStream.close();

                    // getInputStream throws for error status codes, so a server error is logged
                    // and yields an empty result.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(client.getInputStream(), "UTF-8"));
                    String line = null;

                    // Read the response - Collect all the response strings
                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                    }

                    // Close the reader
                    reader.close();
                } catch (Exception e) {
                    new ApiClient().logException(e, "", context);
                } finally {
                    // Also closes the streams that an error left open.
                    if (client != null) {
                        client.disconnect();
                    }
                }
            }
        });

        t.start();
        try {
            t.join();
        } catch (InterruptedException e) {
            new ApiClient().logException(e, "", context);
            return null;
        }

        return sb.toString();
    }

    /**
     * Turns the speakerphone off and restores normal mode, but only when "localSound" is set,
     * BluetoothInputDeviceReceiver reports a headset, and the speaker is on.
     */
    public static void resetSpeaker(final Context context) {
        try {
            if (AppUtils.getBooleanPref(context, "localSound", false) && BluetoothInputDeviceReceiver.isHeadsetConnected()) {
                if (audioManager == null) {
                    audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                }

                // on reset speaker we turn off speaker
                if (audioManager.isSpeakerphoneOn()) {
                    audioManager.setMode(AudioManager.MODE_NORMAL);
                    audioManager.setSpeakerphoneOn(false);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            new ApiClient().logException(ex, "", context);
        }
    }

    /**
     * Returns the cached data URI for text, or for type when text is empty, in a RecordResult
     * together with the text. For "welcome" and "no_result" it also stamps the time of the call; a
     * repeat within the window while a clip is cached triggers a fresh "GetSoundNew" fetch
     * instead. Only JSON syntax errors are caught here, so other exceptions propagate to the catch
     * in playPrompt.
     */
    private static Entities.RecordResult fetchRecord(String type, String text, Context context) {
        String recordData = null;
        String cacheKey = (text != null) ? text : type;

        try {
            SharedPreferences prefs = context.getSharedPreferences("records", Context.MODE_PRIVATE);

            // Try cache (using text, or type when there is no text, as cacheRecord stores it)
            if (!TextUtils.isEmpty(text)) {
                recordData = prefs.getString(text, null);
            } else if (!TextUtils.isEmpty(type)) {
                recordData = prefs.getString(type, null);
            }

            boolean isInteraction = false;
            if (type != null && type.equals("welcome")) {

                // The default of 1 puts the first call outside the window, so isInteraction stays
                // false. Example: welcomes at T and at T + 10 minutes give T + 3,600,000 > T +
                // 600,000, so the second counts as an interaction.
                long lastInteraction = prefs.getLong("lastInteraction", 1);

                if (lastInteraction + interactionWindowMs > System.currentTimeMillis()) {
                    isInteraction = true;
                }

                // The timestamp is updated on every welcome, so each call within an hour of the
                // previous one extends the window.
                prefs.edit().putLong("lastInteraction", System.currentTimeMillis()).apply();

                // get last cache
                recordData = prefs.getString(cacheKey, null);
            } else if (type != null && type.equals("no_result")) {
                // no_result uses a one-minute window (60,000 ms) under its own key,
                // "lastNotFound".
                long oneMinute = 1000 * 60;
                long lastInteraction = prefs.getLong("lastNotFound", 1);

                if (lastInteraction + oneMinute > System.currentTimeMillis()) {
                    isInteraction = true;
                }
                prefs.edit().putLong("lastNotFound", System.currentTimeMillis()).apply();
            }

            // A repeat within the window replaces the cached clip with a new one from
            // "GetSoundNew", sending only the text, imei and language.
            if (recordData != null && isInteraction) {
                ArrayList<String> parameters = new ArrayList<>();
                parameters.add(text);
                Entities.Prompts data = new Entities.Prompts();

                data.type = null;
                data.parameters = parameters;

                data.imei = AppUtils.getImei(context);
                data.language = AppUtils.getLanguage(context);

                String stringResponse = postRequest("GetSoundNew", data, context);
                // Every double quote is removed, which strips the quotes around the JSON string
                // reply.
                stringResponse = stringResponse.replace("\"", "");
                String dataB64 = "data:audio/mp3;base64," + stringResponse;
                // Passing "interaction" as type means the entry lands under text, or under the key
                // "interaction" when text is null.
                cacheRecord("interaction", text, dataB64, context);

                Entities.RecordResult rs = new Entities.RecordResult();
                rs.recordData = dataB64;
                rs.text = text;
                return rs;
            }

        } catch (JsonSyntaxException e) {
            e.printStackTrace();
            new ApiClient().logException(e, "", context);
        }

        Entities.RecordResult rs = new Entities.RecordResult();
        rs.recordData = recordData;
        rs.text = text;
        return rs;
    }

    /**
     * Stores under text when present, otherwise under type; failures are ignored, so caching never
     * interrupts playback.
     */
    private static void cacheRecord(String type, String text, String dataB64, Context context) {
        try
        {
            String cacheKey = (text != null) ? text : type;
            context.getSharedPreferences("records", Context.MODE_PRIVATE).edit().putString(cacheKey, dataB64).apply();
        }
        catch (Exception ex)
        {
            // Ignore
        }

    }

    /**
     * Prepares (true) or restores (false) audio output for a clip; every exception is logged and
     * swallowed, so the playback code proceeds.
     */
    static void routeAudio(Context context, boolean intoSpeaker)
    {
        try
        {
            if (AppUtils.getBooleanPref(context, "localSound", false ) ) {
                if (audioManager == null) {
                    audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                }

                if (intoSpeaker) // start speaker for duration of sound playing
                {
                    // Left alone during a call; otherwise switches to communication mode with the
                    // speakerphone on, then blocks the calling thread for one second.
                    if (audioManager.getMode() != AudioManager.MODE_IN_CALL) {
                        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                        audioManager.setSpeakerphoneOn(true);
                        Thread.sleep(1000);
                    }
                }
                else // after playing stop speaker
                {
                    // Restores normal mode only if the speakerphone is still on.
                    if (audioManager.isSpeakerphoneOn()) {
                        audioManager.setMode(AudioManager.MODE_NORMAL);
                        audioManager.setSpeakerphoneOn(false);
                    }
                }
            }
            else
            {
                // Without "localSound" the clip takes audio focus instead, passing the application
                // context, which the posted runnable uses later on the main thread.
                MessagingHelper messagingHelper = new MessagingHelper();
                if (intoSpeaker) { // take audio focus for duration of sound playing
                    messagingHelper.requestAudioFocus(true,context.getApplicationContext());
                } else { // after playing release audio focus
                    messagingHelper.requestAudioFocus(false,context.getApplicationContext());
                }
            }
        }
        catch (Exception ex)
        {
            Log.e("SoundPlayer", "routeAudio:" + ex.getMessage() );
        }
    }
}
