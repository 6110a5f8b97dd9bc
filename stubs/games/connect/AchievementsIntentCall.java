// Stand-in for the Play Games services SDK: the request for the achievements screen.
package games.connect;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.tasks.Task;

/** Served by GamesCallRunner; there is no games service to schedule it on. */
public final class AchievementsIntentCall implements ConnectRequest {
    public final int kind;

    public AchievementsIntentCall(int kind) {
        this.kind = kind;
    }

    @Override
    public Task execute(GoogleApi googleApi) {
        return GamesCallRunner.failed(CommonStatusCodes.API_NOT_CONNECTED);
    }
}
