/*
 * Stand-in for javax.obex.HeaderSet (javax.obex is not served): the headers of one OBEX packet.
 * Values by header kind: text (0x00..) String, byte sequence (0x40..) byte[] (TYPE: String),
 * one byte (0x80..) Byte, four bytes (0xC0..) Long.
 */
package javax.obex;

import java.io.IOException;
import java.util.LinkedHashMap;

public class HeaderSet {
    public static final int COUNT = 0xC0;
    public static final int NAME = 0x01;
    public static final int TYPE = 0x42;
    public static final int LENGTH = 0xC3;
    public static final int DESCRIPTION = 0x05;

    /** The response code of a reply; -1 for a request. */
    public int responseCode = -1;

    final LinkedHashMap<Integer, Object> mHeaders = new LinkedHashMap<Integer, Object>();

    public void setHeader(int headerID, Object headerValue) {
        if (headerValue == null) {
            mHeaders.remove(headerID);
        } else {
            mHeaders.put(headerID, headerValue);
        }
    }

    public Object getHeader(int headerID) throws IOException {
        return mHeaders.get(headerID);
    }

    public int getResponseCode() throws IOException {
        return responseCode;
    }
}
