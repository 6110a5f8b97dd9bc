package com.alrevo.game;

import android.app.Activity;

import kotlin.jvm.functions.Function1;

import l0.i_2;

import games.model.o_2;

/**
 * Completion handler that routes to one CloudSave step by kind, using the callback, payload and
 * task captured at construction.
 */
public final class CloudSaveCompleteListener implements l0.d_2 {
    public final Function1 callback;
    public final Object payload;
    public final o_2 task;
    public final int kind;

    public CloudSaveCompleteListener(Function1 callback, Object payload, o_2 task, int i) {
        this.kind = i;
        this.callback = callback;
        this.payload = payload;
        this.task = task;
    }

    @Override
    public final void onComplete(i_2 result) {
        int i = this.kind;
        Function1 callback = this.callback;
        o_2 task = this.task;
        Object payload = this.payload;
        // The payload must be an Activity for kinds 0 and 1 and a byte array for any other kind,
        // or the cast throws ClassCastException.
        switch (i) {
            case 0:
                CloudSave.onResolveComplete(callback, (Activity) payload, task, result);
                break;
            case 1:
                CloudSave.onLoadOpened(callback, (Activity) payload, task, result);
                break;
            default:
                CloudSave.onSaveOpened(callback, (byte[]) payload, task, result);
                break;
        }
    }
}
