package games.model;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import client.ClientMode;

public final class OptionsBuilder {
    /**
     * Default flags, kept as the raw value that the built SignInOptions carries.
     */
    public int flags = 4368;
    public final ArrayList scopes = new ArrayList();
    public GoogleSignInAccount account = null;
    public String hostedDomain = null;
    public ClientMode mode;

    static {
        new AtomicInteger(0);
    }

    public OptionsBuilder() {
        this.mode = ClientMode.DEFAULT;
    }

    public final SignInOptions build() {
        // The built options keep this same list object, so scopes added later also show up in
        // them.
        // hostedDomain is passed on as the options' serverClientId.
        return new SignInOptions(flags, this.scopes, this.account, this.hostedDomain, this.mode);
    }
}
