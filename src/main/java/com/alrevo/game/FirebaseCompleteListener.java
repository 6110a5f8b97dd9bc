package com.alrevo.game;

import l0.i_2;

public final class FirebaseCompleteListener implements l0.d_2 {
    public final int kind;

    public FirebaseCompleteListener(int i) {
        this.kind = i;
    }

    @Override
    public final void onComplete(i_2 result) {
        // Kind 0 handles the remote config fetch result; any other kind handles the sign-in
        // result.
        switch (this.kind) {
            case 0:
                FirebaseManager.onRemoteConfigFetched(result);
                break;
            default:
                GameServices.onSignInComplete(result);
                break;
        }
    }
}
