// Stand-in for Google Play services app indexing (not served by any registry): only the members
// that the app calls. Nothing is sent anywhere.
package com.google.android.gms.appindexing;

import com.google.android.gms.common.api.GoogleApiClient;

public final class AppIndex {
    public static final GoogleApiClient.Api API = new GoogleApiClient.Api();
    public static final AppIndexApi AppIndexApi = new AppIndexApi();

    private AppIndex() {}

    public static final class AppIndexApi {
        public void start(GoogleApiClient client, Action action) {}

        public void end(GoogleApiClient client, Action action) {}
    }
}
