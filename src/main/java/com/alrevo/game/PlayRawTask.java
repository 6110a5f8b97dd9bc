package com.alrevo.game;

import android.content.Context;

import kotlin.jvm.functions.Function0;

public final class PlayRawTask implements Function0 {
    public final Object first;
    public final Object second;
    public final int kind;

    /**
     * Arguments are stored in order, first then second, so callers must supply the layout their
     * kind expects.
     */
    public PlayRawTask(int i, Object obj, Object obj2) {
        this.kind = i;
        this.first = obj;
        this.second = obj2;
    }

    // Shorthand for kind 1: the view goes in second, the character in first.
    public PlayRawTask(GameView gameView, CharacterType characterType) {
        kind = 1;
        this.second = gameView;
        this.first = characterType;
    }

    @Override
    public final Object invoke() {
        int i = kind;
        Object obj = second;
        Object obj2 = first;
        // Field roles depend on kind. Kind 0 needs a Context in first and a GameView in second,
        // and kinds 2 and 3 need a ShopScreen in first. Any other kind needs a SoundManager in
        // first and a short array in second.
        switch (i) {
            case 0:
                return GameView.createWithView((Context) obj2, (GameView) obj);
            case 1:
                return GameView.surfaceCreatedStep64((GameView) obj, (CharacterType) obj2);
            case 2:
                return ShopScreen.tryPurchaseCharacter((ShopScreen) obj2, (CharacterType) obj);
            case 3:
                return ShopScreen.tryPurchaseUpgrade((ShopScreen) obj2, (PowerUpType) obj);
            default:
                return SoundManager.runPlayRaw((SoundManager) obj2, (short[]) obj);
        }
    }
}
