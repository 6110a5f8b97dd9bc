// Stand-in for Firebase Crashlytics: the component FirebaseApp hands out (CrashlyticsRegistrar).
package com.google.firebase.crashlytics;

import com.google.firebase.crashlytics.internal.common.CrashlyticsCore;

/** Keeps keys, log lines and non-fatal exceptions in its core; no report leaves the process. */
public final class FirebaseCrashlytics {
    public final CrashlyticsCore core;

    public FirebaseCrashlytics(CrashlyticsCore core) {
        this.core = core;
    }

    /** There is no report upload to start, so this does nothing. */
    public void startReporting() {
    }
}
