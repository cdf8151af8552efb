/*
 * Holds one immutable line of the chat: its text, whether the bot sent it, its display time and,
 * when it has one, the audio it plays.
 */
package dralador.messages;

/**
 * One line of the intro chat trial. recordUrl is the speech data its reply plays.
 */
public class ChatMessage {
    private final int id;
    private final String text;
    private final boolean isBot;
    private final boolean showTime;
    private final String time;
    private final String recordUrl;

    /**
     * Used for lines without audio; it passes null as recordUrl, so getRecordUrl returns null for
     * them.
     */
    public ChatMessage(int id, String text, boolean isBot, boolean showTime, String time) {
        this(id, text, isBot, showTime, time, null);
    }

    public ChatMessage(int id, String text, boolean isBot, boolean showTime, String time, String recordUrl) {
        this.id = id;
        this.text = text;
        this.isBot = isBot;
        this.showTime = showTime;
        this.time = time;
        this.recordUrl = recordUrl;
    }

    public boolean isBot() {
        return isBot;
    }

    public String getText() {
        return text;
    }

    public String getTime() {
        return time;
    }

    public String getRecordUrl() {
        return recordUrl;
    }
}
