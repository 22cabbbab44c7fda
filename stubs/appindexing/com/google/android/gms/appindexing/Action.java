// Stand-in for Google Play services app indexing (not served by any registry): only the members
// that the app calls.
package com.google.android.gms.appindexing;

public class Action {
    public static final String TYPE_VIEW = "http://schema.org/ViewAction";
    public static final String STATUS_TYPE_COMPLETED = "http://schema.org/CompletedActionStatus";

    private final String type, status;
    private final Thing object;

    private Action(Builder b) {
        type = b.type;
        status = b.status;
        object = b.object;
    }

    public static class Builder {
        private final String type;
        private String status;
        private Thing object;

        public Builder(String type) { this.type = type; }
        public Builder setObject(Thing object) { this.object = object; return this; }
        public Builder setActionStatus(String status) { this.status = status; return this; }
        public Action build() { return new Action(this); }
    }
}
