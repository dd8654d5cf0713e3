// Stands in for org.webrtc.DataChannel of the native WebRTC library (not loadable on the JVM).
// The channel is a TCP connection between the two peers on this machine; each message goes as a
// frame: int length, byte binary flag (1 binary, 0 text), the bytes. Messages reach the observer
// on the channel's own reader thread, in order.
package org.webrtc;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;

public class DataChannel {
    public static class Init {
    }

    public static class Buffer {
        public final ByteBuffer data;
        public final boolean binary;

        public Buffer(ByteBuffer data, boolean binary) {
            this.data = data;
            this.binary = binary;
        }
    }

    public interface Observer {
        void onBufferedAmountChange(long previousAmount);

        void onStateChange();

        void onMessage(Buffer buffer);
    }

    public enum State {
        CONNECTING, OPEN, CLOSING, CLOSED
    }

    private final String label;
    private volatile State state = State.CONNECTING;
    private volatile Observer observer;
    private volatile Socket socket;
    private DataOutputStream out;

    DataChannel(String label) {
        this.label = label;
    }

    public String label() {
        return label;
    }

    public State state() {
        return state;
    }

    public void registerObserver(Observer observer) {
        this.observer = observer;
    }

    public void unregisterObserver() {
        observer = null;
    }

    /** Sends the bytes between the buffer's position and limit as one message. */
    public boolean send(Buffer buffer) {
        ByteBuffer data = buffer.data.duplicate();
        byte[] bytes = new byte[data.remaining()];
        data.get(bytes);
        if (state != State.OPEN) return false;
        synchronized (out) {
            try {
                out.writeInt(bytes.length);
                out.writeByte(buffer.binary ? 1 : 0);
                out.write(bytes);
                out.flush();
                return true;
            } catch (IOException e) {
                return false;
            }
        }
    }

    public void close() {
        if (state == State.CLOSING || state == State.CLOSED) return;
        setState(State.CLOSING);
        closeSocket();
        setState(State.CLOSED);
    }

    /** Opens the channel on a connected socket, then delivers messages until the peer goes. */
    boolean run(Socket connected) {
        try {
            socket = connected;
            out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            setState(State.OPEN);
            while (true) {
                byte[] bytes = new byte[in.readInt()];
                boolean binary = in.readByte() != 0;
                in.readFully(bytes);
                Observer o = observer;
                if (o != null) o.onMessage(new Buffer(ByteBuffer.wrap(bytes), binary));
            }
        } catch (IOException e) {
            // The peer went away, or this side closed the channel.
        }
        if (state == State.CLOSING || state == State.CLOSED) return false;
        setState(State.CLOSING);
        closeSocket();
        setState(State.CLOSED);
        return true;
    }

    void closeSocket() {
        try {
            if (socket != null) socket.close();
        } catch (IOException e) {
            // already closed
        }
    }

    private void setState(State newState) {
        state = newState;
        Observer o = observer;
        if (o != null) o.onStateChange();
    }
}
