/*
 * Stand-in for javax.obex.ClientSession (javax.obex is not served): the client end of an OBEX
 * session over an ObexTransport. CONNECT, PUT (body split over packets, each answered CONTINUE
 * until the final one) and DISCONNECT, one request at a time.
 */
package javax.obex;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class ClientSession {
    private final ObexTransport mTransport;
    private final InputStream mInput;
    private final OutputStream mOutput;
    private int mMaxPacket = ObexHelper.MAX_PACKET;

    public ClientSession(ObexTransport trans) throws IOException {
        mTransport = trans;
        mInput = trans.openInputStream();
        mOutput = trans.openOutputStream();
    }

    public HeaderSet connect(HeaderSet header) throws IOException {
        byte[] reply = request(ObexHelper.OP_CONNECT, new byte[]{0x10, 0,
                (byte) (ObexHelper.MAX_PACKET >> 8), (byte) ObexHelper.MAX_PACKET}, header, 0, null, 0);
        if (reply.length < 7) {
            throw new IOException("short OBEX connect reply");
        }
        mMaxPacket = Math.min(mMaxPacket, ((reply[5] & 0xff) << 8) | (reply[6] & 0xff));
        return ObexHelper.decode(reply, 7);
    }

    public Operation put(HeaderSet header) throws IOException {
        return new ClientOperation(header);
    }

    public HeaderSet disconnect(HeaderSet header) throws IOException {
        return ObexHelper.decode(request(ObexHelper.OP_DISCONNECT, null, header, 0, null, 0), 3);
    }

    public void close() throws IOException {
        mTransport.close();
    }

    private synchronized byte[] request(int opcode, byte[] fields, HeaderSet headers, int bodyId,
                                        byte[] body, int bodyLength) throws IOException {
        ObexHelper.write(mOutput, opcode, fields, headers, bodyId, body, bodyLength);
        return ObexHelper.read(mInput);
    }

    /** A PUT whose headers go with the first packet and whose body fills packets up to the limit. */
    private final class ClientOperation implements Operation {
        private HeaderSet mPending;
        private final byte[] mBuffer;
        private int mCount;
        private int mResponse = -1;
        private boolean mDone;

        ClientOperation(HeaderSet headers) throws IOException {
            mPending = headers;
            mBuffer = new byte[mMaxPacket - 6 - ObexHelper.encode(headers).length];
        }

        private void send(boolean last) throws IOException {
            byte[] reply = request(last ? ObexHelper.OP_PUT_FINAL : ObexHelper.OP_PUT, null, mPending,
                    last ? ObexHelper.END_OF_BODY : ObexHelper.BODY, mBuffer, mCount);
            mPending = null;
            mCount = 0;
            mResponse = reply[0] & 0xff;
            if (last || mResponse != ResponseCodes.OBEX_HTTP_CONTINUE) {
                mDone = true;
            }
            if (!last && mResponse != ResponseCodes.OBEX_HTTP_CONTINUE) {
                throw new IOException("OBEX PUT answered 0x" + Integer.toHexString(mResponse));
            }
        }

        @Override
        public HeaderSet getReceivedHeader() {
            // Always null here; the real operation returns the headers of the server's reply.
            return null;
        }

        @Override
        public InputStream openInputStream() throws IOException {
            throw new IOException("PUT has no response body");
        }

        @Override
        public OutputStream openOutputStream() {
            return new OutputStream() {
                @Override
                public void write(int b) throws IOException {
                    write(new byte[]{(byte) b}, 0, 1);
                }

                @Override
                public void write(byte[] b, int off, int len) throws IOException {
                    while (len > 0) {
                        if (mDone) {
                            throw new IOException("OBEX PUT already ended");
                        }
                        if (mCount == mBuffer.length) {
                            send(false);
                            continue;
                        }
                        int n = Math.min(len, mBuffer.length - mCount);
                        System.arraycopy(b, off, mBuffer, mCount, n);
                        mCount += n;
                        off += n;
                        len -= n;
                    }
                }
            };
        }

        @Override
        public int getResponseCode() throws IOException {
            if (!mDone) {
                send(true);
            }
            return mResponse;
        }

        @Override
        public void close() throws IOException {
            getResponseCode();
        }
    }
}
