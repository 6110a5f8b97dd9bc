package com.alrevo.game;

import java.util.concurrent.ThreadFactory;

/**
 * Every thread this factory makes is created by Analytics.newDaemonThread.
 */
public final class AnalyticsThreadFactory implements ThreadFactory {
    @Override
    public final Thread newThread(Runnable runnable) {
        return Analytics.newDaemonThread(runnable);
    }
}
