// Stand-in for the Play Games services SDK: told which activity is in front.
package client;

import android.app.Activity;

public interface ActivityListener {
    void onActivity(Activity activity);
}
