// Stand-in for Firebase Remote Config's settings (not served here).
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigSettings {
    final long minimumFetchIntervalSeconds;

    FirebaseRemoteConfigSettings(long minimumFetchIntervalSeconds) {
        this.minimumFetchIntervalSeconds = minimumFetchIntervalSeconds;
    }

    public static class Builder {
        private long interval = 43200;

        /**
         * Negative seconds are kept in this stub, whereas Firebase throws
         * IllegalArgumentException.
         */
        public Builder setMinimumFetchInterval(long seconds) {
            interval = seconds;
            return this;
        }

        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings(interval);
        }
    }
}
