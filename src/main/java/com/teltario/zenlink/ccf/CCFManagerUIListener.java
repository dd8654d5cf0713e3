/*
 * Empty marker interface; the activity base class implements it and registers itself with the
 * transfer service.
 */
package com.teltario.zenlink.ccf;

public interface CCFManagerUIListener {
}
