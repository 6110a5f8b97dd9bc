// Stand-in for Firebase Crashlytics: its core, which records what a crash report would carry.
package com.google.firebase.crashlytics.internal.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Custom keys, log lines ("elapsedMillis message") and non-fatal exceptions, in memory. The tasks
 * are submitted to crashlyticsWorkers.common, which runs them at once on the caller's thread.
 */
public final class CrashlyticsCore {
    /** Log lines carry their time since this start. */
    public final long startTime = System.currentTimeMillis();
    public final Workers crashlyticsWorkers = new Workers();
    public final Map<String, String> customKeys = Collections.synchronizedMap(new LinkedHashMap<>());
    public final List<String> logs = Collections.synchronizedList(new ArrayList<>());
    public final List<Throwable> nonFatals = Collections.synchronizedList(new ArrayList<>());

    public static final class Workers {
        public final Worker common = new Worker();
    }

    public static final class Worker {
        public void submit(Runnable task) {
            task.run();
        }
    }

    /** Sets key to value; a later value replaces an earlier one. */
    public static final class SetCustomKeyTask implements Runnable {
        public final CrashlyticsCore core;
        public final String key;
        public final String value;
        public final int kind;

        public SetCustomKeyTask(CrashlyticsCore core, String key, String value, int kind) {
            this.core = core;
            this.key = key;
            this.value = value;
            this.kind = kind;
        }

        @Override
        public void run() {
            core.customKeys.put(key, value);
        }
    }

    public static final class LogTask implements Runnable {
        public final CrashlyticsCore core;
        public final long elapsedMillis;
        public final String message;
        public final int kind;

        public LogTask(CrashlyticsCore core, long elapsedMillis, String message, int kind) {
            this.core = core;
            this.elapsedMillis = elapsedMillis;
            this.message = message;
            this.kind = kind;
        }

        @Override
        public void run() {
            core.logs.add(elapsedMillis + " " + message);
        }
    }

    public static final class LogExceptionTask implements Runnable {
        public final int kind;
        public final CrashlyticsCore core;
        public final Throwable throwable;

        public LogExceptionTask(int kind, CrashlyticsCore core, Throwable throwable) {
            this.kind = kind;
            this.core = core;
            this.throwable = throwable;
        }

        @Override
        public void run() {
            core.nonFatals.add(throwable);
        }
    }
}
