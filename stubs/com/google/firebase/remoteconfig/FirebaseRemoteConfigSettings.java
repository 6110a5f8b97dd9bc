// Stand-in for Firebase Remote Config: its settings, and the builder of them in the same class.
package com.google.firebase.remoteconfig;

public final class FirebaseRemoteConfigSettings {
    /** The SDK's default: 12 hours. */
    public long minimumFetchIntervalInSeconds = 43200L;

    public FirebaseRemoteConfigSettings() {
    }

    /** Settings taken from a builder. */
    public FirebaseRemoteConfigSettings(FirebaseRemoteConfigSettings builder) {
        this.minimumFetchIntervalInSeconds = builder.minimumFetchIntervalInSeconds;
    }
}
