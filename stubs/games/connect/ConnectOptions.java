// Stand-in for the Play Games services SDK: the (empty) options of GamesConnectClient.
package games.connect;

import com.google.android.gms.common.api.Api;

public final class ConnectOptions implements Api.ApiOptions.NotRequiredOptions {
}
