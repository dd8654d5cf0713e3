package com.uservoice.uservoicesdk.ekm;

/**
 * Parameters of kb_rating: the score given to an article, and the device that gives it.
 */
public class RateKBQueryParameters extends QueryParameters {

    public RateKBQueryParameters() {
        addParameter("KB_NO", null);
        addParameter("Score", null);
        addParameter("Language", null);
        addParameter("Device_Brand", null);
        addParameter("Device_Model", null);
        addParameter("Country", null);
        addParameter("SN", null);
    }
}
