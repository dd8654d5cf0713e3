/*
 * Stand-in for javax.obex.ServerSession (javax.obex is not served): the server end of an OBEX
 * session. A thread reads the requests from the transport and answers them through the
 * ServerRequestHandler until the transport closes.
 */
package javax.obex;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Serves an OBEX session on its own thread: run reads each request, answers CONNECT with the
 * smaller of its own and the peer's packet size, gives PUTs to the handler through a
 * ServerOperation that pulls later packets on demand, and calls onClose when the loop ends.
 */
public final class ServerSession implements Runnable {
    private final ObexTransport mTransport;
    private final ServerRequestHandler mHandler;
    private final InputStream mInput;
    private final OutputStream mOutput;
    private int mMaxPacket = ObexHelper.MAX_PACKET;

    /**
     * Here the auth argument is ignored, while the Android class uses its Authenticator for
     * authentication challenges.
     */
    public ServerSession(ObexTransport trans, ServerRequestHandler handler, Authenticator auth)
            throws IOException {
        mTransport = trans;
        mHandler = handler;
        mInput = trans.openInputStream();
        mOutput = trans.openOutputStream();
        new Thread(this, "ObexServerSession").start();
    }

    @Override
    public void run() {
        try {
            while (true) {
                byte[] p = ObexHelper.read(mInput);
                int opcode = p[0] & 0xff;
                if (opcode == ObexHelper.OP_CONNECT && p.length >= 7) {
                    mMaxPacket = Math.min(mMaxPacket, ((p[5] & 0xff) << 8) | (p[6] & 0xff));
                    HeaderSet reply = new HeaderSet();
                    int code = mHandler.onConnect(ObexHelper.decode(p, 7), reply);
                    ObexHelper.write(mOutput, code, new byte[]{0x10, 0, (byte) (mMaxPacket >> 8),
                            (byte) mMaxPacket}, reply, 0, null, 0);
                } else if (opcode == ObexHelper.OP_PUT || opcode == ObexHelper.OP_PUT_FINAL) {
                    ServerOperation op = new ServerOperation(p);
                    op.finish(mHandler.onPut(op));
                } else if (opcode == ObexHelper.OP_DISCONNECT) {
                    HeaderSet reply = new HeaderSet();
                    mHandler.onDisconnect(ObexHelper.decode(p, 3), reply);
                    ObexHelper.write(mOutput, ResponseCodes.OBEX_HTTP_OK, null, reply, 0, null, 0);
                } else {
                    // Here GET, SETPATH and ABORT get NOT_IMPLEMENTED, while the Android class
                    // passes them to the handler's onGet, onSetPath and onAbort.
                    ObexHelper.write(mOutput, ResponseCodes.OBEX_HTTP_NOT_IMPLEMENTED, null, null, 0, null, 0);
                }
            }
        } catch (IOException | RuntimeException e) {
            // The transport closed or broke, or the handler failed: the session ends.
        } finally {
            close();
            mHandler.onClose();
        }
    }

    public void close() {
        try {
            mTransport.close();
        } catch (IOException e) {
            // already closed
        }
    }

    /** A PUT being received: the body is read packet by packet, each answered CONTINUE. */
    private final class ServerOperation implements Operation {
        private final HeaderSet mHeaders;
        private byte[] mChunk;
        private int mPos;
        private boolean mFinal;

        ServerOperation(byte[] first) throws IOException {
            mHeaders = ObexHelper.decode(first, 3);
            mChunk = ObexHelper.body(mHeaders);
            mFinal = (first[0] & 0xff) == ObexHelper.OP_PUT_FINAL;
        }

        /** Asks for and takes the next packet of this PUT. */
        private void next() throws IOException {
            ObexHelper.write(mOutput, ResponseCodes.OBEX_HTTP_CONTINUE, null, null, 0, null, 0);
            byte[] p = ObexHelper.read(mInput);
            int opcode = p[0] & 0xff;
            if (opcode != ObexHelper.OP_PUT && opcode != ObexHelper.OP_PUT_FINAL) {
                throw new IOException("PUT interrupted by 0x" + Integer.toHexString(opcode));
            }
            HeaderSet h = ObexHelper.decode(p, 3);
            mChunk = ObexHelper.body(h);
            mPos = 0;
            mFinal = opcode == ObexHelper.OP_PUT_FINAL;
            mHeaders.mHeaders.putAll(h.mHeaders);
        }

        /** Sends the handler's answer; an accepted PUT is first read to its final packet. */
        void finish(int code) throws IOException {
            while (!mFinal && code == ResponseCodes.OBEX_HTTP_OK) {
                next();
            }
            ObexHelper.write(mOutput, code, null, null, 0, null, 0);
        }

        @Override
        public HeaderSet getReceivedHeader() {
            return mHeaders;
        }

        @Override
        public InputStream openInputStream() {
            return new InputStream() {
                @Override
                public int read() throws IOException {
                    byte[] b = new byte[1];
                    return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
                }

                @Override
                public int read(byte[] b, int off, int len) throws IOException {
                    if (len == 0) {
                        return 0;
                    }
                    while (mPos == mChunk.length) {
                        if (mFinal) {
                            return -1;
                        }
                        next();
                    }
                    int n = Math.min(len, mChunk.length - mPos);
                    System.arraycopy(mChunk, mPos, b, off, n);
                    mPos += n;
                    return n;
                }
            };
        }

        @Override
        public OutputStream openOutputStream() throws IOException {
            throw new IOException("PUT has no response body");
        }

        @Override
        public int getResponseCode() {
            return ResponseCodes.OBEX_HTTP_CONTINUE;
        }

        @Override
        public void close() {
        }
    }
}
