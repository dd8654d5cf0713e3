package com.uservoice.uservoicesdk.ekm;

/**
 * Parameters of kb_getlist: a catalog's articles, a page at a time, optionally matching a query.
 */
public class KBListQueryParameters extends QueryParameters {

    public KBListQueryParameters() {
        addParameter("App_Catalog", null);
        addParameter("Field", null);
        addParameter("Language", null);
        addParameter("Sort", null);
        addParameter("Status", null);
        addParameter("Page", null);
        addParameter("Per_Page", null);
        addParameter("Query", null);
        addParameter("Display", null);
    }
}
