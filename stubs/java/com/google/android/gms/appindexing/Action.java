// Stand-in for the app indexing action (that SDK is served by no package registry): a plain
// value built through its Builder, with the type and status constants the app uses.
package com.google.android.gms.appindexing;

public class Action {

    public static final String TYPE_VIEW = "http://schema.org/ViewAction";
    public static final String STATUS_TYPE_ACTIVE = "http://schema.org/ActiveActionStatus";
    public static final String STATUS_TYPE_COMPLETED = "http://schema.org/CompletedActionStatus";
    public static final String STATUS_TYPE_FAILED = "http://schema.org/FailedActionStatus";

    private final String type;
    private final Thing object;
    private final String actionStatus;

    Action(Builder builder) {
        this.type = builder.type;
        this.object = builder.object;
        this.actionStatus = builder.actionStatus;
    }

    public String getType() {
        return type;
    }

    public Thing getObject() {
        return object;
    }

    public String getActionStatus() {
        return actionStatus;
    }

    public static class Builder {
        private final String type;
        private Thing object;
        private String actionStatus;

        public Builder(String actionType) {
            this.type = actionType;
        }

        public Builder setObject(Thing object) {
            this.object = object;
            return this;
        }

        public Builder setActionStatus(String actionStatus) {
            this.actionStatus = actionStatus;
            return this;
        }

        public Action build() {
            return new Action(this);
        }
    }
}
