/*
 * Freezable, parcelable description of a level: its number plus a tier's name, color and
 * description.
 */
package games.model;

import android.os.Parcelable;

import com.google.android.gms.common.data.Freezable;

public interface LevelInfo extends Freezable, Parcelable {
    int getLevelNumber();

    String getTierName();

    String getTierColor();

    String getTierDescription();
}
