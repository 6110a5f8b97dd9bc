// Stand-in for the Play Games services SDK: the metadata a commit sets; null leaves a field as is.
package saved;

import android.graphics.Bitmap;
import android.net.Uri;

public final class SavedDataMetadataChange {
    public final String description;
    public final Long playedTimeMillis;
    public final Bitmap coverImage;
    public final Uri coverImageUri;
    public final Long progressValue;

    public SavedDataMetadataChange(String description, Long playedTimeMillis, Bitmap coverImage,
                                   Uri coverImageUri, Long progressValue) {
        this.description = description;
        this.playedTimeMillis = playedTimeMillis;
        this.coverImage = coverImage;
        this.coverImageUri = coverImageUri;
        this.progressValue = progressValue;
    }
}
