// Stand-in for Google Play services app indexing (not served by any registry): only the members
// that the app calls.
package com.google.android.gms.appindexing;

import android.net.Uri;

public class Thing {
    private final String name, description;
    private final Uri url;

    private Thing(Builder b) {
        name = b.name;
        description = b.description;
        url = b.url;
    }

    public static class Builder {
        private String name, description;
        private Uri url;

        public Builder setName(String name) { this.name = name; return this; }
        public Builder setDescription(String description) { this.description = description; return this; }
        public Builder setUrl(Uri url) { this.url = url; return this; }
        public Thing build() { return new Thing(this); }
    }
}
