/*
 * Stand-in for javax.obex.Authenticator (javax.obex is not served). The app passes none, so it
 * has no members.
 */
package javax.obex;

public interface Authenticator {
}
