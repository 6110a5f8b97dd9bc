/*
 * Describes a player profile as a Freezable, Parcelable value: identity strings, images and
 * banners, experience and level progress, friends-list visibility, flags and a time Period.
 */
package games.model;

import android.net.Uri;
import android.os.Parcelable;

import androidx.annotation.Nullable;

import com.google.android.gms.common.annotation.KeepName;
import com.google.android.gms.common.data.Freezable;

import player.ProgressInfo;

public interface Player extends Freezable, Parcelable {
    String getGamerTag();

    String getPlayerId();

    String getBannerTag();

    long getLastPlayedTimestamp();

    FriendsListVisibility getFriendsVisibility();

    Uri getIconUri();

    Uri getHiResImageUri();

    /**
     * KeepName keeps these deprecated URL getter names through code shrinking; unlike Game's
     * NonNull URL getters, these are marked Nullable.
     */
    @Deprecated
    @Nullable
    @KeepName
    String getIconImageUrl();

    @Deprecated
    @Nullable
    @KeepName
    String getHiResImageUrl();

    long getXpTotal();

    long getLevelXpMin();

    ProgressInfo getProgressInfo();

    LevelInfo getLevelInfo();

    String getTitle();

    String getLocale();

    @Deprecated
    @Nullable
    @KeepName
    String getBannerImageLandscapeUrl();

    @Deprecated
    @Nullable
    @KeepName
    String getBannerImagePortraitUrl();

    boolean isEnabled();

    Uri getCoverImageUri();

    int getLevel();

    Uri getBannerUri();

    boolean isVerified();

    boolean isProfileVisible();

    Period getTimeSpan();

    String getSummary();

}
