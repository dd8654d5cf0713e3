package com.uservoice.uservoicesdk.ekm;

/**
 * Parameters of kb_getdetail: one article, and the device that reads it.
 */
public class KBDetailQueryParameters extends QueryParameters {

    public KBDetailQueryParameters() {
        addParameter("KB_NO", null);
        addParameter("Field", null);
        addParameter("Language", null);
        addParameter("Device_Brand", null);
        addParameter("Device_Model", null);
        addParameter("Country", null);
        addParameter("SN", null);
    }
}
