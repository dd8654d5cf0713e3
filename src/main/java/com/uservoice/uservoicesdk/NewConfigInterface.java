package com.uservoice.uservoicesdk;

/**
 * What the host app tells UserVoice.init / updateConfig about itself.
 */
public interface NewConfigInterface {

    int getTopicID();

    int getForumID();

    int getPrimaryColor();

    /**
     * An empty name lets updateConfig look the catalog up by package name.
     */
    String getAppCatalogName();

    /**
     * File attached to bug reports (e.g. a zipped log); null attaches nothing.
     */
    default String getAttachmentPath() {
        return null;
    }

    default boolean shouldShowMessageCenter() {
        return false;
    }
}
