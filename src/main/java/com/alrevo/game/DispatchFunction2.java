package com.alrevo.game;

import android.view.KeyEvent;

import kotlin.jvm.functions.Function2;

// Forwards two-argument callbacks to a GameView or MainActivity, chosen by kind.
public final class DispatchFunction2 implements Function2 {
    public final KeyEvent.Callback target;
    public final int kind;

    public DispatchFunction2(KeyEvent.Callback receiverOfInvoke, int kind) {
        this.kind = kind;
        this.target = receiverOfInvoke;
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        // Kinds 0 and 1 need target to be a GameView; any other kind casts it to MainActivity.
        // Kind 1 takes Float arguments, the rest Integer.
        return switch (kind) {
            case 0 -> GameView.surfaceCreatedSize81(((GameView) target), (Integer) p1, (Integer) p2);
            case 1 -> GameView.menuAccessibility(((GameView) target), (Float) p1, (Float) p2);
            default -> MainActivity.onGameOver(((MainActivity) target), (Integer) p1, (Integer) p2);
        };
    }
}
