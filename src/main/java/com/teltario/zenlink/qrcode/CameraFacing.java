package com.teltario.zenlink.qrcode;

/**
 * Enumerates the different facings of cameras.
 *
 */
public enum CameraFacing {
    /**
     * Declaration order fixes each ordinal, so reordering changes any stored ordinal.
     */
    BACK,
    FRONT;
}
