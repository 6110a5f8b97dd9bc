/*
 * Freezable, parcelable value that exposes a single integer friends-list visibility status.
 */
package games.model;

import android.os.Parcelable;

import com.google.android.gms.common.data.Freezable;

public interface FriendsListVisibility extends Freezable, Parcelable {
    int getStatus();
}
