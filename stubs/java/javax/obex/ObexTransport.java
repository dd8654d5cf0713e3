/*
 * Stand-in for javax.obex.ObexTransport (javax.obex is not served): the byte streams an OBEX
 * session runs over. Only the members the app's obex classes call.
 */
package javax.obex;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface ObexTransport {
    InputStream openInputStream() throws IOException;

    OutputStream openOutputStream() throws IOException;

    void close() throws IOException;
}
