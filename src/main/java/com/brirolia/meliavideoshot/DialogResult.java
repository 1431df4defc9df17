package com.brirolia.meliavideoshot;

/**
 * A live stream's statistics as its Shoutcast server reports them. The description is the song
 * title now playing. empty() is the one "no statistics" result; callers compare it by identity.
 */
public class DialogResult {

    private static final DialogResult EMPTY = new DialogResult("");

    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    /** Not 0 when the server has a source connected. */
    public int online;

    private final String description;

    public DialogResult(String description) {
        this.description = (description != null) ? description : "";
    }

    public static DialogResult empty() {
        return EMPTY;
    }

    public String getDescription() {
        return description;
    }
}
