// Stand-in for Firebase Remote Config: the task that applies new settings.
package com.google.firebase.remoteconfig;

import java.util.concurrent.Callable;

/**
 * Applies settings by replacing remoteConfig.configSettings when called; kind takes no part in
 * this.
 */
public final class SetConfigSettingsCall implements Callable<Void> {
    public final int kind;
    public final FirebaseRemoteConfig remoteConfig;
    public final FirebaseRemoteConfigSettings settings;

    public SetConfigSettingsCall(int kind, FirebaseRemoteConfig remoteConfig, FirebaseRemoteConfigSettings settings) {
        this.kind = kind;
        this.remoteConfig = remoteConfig;
        this.settings = settings;
    }

    @Override
    public Void call() {
        remoteConfig.configSettings = settings;
        return null;
    }
}
