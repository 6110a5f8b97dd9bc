// Stand-in for Firebase Remote Config: registers RemoteConfigComponent as a Firebase component.
package com.google.firebase.remoteconfig;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRegistrar;

import java.util.Collections;
import java.util.List;

/** Named in the manifest's ComponentDiscoveryService meta-data. */
public final class RemoteConfigRegistrar implements ComponentRegistrar {
    @Override
    public List<Component<?>> getComponents() {
        return Collections.singletonList(Component.builder(RemoteConfigComponent.class)
                .name("fire-rc")
                .factory(container -> new RemoteConfigComponent())
                .build());
    }
}
