/*
 * Immutable games sign-in options passed to the client builder: flags, a scope list, an optional
 * GoogleSignInAccount, a server client id and a ClientMode. The account is exposed through the
 * HasGoogleSignInAccountOptions interface. equals and hashCode are computed from flags, scopes,
 * account and serverClientId, while mode is not compared.
 */
package games.model;

import android.text.TextUtils;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.internal.Objects;

import java.util.ArrayList;

import client.ClientMode;

public final class SignInOptions implements Api.ApiOptions.Optional, Api.ApiOptions.HasGoogleSignInAccountOptions {
    public final int flags;
    public final ArrayList scopes;
    public final String serverClientId;
    public final ClientMode mode;
    public final GoogleSignInAccount account;

    public SignInOptions(int flags,
                         ArrayList scopes,
                         GoogleSignInAccount account,
                         String serverClientId,
                         ClientMode mode) {
        this.flags = flags;
        // The list is stored as given, not copied, so later changes to it also change these
        // options and their hash.
        this.scopes = scopes;
        this.account = account;
        this.serverClientId = serverClientId;
        this.mode = mode;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }

        if (!(obj instanceof SignInOptions)) {
            return false;
        }

        SignInOptions other = (SignInOptions) obj;

        return this.flags == other.flags
                && this.scopes.equals(other.scopes)
                && (this.account == null ? other.account == null : this.account.equals(other.account))
                && TextUtils.equals(null, null)
                && Objects.equal(this.serverClientId, other.serverClientId);
    }

    @Override
    public final GoogleSignInAccount getGoogleSignInAccount() {
        return this.account;
    }

    @Override
    public final int hashCode() {
        // Polynomial hash over the options with base 31
        int base = (this.flags + 486741695) * 961;
        // scopes must be non-null here and in equals, or a NullPointerException results.
        int withScopes = this.scopes.hashCode() + base;
        // A null account adds 0, and a null serverClientId likewise adds 0 in the final term.
        int accountHash = this.account == null ? 0 : this.account.hashCode();
        return ((withScopes * 923521 + accountHash) * 29791 + 9) * 31
                + (this.serverClientId != null ? this.serverClientId.hashCode() : 0);
    }
}
