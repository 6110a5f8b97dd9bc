// Stand-in for Firebase Remote Config: the component FirebaseApp hands out (RemoteConfigRegistrar).
package com.google.firebase.remoteconfig;

public final class RemoteConfigComponent {
    private final FirebaseRemoteConfig defaultInstance = new FirebaseRemoteConfig();

    /** The Remote Config of the default namespace, the same instance on every call. */
    public FirebaseRemoteConfig getDefault() {
        return defaultInstance;
    }
}
