// Stand-in for the Play Games services SDK: the client builder of GamesConnect.API.
package games.connect;

import com.google.android.gms.common.api.Api;

/** Builds no client: Api.AbstractClientBuilder's buildClient throws, and nothing connects to it. */
public final class GamesConnectClientBuilder extends Api.AbstractClientBuilder {
}
