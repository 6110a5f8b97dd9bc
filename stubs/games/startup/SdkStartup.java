// Stand-in for the Play Games services SDK: its start-up step in PlayGamesSdk.initialize.
package games.startup;

import android.content.Context;

/** The stand-in backend needs no warm-up, so start() has nothing to do. */
public final class SdkStartup {
    public final Context context;

    public SdkStartup(Context context) {
        this.context = context;
    }

    public void start() {
    }
}
