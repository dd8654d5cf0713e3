/*
 * Part of the javax.obex stand-in (javax.obex is not served): reads and writes OBEX packets,
 * [opcode or response code][length, 2 bytes big endian, whole packet][fields][headers], each
 * header [id][value] with the value coded by the id's two top bits (OBEX 1.x).
 */
package javax.obex;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;

final class ObexHelper {
    static final int MAX_PACKET = 0xFFFE;
    static final int OP_PUT = 0x02;
    static final int OP_PUT_FINAL = 0x82;
    static final int OP_CONNECT = 0x80;
    static final int OP_DISCONNECT = 0x81;
    static final int BODY = 0x48;
    static final int END_OF_BODY = 0x49;
    static final byte[] NO_BYTES = new byte[0];

    private ObexHelper() {
    }

    /** Reads one whole packet. */
    static byte[] read(InputStream in) throws IOException {
        byte[] head = new byte[3];
        readFully(in, head, 0, 3);
        int length = ((head[1] & 0xff) << 8) | (head[2] & 0xff);
        if (length < 3) {
            throw new IOException("bad OBEX packet length " + length);
        }
        byte[] packet = Arrays.copyOf(head, length);
        readFully(in, packet, 3, length - 3);
        return packet;
    }

    private static void readFully(InputStream in, byte[] b, int off, int len) throws IOException {
        while (len > 0) {
            int n = in.read(b, off, len);
            if (n < 0) {
                throw new EOFException("OBEX transport closed");
            }
            off += n;
            len -= n;
        }
    }

    /** Writes one packet: code, fields (may be null), headers (may be null), then a body header. */
    static void write(OutputStream out, int code, byte[] fields, HeaderSet headers, int bodyId,
                      byte[] body, int bodyLength) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream(bodyLength + 64);
        b.write(code);
        b.write(0);
        b.write(0);
        if (fields != null) {
            b.write(fields, 0, fields.length);
        }
        byte[] encoded = encode(headers);
        b.write(encoded, 0, encoded.length);
        if (bodyId != 0) {
            writeBytesHeader(b, bodyId, body, bodyLength);
        }
        byte[] packet = b.toByteArray();
        if (packet.length > 0xFFFF) {
            throw new IOException("OBEX packet too long");
        }
        packet[1] = (byte) (packet.length >> 8);
        packet[2] = (byte) packet.length;
        out.write(packet);
        out.flush();
    }

    static byte[] encode(HeaderSet headers) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        if (headers == null) {
            return NO_BYTES;
        }
        for (Map.Entry<Integer, Object> e : headers.mHeaders.entrySet()) {
            int id = e.getKey();
            Object v = e.getValue();
            switch (id & 0xC0) {
                case 0x00: {
                    byte[] text = (v + "\0").getBytes(StandardCharsets.UTF_16BE);
                    writeBytesHeader(b, id, text, text.length);
                    break;
                }
                case 0x40: {
                    byte[] bytes = v instanceof String
                            ? (v + "\0").getBytes(StandardCharsets.US_ASCII) : (byte[]) v;
                    writeBytesHeader(b, id, bytes, bytes.length);
                    break;
                }
                case 0x80:
                    b.write(id);
                    b.write(((Number) v).intValue());
                    break;
                default: {
                    long n = ((Number) v).longValue();
                    b.write(id);
                    for (int shift = 24; shift >= 0; shift -= 8) {
                        b.write((int) (n >> shift));
                    }
                    break;
                }
            }
        }
        return b.toByteArray();
    }

    private static void writeBytesHeader(ByteArrayOutputStream b, int id, byte[] v, int length) {
        b.write(id);
        b.write((length + 3) >> 8);
        b.write(length + 3);
        b.write(v, 0, length);
    }

    /**
     * Decodes the headers of a packet from offset off. Body bytes are kept under BODY or
     * END_OF_BODY; the packet's first byte becomes the response code.
     */
    static HeaderSet decode(byte[] p, int off) throws IOException {
        HeaderSet h = new HeaderSet();
        h.responseCode = p[0] & 0xff;
        while (off < p.length) {
            int id = p[off] & 0xff;
            switch (id & 0xC0) {
                case 0x80:
                    h.mHeaders.put(id, p[off + 1]);
                    off += 2;
                    break;
                case 0xC0: {
                    long n = 0;
                    for (int i = 1; i <= 4; i++) {
                        n = (n << 8) | (p[off + i] & 0xff);
                    }
                    h.mHeaders.put(id, n);
                    off += 5;
                    break;
                }
                default: {
                    int length = ((p[off + 1] & 0xff) << 8) | (p[off + 2] & 0xff);
                    if (length < 3 || off + length > p.length) {
                        throw new IOException("bad OBEX header 0x" + Integer.toHexString(id));
                    }
                    byte[] v = Arrays.copyOfRange(p, off + 3, off + length);
                    if ((id & 0xC0) == 0) {
                        String s = new String(v, StandardCharsets.UTF_16BE);
                        h.mHeaders.put(id, s.endsWith("\0") ? s.substring(0, s.length() - 1) : s);
                    } else if (id == HeaderSet.TYPE) {
                        String s = new String(v, StandardCharsets.US_ASCII);
                        h.mHeaders.put(id, s.endsWith("\0") ? s.substring(0, s.length() - 1) : s);
                    } else {
                        h.mHeaders.put(id, v);
                    }
                    off += length;
                    break;
                }
            }
        }
        return h;
    }

    /** The body bytes a decoded packet carries, or none. */
    static byte[] body(HeaderSet h) {
        Object b = h.mHeaders.remove(END_OF_BODY);
        Object body = h.mHeaders.remove(BODY);
        return b != null ? (byte[]) b : body != null ? (byte[]) body : NO_BYTES;
    }
}
