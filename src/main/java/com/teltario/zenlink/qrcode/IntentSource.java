/*
 * Four plain constants with no behaviour attached to any of them.
 */
package com.teltario.zenlink.qrcode;

enum IntentSource {
    NATIVE_APP_INTENT,
    PRODUCT_SEARCH_LINK,
    ZXING_LINK,
    NONE
}
