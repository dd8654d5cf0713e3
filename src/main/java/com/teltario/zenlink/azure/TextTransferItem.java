package com.teltario.zenlink.azure;

/**
 * A text sent between the user's devices, as stored in TextTransferDB. owner 1 = sent by this
 * device, 0 = received. state 0 = sending, 2 = done, 3 = failed. timestamp is the creation time in
 * epoch milliseconds as digits; doneTime the server time of the echo.
 */
public class TextTransferItem extends ItemEntry {
    public String title;
    public String timestamp;
    public String doneTime;
    public int state;
    public int owner;
    public int textType;
    public String deviceType;

    /** A new text of this device's owner (1 = own), created now and still to be sent. */
    public TextTransferItem(String text, int owner) {
        this(text, String.valueOf(System.currentTimeMillis()), owner, null);
        this.state = 0;
    }

    /** A received text (owner 0) stamped by the server; it has no tags. */
    public TextTransferItem(String text, int owner, String timestamp) {
        this(text, timestamp, owner, "");
    }

    /** This device's own text coming back from the server: it is done. */
    public TextTransferItem(String text, String createTime) {
        this(text, createTime, 1, null);
    }

    public TextTransferItem(String text, String createTime, int owner, String tags) {
        this.messageType = 1;
        this.text = text;
        this.timestamp = createTime;
        this.owner = owner;
        this.tags = tags;
        this.state = 2;
    }

    @Override
    public String toString() {
        return "TextTransferItem[" + text + ", " + timestamp + ", owner " + owner + ", state " + state
                + ", " + tags + "]";
    }
}
