/*
 * Stand-in for javax.obex.ResponseCodes (javax.obex is not served): the OBEX response codes the
 * app's obex classes and this replacement use.
 */
package javax.obex;

public final class ResponseCodes {
    public static final int OBEX_HTTP_CONTINUE = 0x90;
    public static final int OBEX_HTTP_OK = 0xA0;
    public static final int OBEX_HTTP_BAD_REQUEST = 0xC0;
    public static final int OBEX_HTTP_FORBIDDEN = 0xC3;
    public static final int OBEX_HTTP_ENTITY_TOO_LARGE = 0xCD;
    public static final int OBEX_HTTP_INTERNAL_ERROR = 0xD0;
    public static final int OBEX_HTTP_NOT_IMPLEMENTED = 0xD1;

    private ResponseCodes() {
    }
}
