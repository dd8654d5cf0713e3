package com.uservoice.uservoicesdk.ekm;

/**
 * Parameters of kb_getkeywordlist: the trending keywords of a catalog (all catalogs when unset).
 */
public class GetKeywordsQueryParameters extends QueryParameters {

    public GetKeywordsQueryParameters() {
        addParameter("App_Catalog", null);
        addParameter("Language", null);
    }
}
