/*
 * GoogleApi client for SignInApi.API, configured with SignInOptions and the default settings.
 */
package games.connect;

import android.app.Application;

import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.common.internal.ClientSettings;
import games.model.SignInApi;
import games.model.SignInOptions;

public final class PlayGamesClient extends GoogleApi { public PlayGamesClient(Application application, SignInOptions signInOptions) { super(application, SignInApi.API, signInOptions, Settings.DEFAULT_SETTINGS); }

    @Override
    public final ClientSettings.Builder createClientSettingsBuilder() {
        ClientSettings.Builder builder = super.createClientSettingsBuilder();
        // The cast throws ClassCastException if non-null options are not SignInOptions; in every
        // other case the builder from super is returned unchanged.
        if (getApiOptions() != null) { ((SignInOptions) getApiOptions()).getClass(); }
        return builder; }
}
