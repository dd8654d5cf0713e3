package com.uservoice.uservoicesdk.ekm;

/**
 * Parameters of KB_QueryLanguageCode: only the app credentials.
 */
public class GetLanguagesQueryParameters extends QueryParameters {

    public GetLanguagesQueryParameters() {
    }
}
