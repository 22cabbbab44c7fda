// Stand-in for Google Play services' GoogleApiClient (not served by any registry): only the members
// that the app calls. There is no service behind it.
package com.google.android.gms.common.api;

import android.content.Context;

public class GoogleApiClient {
    public void connect() {}
    public void disconnect() {}

    public static final class Api {}

    public static class Builder {
        public Builder(Context context) {}
        public Builder addApi(Api api) { return this; }
        public GoogleApiClient build() { return new GoogleApiClient(); }
    }
}
