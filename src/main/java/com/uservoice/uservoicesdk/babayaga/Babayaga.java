package com.uservoice.uservoicesdk.babayaga;

import com.uservoice.uservoicesdk.util.LogUtils;

/**
 * Usage events of the SDK; each is written to the log.
 */
public class Babayaga {

    public enum Event {
        SUBMIT_TICKET
    }

    public static void track(Event event) {
        LogUtils.d("Babayaga", "track", event);
    }
}
