/*
 * Shared constants: a content-type enum with integer codes, a database version marker, a broadcast
 * permission name and integer access-point state codes 10 to 14.
 */
package com.teltario.zenlink.datastructure;

public class ConstantValue {
    public enum ContentType {
        /**
         * Each code equals the constant's declaration position, so ordinal() and getValue() agree.
         * MultipleTypeItem writes ordinal() and reads it back through valueOf(int), which depends
         * on this.
         */
        TYPE_APK(0),
        TYPE_FILE(1),
        TYPE_AUDIO(2),
        TYPE_IMAGE(3),
        TYPE_VIDEO(4),
        TYPE_CONTACT(5),
        TYPE_SHARELINK_LIST(6),
        TYPE_FOLDER(7),
        ;
        private final int value;

        private ContentType(int value) {
            this.value = value;

        }
        public int getValue() {
            return value;
        }

        /**
         * Maps codes 0 to 7 back to their constants. Any other code, such as -1 or 8, falls back
         * to TYPE_FILE instead of throwing, so an unknown type read from a parcel becomes a plain
         * file.
         */
        public static ContentType valueOf(int value) {
            switch (value) {
                case 0:
                    return TYPE_APK;
                case 1:
                    return TYPE_FILE;
                case 2:
                    return TYPE_AUDIO;
                case 3:
                    return TYPE_IMAGE;
                case 4:
                    return TYPE_VIDEO;
                case 5:
                    return TYPE_CONTACT;
                case 6:
                    return TYPE_SHARELINK_LIST;
                case 7:
                    return TYPE_FOLDER;
                default:
                    return TYPE_FILE;
            }
        }
    }

    public static final int DB_VERSION_ADD_PREFER_SDCARD = 3;
    public static final String BROADCAST_PERMISSION = "com.teltario.zenlink.permission.BROADCAST";
    public static int AP_STATE_DISABLING = 10;
    public static int AP_STATE_DISABLED = 11;
    public static int AP_STATE_ENABLING = 12;
    public static int AP_STATE_ENABLED = 13;
    public static int AP_STATE_FAILED = 14;
}
