package com.alrevo.game;

import kotlin.jvm.functions.Function0;

/**
 * Captures one shop item's state when built and passes it unchanged to ShopScreen.selectCosmetic
 * on each invoke.
 */
public final class ShopItemProvider implements Function0 {
    public final boolean owned;
    public final Cosmetics.Hat hat;
    public final boolean equipped;
    public final ShopScreen screen;
    public final Function0 callback;
    public final String label;
    public final int price;
    public final Cosmetics.Trail trail;

    public ShopItemProvider(boolean owned, boolean equipped, Cosmetics.Hat hat, ShopScreen shopScreen, BoundInvoker boundInvoker, String str, int i, Cosmetics.Trail trail) {
        this.owned = owned;
        this.equipped = equipped;
        this.hat = hat;
        this.screen = shopScreen;
        this.callback = boundInvoker;
        this.label = str;
        this.price = i;
        this.trail = trail;
    }

    @Override
    public final Object invoke() {
        // The arguments go in constructor order, not field order; keep both orders in step when
        // editing.
        return ShopScreen.selectCosmetic(this.owned, this.equipped, this.hat, this.screen, this.callback, this.label, this.price, this.trail);
    }
}
