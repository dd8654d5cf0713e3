/*
 * Public-field event giving a receive session's sender and phase; a new instance starts with an
 * empty sender and SESSION_START.
 */
package com.teltario.zenlink.datastructure;

public class ReceivingSessionEvt {
    public enum ReceivingSessionState {
        SESSION_START,
        SESSION_END,
        SESSION_INTERNAL_ERROR
    };

    public String mReceivingFrom;
    public ReceivingSessionState mSessionState;

    public ReceivingSessionEvt() {
        mReceivingFrom = new String("");
        mSessionState = ReceivingSessionState.SESSION_START;
    }
}
