// Stand-in for Google Play services' com.google.android.gms.plus.Plus (not served): the signed-in
// person is the client's account; the display name is the account's local part, with no image.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.model.people.Person;

public final class Plus {
    public static final Api API = new Api(true);
    public static final PeopleApi PeopleApi = new PeopleApi();
    public static final AccountApi AccountApi = new AccountApi();

    public static final class PeopleApi {
        public Person getCurrentPerson(GoogleApiClient client) {
            final String account = client.getAccountName();
            return account == null ? null : new Person() {
                @Override
                public String getDisplayName() {
                    return account.contains("@") ? account.substring(0, account.indexOf('@')) : account;
                }

                @Override
                public Image getImage() {
                    return null;
                }
            };
        }
    }

    public static final class AccountApi {
        public String getAccountName(GoogleApiClient client) {
            return client.getAccountName();
        }
    }
}
