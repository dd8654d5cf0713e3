/*
 * Stand-in for javax.obex.Operation (javax.obex is not served): one PUT, its headers and its body
 * stream. Only the members the app's obex classes call.
 */
package javax.obex;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface Operation {
    HeaderSet getReceivedHeader() throws IOException;

    InputStream openInputStream() throws IOException;

    OutputStream openOutputStream() throws IOException;

    /** Ends the request if it is still open and returns the peer's final response code. */
    int getResponseCode() throws IOException;

    void close() throws IOException;
}
