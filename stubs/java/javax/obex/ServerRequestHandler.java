/*
 * Stand-in for javax.obex.ServerRequestHandler (javax.obex is not served): the callbacks a
 * ServerSession makes for each request it reads.
 */
package javax.obex;

public abstract class ServerRequestHandler {
    public int onConnect(HeaderSet request, HeaderSet reply) {
        return ResponseCodes.OBEX_HTTP_OK;
    }

    public void onDisconnect(HeaderSet request, HeaderSet reply) {
    }

    public int onPut(Operation operation) {
        return ResponseCodes.OBEX_HTTP_NOT_IMPLEMENTED;
    }

    /** Called once when the session's transport is closed. */
    public void onClose() {
    }
}
