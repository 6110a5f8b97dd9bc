/*
 * Describes a game's metadata as a Freezable, Parcelable value: identifiers, categories, image
 * Uris and URLs, theme and description text, feature flags, and an achievement count.
 */
package games.model;

import android.net.Uri;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.google.android.gms.common.annotation.KeepName;
import com.google.android.gms.common.data.Freezable;

public interface Game extends Freezable, Parcelable {

    String getApplicationId();

    String getPrimaryCategory();
    String getSecondaryCategory();
    Uri getIconImageUri();
    Uri getHiResImageUri();

    /**
     * KeepName keeps these deprecated URL getter names intact through code shrinking, and each one
     * is marked NonNull.
     */
    @Deprecated
    @NonNull
    @KeepName
    String getIconImageUrl();

    @Deprecated
    @NonNull
    @KeepName
    String getHiResImageUrl();
    Uri getFeaturedImageUri();

    @Deprecated
    @NonNull
    @KeepName
    String getFeaturedImageUrl();

    int getColorIndex();
    boolean isInstalled();
    String getPackageName();
    boolean isTurnBased();
    String getDescription();

    String getThemeColor();
    boolean isAvailable();
    String getDiscoveryUrl();
    int getAchievementCount();
    boolean isGamepadSupported();
    boolean isSnapshotEnabled();
    boolean isFullscreenEnabled();
    boolean isIapEnabled();
    String getDeveloperName();
    boolean isLeaderboardEnabled();
    boolean isPlayEnabled();
}
