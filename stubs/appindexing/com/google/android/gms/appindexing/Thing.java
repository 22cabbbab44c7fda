// Stand-in for Google Play services app indexing (not served by any registry): only the members
// that the app calls.
package com.google.android.gms.appindexing;

import android.net.Uri;

public class Thing {
    public static class Builder {
        public Builder setName(String name) { return this; }
        public Builder setDescription(String description) { return this; }
        public Builder setUrl(Uri url) { return this; }
        public Thing build() { return new Thing(); }
    }
}
