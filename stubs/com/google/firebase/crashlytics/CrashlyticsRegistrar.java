// Stand-in for Firebase Crashlytics: registers FirebaseCrashlytics as a Firebase component.
package com.google.firebase.crashlytics;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRegistrar;
import com.google.firebase.crashlytics.internal.common.CrashlyticsCore;

import java.util.Collections;
import java.util.List;

/** Named in the manifest's ComponentDiscoveryService meta-data. */
public final class CrashlyticsRegistrar implements ComponentRegistrar {
    @Override
    public List<Component<?>> getComponents() {
        return Collections.singletonList(Component.builder(FirebaseCrashlytics.class)
                .name("fire-cls")
                .factory(container -> new FirebaseCrashlytics(new CrashlyticsCore()))
                .build());
    }
}
