// Stand-in for the Play Games services SDK: task helpers of its calls.
package games.util;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.TaskCompletionSource;

public final class TaskUtils {
    private TaskUtils() {
    }

    /** A SecurityException from the service means the player is not signed in. */
    public static void onSecurityException(TaskCompletionSource taskCompletionSource) {
        if (taskCompletionSource != null) {
            taskCompletionSource.trySetException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED)));
        }
    }
}
